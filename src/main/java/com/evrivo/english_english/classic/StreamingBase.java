/*
 * Downloads up to six dictionary files over HTTP on a background thread. Each file is saved as a
 * ".tmp" file, either in the SD-card folder or in app-private storage, and renamed to ".prc" once
 * its full length has arrived. startDownload runs the retry rounds and calls downloadBase for each
 * file; downloadBase resumes partial files with a Range request and reports progress through
 * fireDataLoadUpdate, which posts view updates through the handler. The outcome reaches
 * LoadBase.UpdateHandler as a LOAD_ code, and the byte counters and stop flag are shared between
 * the worker thread and the UI thread.
 */
package com.evrivo.english_english.classic;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class StreamingBase{

    /**
     * Result codes that postRepley places in Message.what for LoadBase.UpdateHandler.
     */
    public static final byte LOAD_ERROR = 2;
    public static final byte LOAD_OK = 1;
    public static final byte LOAD_WAIT = 3;
    public static final byte LOAD_STOP = 0;

    /**
     * Pause between retry rounds; CONNECTION_TIMEOUT / CONNECTION_RETRY_TIMEOUT also sets the
     * number of rounds, 10000 / 3000 = 3 by integer division.
     */
    private static final int CONNECTION_RETRY_TIMEOUT = 3000;
    /**
     * Connect and read timeout in milliseconds, applied to every connection.
     */
    private static final int CONNECTION_TIMEOUT = 10000;

    private Context context;
    private TextView textStreamed;
    private ProgressBar progressBar;
    private Button stopLoad;
    private String baseLengthInMb;
    private String currentLengthInMb;
    private long baseLengthInBytes;
    private long totalAllBytes;
    /**
     * Slots 1 (SD card) and 2 (app files directory) are indexed directly by the download mode, so
     * index 0 stays null.
     */
    private String []fileDirBase = new String[3];
    private FileOutputStream downloadingPrcFile;
    private InputStream stream;

    /**
     * A Handler binds to the looper of the thread that creates it, so the constructor has to run
     * on the UI thread for the posted runnables to touch the views.
     */
    private final Handler handler = new Handler();
    private long currentBytesRead = 0;
    /**
     * Bytes the partial ".tmp" file already held when the current file's transfer began.
     */
    private long currentOldBytes = 0;
    /**
     * Volatile because the stop button sets it on the UI thread while the worker thread polls it
     * between chunks and between files.
     */
    private volatile boolean stopDownload = false;

    public StreamingBase(Context context, TextView textStreamed, ProgressBar progressBar, Button stopLoad) {
        this.context = context;
        this.textStreamed = textStreamed;
        this.progressBar = progressBar;
        this.stopLoad = stopLoad;
        init();
    }

    private void init(){
        // Slot 2 is the directory that openFileOutput writes to, so the File checks in
        // downloadBase and getLenBase find files written in mode 2.
        fileDirBase[1] = "/sdcard/" + context.getString(R.string.shdd_bernd_dictonary);
        fileDirBase[2] = context.getFilesDir().getAbsolutePath();
        // Stays indeterminate until downloadBase has opened its first connection.
        progressBar.setIndeterminate(true);
        // setting listener
        stopLoad.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                stopDownload();
            }
        });
    }

    public void stopDownload(){
        stopDownload =  true;
    }

    /**
     * Bytes read of the current file; the value resets to zero after each file is finished.
     */
    public float getCurrentBytesRead(){
        return currentBytesRead;
    }

    /**
     * Each call starts a new worker thread and returns at once; synchronized covers only the
     * thread creation. total is the full size used for the percentage and load is the bytes
     * already on disk. dictId and baseUrl are read at indices 0 to 5, and indices listed in
     * including are skipped.
     */
    public synchronized void startDownload(final int modeDownload, final long total, final long load, final String []dictId, final String []baseUrl, final ArrayList<Integer> including){
        Runnable r = new Runnable(){
            public void run(){
                Exception error = null;
                // totalAllBytes holds bytes already present before this run plus bytes of every
                // file finished since, and feeds the progress text and bar.
                totalAllBytes = load;
                // up to three attempts, with a pause between them
                for(int i = 1; i <= CONNECTION_TIMEOUT / CONNECTION_RETRY_TIMEOUT; i++){
                    // Each round walks all six slots; files already renamed to ".prc" are passed
                    // over inside downloadBase, so a retry round picks up where the last one
                    // failed.
                    for(int k = 0; k < 6; k++){
                        try{
                            if(!stopDownload && !including.contains(k)){
                                downloadBase(baseUrl[k], "/" + dictId[k] + ".tmp", total, modeDownload, dictId[k]);
                            }
                        }catch(Exception e){
                            // The first failing file ends the round, and the files after it wait
                            // for the next round.
                            error = e;
                            Log.e(getClass().getName(), "Unable to initialize the download for fileUrl=" + baseUrl[k], e);
                            break;
                        }
                    }
                    if(stopDownload){
                        // Reset so that a later startDownload runs again.
                        stopDownload = false;
                        postRepley(LOAD_STOP, "");
                        break;
                    }else if(!stopDownload && error == null){
                        postRepley(LOAD_OK, "NO_ERROR");
                        break;
                    }else if(!stopDownload && i >= CONNECTION_TIMEOUT / CONNECTION_RETRY_TIMEOUT){
                        stopDownload = false;
                        postRepley(LOAD_ERROR, ((error == null) ? null : error.getMessage()));
                        break;
                    }
                    // Cleared so that a following round that succeeds reports LOAD_OK.
                    error = null;
                    try{
                        Thread.sleep(CONNECTION_RETRY_TIMEOUT);
                    }catch(InterruptedException e){
                        e.printStackTrace();
                    }
                }
             }
        };
        new Thread(r).start();
    }

    /**
     * Mode 1 opens a FileOutputStream on the SD path with the append flag. Mode 2 drops the
     * leading "/" because openFileOutput takes a bare file name, and maps append to MODE_APPEND.
     * Any other mode returns null.
     */
    private synchronized FileOutputStream openOutputStorage(String numberName, boolean append, int modeDownload) throws FileNotFoundException{
        FileOutputStream outStream = null;
        int modeAppend = Context.MODE_PRIVATE;
        if(append == true)
            modeAppend = Context.MODE_APPEND;
        switch(modeDownload){
            // SD card
            case 1:
                outStream = new FileOutputStream(fileDirBase[modeDownload] + numberName, append);
                break;
            // internal storage
            case 2:
                String secondNumberName = numberName.substring(1);
                outStream = context.openFileOutput(secondNumberName, modeAppend);
                break;
        }
        return outStream;
    }
    
    /**
     * name is "/" + id + ".tmp", and the ".prc" sibling is formed by cutting off those last four
     * characters. Nothing is fetched when the ".prc" file exists or dictId is empty, so finished
     * files are skipped on later rounds.
     */
    private synchronized void downloadBase(String baseUrl, String name, float totalLen, int modeDownload, String dictId) throws IOException{
        long totalBytesRead = 0;
        boolean append = false;
        long oldBytesRead = 0;
        // open file
        File tmpDownloadFile = new File(fileDirBase[modeDownload] + name);
        File prcDownloadFile = new File(fileDirBase[modeDownload] + name.substring(0, name.length() - 4) + ".prc");
        if(!prcDownloadFile.exists() && dictId.compareTo("") != 0){
            //open connection
            URL url = new URL(baseUrl.replace(" ", "%20"));
            URLConnection cn = url.openConnection();
            cn.setReadTimeout(CONNECTION_TIMEOUT);
            cn.setConnectTimeout(CONNECTION_TIMEOUT);
            // Resume example: a 1000-byte ".tmp" sends "Range: bytes=1000-" and the output is
            // opened in append mode.
            if(tmpDownloadFile.exists()){
                append = true;
                oldBytesRead = tmpDownloadFile.length();
                // continue download from specified bytes count
                cn.setRequestProperty("Range", "bytes=" + oldBytesRead + "-");
            }
            try{
                // open connection and transclate it to input Stream
                cn.connect();
            }catch(IOException e){
                // The localized message replaces the connect failure, and the original cause is
                // not attached.
                throw new IOException(Start.getStart().getString(R.string.shdd_not_base_error_connection));
            }
            try{
                // take input stream
                stream = cn.getInputStream();
                // a server that ignores the range sends the whole file, which replaces the partial one
                if(append && ((HttpURLConnection)cn).getResponseCode() != HttpURLConnection.HTTP_PARTIAL){
                    append = false;
                    oldBytesRead = 0;
                }
                // open output storage (deviceStorage or sdCard)
                downloadingPrcFile = openOutputStorage(name, append, modeDownload);
            }catch(IOException e){
                if(stream != null)
                    stream.close();
                throw new IOException(Start.getStart().getString(R.string.shdd_not_base_error_host_unresolved, baseUrl));
            }
            handler.post(new Runnable(){
                public void run(){
                    progressBar.setIndeterminate(false);
                }
            });
            int numread = 0;
            // The content length counts only the bytes sent, so the old bytes are added back:
            // resuming at 1000 with 4000 sent gives 5000. When the length is unknown,
            // getContentLength returns -1.
            baseLengthInBytes = cn.getContentLength() + oldBytesRead;
            // Formats the size of the whole job (totalLen), not of this file.
            baseLengthInMb = LoadBase.getSizeName(totalLen);
            currentOldBytes = oldBytesRead;
            // Data is read in 16 KB chunks, and progress is posted after each chunk.
            byte[]buf = new byte[16384];
            try{
                while(true){
                    // read next chunk into buffer
                    numread = stream.read(buf);
                    if(numread <= 0)
                        break;
                    // write the chunk to output stream
                    downloadingPrcFile.write(buf, 0, numread);
                    // save count info about read bytes
                    totalBytesRead = totalBytesRead + numread;
                    currentBytesRead = totalBytesRead;
                    currentLengthInMb = LoadBase.getSizeName(totalAllBytes + currentBytesRead);
                    // update progress bars and inform text
                    fireDataLoadUpdate(totalLen);
                    // The stop flag is checked after each chunk, so bytes already written stay in
                    // the ".tmp" file for a later resume.
                    if(!(numread > 0 && !stopDownload)){
                        break;
                    }
                }
            }catch(IOException e){
                throw new IOException(Start.getStart().getString(R.string.shdd_not_base_error_timeout_connection));
            }finally{
                downloadingPrcFile.close();
                stream.close();
            }
            // Bytes still missing: 5000 - 1000 - 4000 = 0 marks the file complete. With an unknown
            // length (-1) the value is negative, which also counts as complete.
            long lenTemp = baseLengthInBytes - currentOldBytes - currentBytesRead;
            // A stopped, incomplete file stays as ".tmp" and its bytes are not added to
            // totalAllBytes; one that the server broke off stays too, and the round is retried.
            if(stopDownload && lenTemp > 0){
                return;
            }else if(lenTemp > 0){
                throw new IOException(Start.getStart().getString(R.string.shdd_not_base_error_timeout_connection));
            }else{
                // Only finished files add to totalAllBytes, and the per-file counters reset so
                // that the next file's progress builds on this total.
                totalAllBytes += currentBytesRead;
                currentOldBytes = 0;
                currentBytesRead = 0;
                // A failed rename is thrown like a network error, so the round is retried.
                if(!tmpDownloadFile.renameTo(prcDownloadFile)){
                    throw new IOException();
                }
                stopDownload = false;
            }
        }
    }

    /**
     * The runnable reads the fields when it runs, not when it is posted, so it shows the latest
     * counters. Example: totalLen 50 MB, totalAllBytes 10 MB and currentBytesRead 5 MB give 0.3,
     * so the secondary progress is 30.
     */
    private synchronized void fireDataLoadUpdate(final float totalLen) {
        Runnable updater = new Runnable(){
            public void run(){
                textStreamed.setText(context.getString(R.string.shdd_not_base_text_progress_top1)+
                        " " + baseLengthInMb + " " +
                        context.getString(R.string.shdd_not_base_text_progress_top2)+
                        " " + currentLengthInMb);
                float loadProgress = (totalAllBytes + currentBytesRead) / totalLen;
                progressBar.setSecondaryProgress((int)(loadProgress * 100));
            }
        };
        handler.post(updater);
    }
    
    /**
     * The text goes under the bundle key "Error": empty for LOAD_STOP, "NO_ERROR" for LOAD_OK, and
     * the exception message or null for LOAD_ERROR.
     */
    private void postRepley(int repley, String error){
        Message m = new Message();
        Bundle bundle = new Bundle(); 
        bundle.putString("Error",  error);
        m.what = repley;
        m.setData(bundle);
        LoadBase.UpdateHandler.sendMessage(m);
    }
    
    /**
     * len[0] sums the expected part sizes once (only while k is 1). len[1] and len[2] total the
     * bytes present on the SD card and in internal storage, counting the ".prc" file if it exists
     * and the ".tmp" file otherwise. Example: one part of 100 bytes with a 40-byte ".tmp" on the
     * SD card gives {100, 40, 0}.
     */
    public long[] getLenBase(String []dictId, int sumSize, int []lenPart){
        long []len = new long[3];
        for(byte k = 1; k < 3; k++){
            for(int i = 0; i < sumSize; i++){
                String fileName = "/"+dictId[i];
                File tmpFile = new File(fileDirBase[k] + fileName + ".tmp");
                File prcFile = new File(fileDirBase[k] + fileName + ".prc");
                if(k < 2){
                    len[0] += lenPart[i];
                }
                if(prcFile.exists()){
                    len[k] += prcFile.length();
                }else if(tmpFile.exists()){
                    len[k] += tmpFile.length();
                }
            }
        }
        return len;
    }
    
    /**
     * from 1 reads external storage and from 2 the data directory; any other value returns {0, 0}.
     * Block counts are multiplied as long values to give bytes.
     */
    public long[] getAviableSpace(int from){
        // 0 index - free space, 1- index total space
        long []space = new long[2];
        File path;
        switch(from){
            case 1:
                path = Environment.getExternalStorageDirectory();
                break;
            case 2:
                path = Environment.getDataDirectory();
                break;
            default:
                return space;
        }
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long aviableBlocks = stat.getAvailableBlocks();
        long totalBlocks = stat.getBlockCount();
        // space size
        space[0] = blockSize * aviableBlocks;
        space[1] = blockSize * totalBlocks;
        return space;
    }
}
