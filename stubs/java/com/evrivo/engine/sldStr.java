/*
 * Stand-in for the maker's dictionary engine, which cannot be had: string helpers.
 */
package com.evrivo.engine;

public class sldStr {
    /**
     * Number of chars before the first 0, or the whole length when there is none.
     */
    public static int strWLen(char[] text) {
        int len = 0;
        while (len < text.length && text[len] != 0) {
            len++;
        }
        return len;
    }
}
