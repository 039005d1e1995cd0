package com.evrivo.english_english.classic;

/**
 * Plays the sound of a list row's word.
 */
public interface IPlaySound{
    /**
     * dictId picks the dictionary in the Bundle; the holder carries the sound index.
     */
    void playListSound(ViewHolderList holder, int dictId);
}
