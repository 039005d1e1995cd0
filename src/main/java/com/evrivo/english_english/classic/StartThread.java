package com.evrivo.english_english.classic;

import android.content.Context;

import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldTranslator;
import com.evrivo.engine.sldTranslatorListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Opens the bases named by R.array.dict_ids: indexes 0 (main) and 1 (pair) are dictionaries, 4
 * the sound base and 5 the morphology base. Dictionary i sends its translations to listener i.
 */
public class StartThread implements Runnable{
    private final Context context;
    private final sldTranslatorListener[] listeners;
    private Bundle bundle;

    public StartThread(Context context, sldTranslatorListener[] listeners){
        this.context = context;
        this.listeners = listeners;
        // the readers of asset bases open them through Start.getStart()
        Start.start = context;
    }

    public void run(){
        String[] ids = context.getResources().getStringArray(R.array.dict_ids);
        // Reset first, so a run that finds no main base leaves getBundle null.
        bundle = null;
        sldTranslator main = openBase(ids[0]);
        if(main == null){
            return;
        }
        ArrayList<Dictionary> dictionaries = new ArrayList<Dictionary>();
        Dictionary dictionary = new Dictionary(main, listeners[0]);
        // Sound and morphology are optional; openBase gives null where they are missing.
        dictionary.setSound(openBase(ids[4]));
        dictionary.setMorphology(openBase(ids[5]));
        dictionaries.add(dictionary);
        sldTranslator pair = openBase(ids[1]);
        if(pair != null){
            // The pair gets listener 1 and no sound or morphology base.
            dictionary.setPair(new Dictionary(pair, listeners[1]));
            dictionaries.add(dictionary.getPair());
        }
        bundle = new Bundle(dictionaries);
    }

    /**
     * Null when the main base is missing.
     */
    public Bundle getBundle(){
        return bundle;
    }

    /**
     * Opens "id.prc" in the storage that LoadBase saved to, else the asset "id.prc", else the
     * asset folder "id/"; null when none of them is there or it does not open.
     */
    sldTranslator openBase(String id){
        // An empty id in R.array.dict_ids stands for a base that is not there.
        if(id.length() == 0){
            return null;
        }
        // Mode 2, device memory, when LoadBase never saved one.
        int mode = Start.getPreferences(context).getInt(LoadBase.STORAGE_MODE, 2);
        String dir = (mode == 1) ? "/sdcard/" + context.getString(R.string.shdd_bernd_dictonary)
                : context.getFilesDir().getAbsolutePath();
        sldPRC prc;
        try{
            // A downloaded file wins over an asset of the same id.
            if(new File(dir, id + ".prc").exists()){
                prc = new sldPRCFile();
            }else if(Arrays.asList(context.getAssets().list("")).contains(id + ".prc")){
                prc = new sldPRCBundle();
            }else if(context.getAssets().list(id).length > 0){
                prc = new sldPRCJar();
            }else{
                return null;
            }
            prc.open(dir, id);
            return new sldTranslator(prc);
        }catch(IOException e){
            // An unreadable assets list counts as a missing base, without a trace.
            return null;
        }catch(sldExceptionResource e){
            e.printStackTrace();
            return null;
        }
    }
}
