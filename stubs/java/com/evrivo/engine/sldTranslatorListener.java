/*
 * Stand-in for the maker's dictionary engine, which cannot be had: what the engine calls while it
 * translates a word.
 */
package com.evrivo.engine;

public interface sldTranslatorListener {
    void translationBegin();

    /**
     * One piece of text, ended by a 0 char or by the array's end.
     */
    void addText(char[] text, sldTree tree);

    void newLine();

    void addPicture(byte[] png);

    void addTable(String html);

    void translationEnd();
}
