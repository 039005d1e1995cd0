/*
 * Reads each resource from its own asset file instead of a packed bundle. open only records the
 * folder prefix dictID/ and marks the reader as open. getResource builds the file name from the
 * type and index, opens that asset, copies all of it into the caller's sldResource and closes it
 * again, so no stream stays open between calls.
 */
package com.evrivo.english_english.classic;

import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;

import java.io.IOException;
import java.io.InputStream;

public class sldPRCJar implements sldPRC {
    private String Path;
    private boolean OpenFlag;

    /**
     * Constructs a resource reader that is not opened yet
     */
    public sldPRCJar() {
        this.OpenFlag = false;
    }

    /* (non-Javadoc)
     * @see com.evrivo.engine.sldPRC#open(java.lang.String, java.lang.String)
     */
    @Override
    public void open(String dictPath, String dictID)
            throws sldExceptionResource {
        // dictPath is not used; assets are addressed relative to the asset root.
        Path = dictID + "/";
        OpenFlag = true;
    }

    /* (non-Javadoc)
     * @see com.evrivo.engine.sldPRC#getResource(com.evrivo.engine.sldResource, java.lang.String, int)
     */
    @Override
    public void getResource(sldResource res, String type, int Index)
            throws sldExceptionResource {
        char number;
        if (!OpenFlag) {
            throw new sldExceptionResource(515);
        }
        String fileName;
        // Name of the resource file: type followed by the index in hex
        fileName = Path + type;
        // Appends the low 16 bits of Index as four uppercase hex digits, highest first; e.g. type
        // "ABCD" with Index 26 gives "ABCD001A.BIN" under the prefix. Any higher bits of Index are
        // dropped.
        for (int i = 16; ;) {
            int cur = ((Index >> (i -= 4)) & 0xf);
            if (cur < 10) {
                number = (char) ('0' + cur);
            } else {
                number = (char) ('A' + (cur - 10));
            }
            fileName += number;
            if (i == 0) break;
        }
        fileName += ".BIN";

        InputStream read = null;
        try {
            read = Start.getStart().getAssets().open(fileName);
            if (read == null) {
                if (res != null) {
                    res.size = 0;
                }
                throw new sldExceptionResource(516);
            }
            if (res != null) {
                // available() supplies the size for both the buffer and res.size; the buffer is
                // replaced only when it is missing or smaller than the asset.
                if (res.data == null || read.available() > res.data.length) {
                    res.data = new byte[read.available()];
                }
                res.size = read.available();

                // A single read must return the full size; any shorter count throws 514.
                int tmp_size = read.read(res.data, 0, res.size);
                if (tmp_size != res.size) {
                    throw new sldExceptionResource(514);
                }
            }
        } catch (IOException e) {
            throw new sldExceptionResource(514);
        } finally {
            if (read != null) {
                try {
                    read.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.evrivo.engine.sldPRC#close()
     */
    @Override
    public void close() throws sldExceptionResource {
        // streams are closed after each read
    }
}
