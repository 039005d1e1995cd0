/*
 * Lets the user pick where the missing dictionary bases go, then drives a StreamingBase download
 * and reopens Start once it succeeds. onCreate reads the base ids, URLs and part sizes from
 * resources, notes which bases are already in the assets, and shows the sizes needed next to the
 * free space. The two buttons call download with mode 1 (SD card) or 2 (device memory). Results
 * arrive as messages in the static UpdateHandler, which reaches the activity only through current:
 * success saves the chosen mode for StartThread, while an error or a stop brings the choice
 * buttons back.
 */
package com.evrivo.english_english.classic;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shown when the main base is missing: the user picks the SD card (mode 1) or the device memory
 * (mode 2) and the bases not packed in the assets are downloaded there.
 */
public class LoadBase extends Activity{
    /** The saved storage mode, read by StartThread. */
    public static final String STORAGE_MODE = "storage_mode";

    /**
     * Set in onCreate to the most recently created LoadBase; the static handler has no other way
     * to reach the activity's views and mode.
     */
    private static LoadBase current;
    private TextView text;
    private ProgressBar progress;
    private Button stop;
    private Button sdCard;
    private Button device;
    private String[] dictId;
    private String[] baseUrl;
    private int[] lenPart;
    /**
     * Indexes into dictId of the bases found in the assets, handed to startDownload together with
     * the other arrays.
     */
    private final ArrayList<Integer> including = new ArrayList<Integer>();
    /**
     * The storage chosen by the last download call, 1 or 2; it is saved only when a LOAD_OK
     * message arrives.
     */
    private int mode;
    private StreamingBase streaming;

    /**
     * Bound to the main looper, so messages sent from any thread are handled where the views may
     * be changed.
     */
    public static Handler UpdateHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                case StreamingBase.LOAD_OK:
                    // StartThread.openBase reads STORAGE_MODE (default 2) to pick the folder it
                    // opens bases from, so the mode is committed before the new Start is launched.
                    Start.getPreferences(current).edit().putInt(STORAGE_MODE, current.mode).commit();
                    current.startActivity(new Intent(current, Start.class));
                    current.finish();
                    break;
                case StreamingBase.LOAD_ERROR:
                    // The error text travels in the message's data under the key "Error".
                    current.text.setText(msg.getData().getString("Error"));
                    current.showChoice(true);
                    break;
                case StreamingBase.LOAD_STOP:
                    current.text.setText(R.string.shdd_not_base_stopped);
                    current.showChoice(true);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        current = this;
        setContentView(R.layout.load_base);
        text = (TextView)findViewById(R.id.load_text);
        progress = (ProgressBar)findViewById(R.id.load_progress);
        stop = (Button)findViewById(R.id.load_stop);
        sdCard = (Button)findViewById(R.id.load_sd);
        device = (Button)findViewById(R.id.load_device);
        dictId = getResources().getStringArray(R.array.dict_ids);
        baseUrl = getResources().getStringArray(R.array.base_urls);
        lenPart = getResources().getIntArray(R.array.base_sizes);
        try{
            // A base counts as packed if the asset root holds it as an "id.prc" file or as an "id"
            // folder, the two asset forms StartThread.openBase can open.
            List<String> assets = Arrays.asList(getAssets().list(""));
            for(int k = 0; k < dictId.length; k++){
                if(assets.contains(dictId[k] + ".prc") || assets.contains(dictId[k])){
                    including.add(k);
                }
            }
        }catch(IOException e){
            e.printStackTrace();
        }
        streaming = new StreamingBase(this, text, progress, stop);
        long[] len = streaming.getLenBase(dictId, dictId.length, lenPart);
        // len[1] and len[2] are the entries download uses for modes 1 and 2, so the text shows
        // len[0] next to their sum.
        text.setText(getString(R.string.shdd_not_base_text, getSizeName(len[0]), getSizeName(len[1] + len[2])));
        sdCard.setText(getString(R.string.shdd_not_base_sd, getSizeName(streaming.getAviableSpace(1)[0])));
        device.setText(getString(R.string.shdd_not_base_device, getSizeName(streaming.getAviableSpace(2)[0])));
        sdCard.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                download(1);
            }
        });
        device.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                download(2);
            }
        });
        showChoice(true);
    }

    /**
     * Starts or resumes the download.
     */
    private void download(int mode){
        this.mode = mode;
        if(mode == 1){
            // This is the same folder StartThread.openBase looks in when the saved mode is 1.
            new File("/sdcard/" + getString(R.string.shdd_bernd_dictonary)).mkdirs();
        }
        showChoice(false);
        // len[mode] is the figure for the storage just chosen.
        long[] len = streaming.getLenBase(dictId, dictId.length, lenPart);
        streaming.startDownload(mode, len[0], len[mode], dictId, baseUrl, including);
    }

    /**
     * true shows the two storage buttons and hides stop; false, while a download runs, shows only
     * stop.
     */
    private void showChoice(boolean choice){
        sdCard.setVisibility(choice ? View.VISIBLE : View.GONE);
        device.setVisibility(choice ? View.VISIBLE : View.GONE);
        stop.setVisibility(choice ? View.GONE : View.VISIBLE);
    }

    /**
     * The size in B, KB or MB.
     */
    public static String getSizeName(float bytes){
        // For example 1572864 bytes gives "1.5 MB", 2048 gives "2.0 KB" and 500 gives "500 B";
        // String.format uses the default locale, so the decimal mark may be a comma.
        if(bytes >= 1024 * 1024){
            return String.format("%.1f MB", bytes / (1024 * 1024));
        }else if(bytes >= 1024){
            return String.format("%.1f KB", bytes / 1024);
        }
        return String.format("%.0f B", bytes);
    }
}
