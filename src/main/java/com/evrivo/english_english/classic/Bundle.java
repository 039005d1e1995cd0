package com.evrivo.english_english.classic;

import java.util.List;

/**
 * The opened dictionaries; the first one is the default.
 */
public class Bundle{
    private final List<Dictionary> dictionaries;

    public Bundle(List<Dictionary> dictionaries){
        this.dictionaries = dictionaries;
    }

    public Dictionary getDefault(){
        // Throws when the list is empty; StartThread only builds a Bundle after adding the main
        // dictionary first.
        return dictionaries.get(0);
    }

    /**
     * The dictionary with this base id, or null.
     */
    public Dictionary get(int id){
        for(Dictionary dictionary : dictionaries){
            if(dictionary.getId() == id){
                return dictionary;
            }
        }
        // Also null for an id of a base that never opened.
        return null;
    }

    public void close(){
        for(Dictionary dictionary : dictionaries){
            dictionary.close();
        }
    }
}
