/*
 * Stand-in for the maker's dictionary engine, which cannot be had: the translator of one base.
 * Its base format is this stand-in's own (README): resources HEAD 0 ("id\nversion\nword count"),
 * INFO i (info texts), WORD i (the words, sorted ignoring case), TRAN i (translation lines: pieces
 * split by tabs, each a kind char, 0/1/2 a language, P a picture index, T an HTML table, and its
 * text), PICT i (PNG) and SOND i (sounds); texts are UTF-8.
 */
package com.evrivo.engine;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class sldTranslator implements IDictionaryInfo {
    private final sldPRC prc;
    private final sldResource res = new sldResource();
    private final int id;
    private final String version;
    private final int count;

    public sldTranslator(sldPRC prc) throws sldExceptionResource {
        this.prc = prc;
        String[] head = read("HEAD", 0).split("\n");
        id = Integer.parseInt(head[0]);
        version = head[1];
        count = Integer.parseInt(head[2]);
    }

    private synchronized byte[] readBytes(String type, int index) throws sldExceptionResource {
        prc.getResource(res, type, index);
        return Arrays.copyOf(res.data, res.size);
    }

    private String read(String type, int index) throws sldExceptionResource {
        return new String(readBytes(type, index), StandardCharsets.UTF_8);
    }

    public int getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int getNumberOfWords() {
        return count;
    }

    public String getWord(int index) throws sldExceptionResource {
        return read("WORD", index);
    }

    /**
     * The first word that does not sort before text, ignoring case; the last word when all do.
     */
    public int getNearestWord(String text) throws sldExceptionResource {
        int low = 0;
        int high = count - 1;
        while (low < high) {
            int middle = (low + high) / 2;
            if (getWord(middle).compareToIgnoreCase(text) < 0) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    @Override
    public String getText(int lang, int index) {
        try {
            return read("INFO", index);
        } catch (sldExceptionResource e) {
            return null;
        }
    }

    public byte[] getSound(int index) throws sldExceptionResource {
        return readBytes("SOND", index);
    }

    /**
     * A filterState other than 0 gives the short translation: its first line only.
     */
    public void translate(int index, int filterState, sldTranslatorListener listener) throws sldExceptionResource {
        String[] lines = read("TRAN", index).split("\n");
        listener.translationBegin();
        for (int line = 0; line < (filterState == 0 ? lines.length : 1); line++) {
            if (line > 0) {
                listener.newLine();
            }
            for (String piece : lines[line].split("\t")) {
                String text = piece.substring(1);
                switch (piece.charAt(0)) {
                    case 'P':
                        listener.addPicture(readBytes("PICT", Integer.parseInt(text)));
                        break;
                    case 'T':
                        listener.addTable(text);
                        break;
                    default:
                        listener.addText((text + '\0').toCharArray(), new sldTree(piece.charAt(0) - '0'));
                }
            }
        }
        listener.translationEnd();
    }

    public void close() throws sldExceptionResource {
        prc.close();
    }
}
