package com.evrivo.english_english.classic;

import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldTranslator;
import com.evrivo.engine.sldTranslatorListener;

/**
 * One dictionary base with the sound and morphology bases that belong to it; its translations go
 * to its listener.
 */
public class Dictionary{
    private final sldTranslator translator;
    private final sldTranslatorListener listener;
    private sldTranslator sound;
    private sldTranslator morphology;
    private Dictionary pair;
    private int filterState = 0;

    public Dictionary(sldTranslator translator, sldTranslatorListener listener){
        this.translator = translator;
        this.listener = listener;
    }

    void setSound(sldTranslator sound){
        this.sound = sound;
    }

    void setMorphology(sldTranslator morphology){
        this.morphology = morphology;
    }

    void setPair(Dictionary pair){
        this.pair = pair;
    }

    public int getId(){
        // The id comes from the main base, so Bundle.get and the word URIs match on it.
        return translator.getId();
    }

    public boolean hasPair(){
        return pair != null;
    }

    public Dictionary getPair(){
        return pair;
    }

    public IDictionaryInfo getInfo(){
        return translator;
    }

    /**
     * Null where no sound base is loaded.
     */
    public IDictionaryInfo getSoundInfo(){
        return sound;
    }

    /**
     * Null where no morphology base is loaded.
     */
    public IDictionaryInfo getMorphoInfo(){
        return morphology;
    }

    public String getVersion(){
        return translator.getVersion();
    }

    public String getDirectionName(int lang){
        return translator.getText(lang, 2);
    }

    public int getNumberOfWords(){
        return translator.getNumberOfWords();
    }

    public String getWord(int index) throws sldExceptionResource{
        return translator.getWord(index);
    }

    public int getNearestWord(String text) throws sldExceptionResource{
        return translator.getNearestWord(text);
    }

    /**
     * Sends the translation of word index to this dictionary's listener; a filter state other
     * than 0 gives the short translation.
     */
    public void translateWord(int index) throws sldExceptionResource{
        // The same index space as getWord and getNearestWord; the result goes only to this
        // dictionary's listener.
        translator.translate(index, filterState, listener);
    }

    public void setFilterState(int state){
        filterState = state;
    }

    /**
     * The index of the word in the sound base, or -1 where it has no sound.
     */
    public int getSoundIndex(String word) throws sldExceptionResource{
        // -1 with no sound base or an empty one, so getNearestWord is never asked of an empty
        // base.
        if(sound == null || sound.getNumberOfWords() == 0){
            return -1;
        }
        int index = sound.getNearestWord(word);
        // getNearestWord gives the closest entry even for an absent word; only a case-insensitive
        // exact match counts as having sound.
        return sound.getWord(index).equalsIgnoreCase(word) ? index : -1;
    }

    public byte[] getSound(int soundIndex) throws sldExceptionResource{
        // Needs a loaded sound base; callers pass an index from getSoundIndex only when it is not
        // -1.
        return sound.getSound(soundIndex);
    }

    void close(){
        // Each base closes on its own, so one failing close still lets the others close; absent
        // bases are null and skipped.
        for(sldTranslator base : new sldTranslator[]{translator, sound, morphology}){
            try{
                if(base != null){
                    base.close();
                }
            }catch(sldExceptionResource e){
                e.printStackTrace();
            }
        }
    }
}
