/*
 * Stand-in for the maker's dictionary engine, which cannot be had: the kind of a translation piece.
 */
package com.evrivo.engine;

public class sldTree {
    private final int language;

    public sldTree(int language) {
        this.language = language;
    }

    /**
     * 0 first language, 1 second language, 2 phonetics.
     */
    public int getLanguage() {
        return language;
    }
}
