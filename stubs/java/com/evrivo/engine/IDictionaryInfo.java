/*
 * Stand-in for the maker's dictionary engine, which cannot be had: a base's information.
 */
package com.evrivo.engine;

public interface IDictionaryInfo {
    /**
     * Info text number index (0 name, 2 direction, 9 provider, 10 web address), or null.
     */
    String getText(int lang, int index);

    int getNumberOfWords();
}
