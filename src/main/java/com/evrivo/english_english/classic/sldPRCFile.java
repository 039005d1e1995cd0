/*
 * Reads resources from a PRC file on disk at dictPath/dictID.prc using random access. open reads
 * the record table once into parallel arrays that hold each record's index, offset and size. It
 * also builds ids and range, which list each run of consecutive records that share a type and the
 * record where that run starts. getResource works only after open succeeds: it finds the type in
 * ids, scans only that run for the index, then seeks to the stored offset and reads the stored
 * size into the caller's sldResource.
 */
package com.evrivo.english_english.classic;

import com.evrivo.engine.HexUtils;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class sldPRCFile implements sldPRC {
    private RandomAccessFile is;
    private int fileSize;
    private String Path;
    private File fileBase;
    private int numRec;
    private boolean OpenFlag;
    private static final int PRC_HEADER_SIZE = 78;
    private int[] index;
    private int[] shift;
    private int[] size;
    private int[] ids;
    private int[] range;

    /**
     * File position saved by mark and restored by reset; it is taken right after opening, so it is
     * the start of the file.
     */
    private long mark;

    /**
     * Constructs a resource reader that is not opened yet
     */
    public sldPRCFile() {
        this.OpenFlag = false;
    }

    /* (non-Javadoc)
     * @see com.evrivo.engine.sldPRC#open(java.lang.String, java.lang.String)
     */
    @Override
    public void open(String dictPath, String dictID)
            throws sldExceptionResource {
        Path = dictPath;
        // Adds a separator only when dictPath lacks a trailing slash, so "a/b" and "a/b/" yield
        // the same path.
        if (!Path.endsWith("/")) Path += "/";
        Path += dictID + ".prc";
        fileBase = new File(Path);
        try {
            is = new RandomAccessFile(fileBase, "r");
            fileSize = (int) is.length();
            // remember current position
            mark();
            // Первые 78 байты nul - header
            // Find the number of resources
            if (!skipAll(PRC_HEADER_SIZE - 2)) {
                throw new sldExceptionResource(516);
            }
            numRec = HexUtils.readShortPrc(is);
            //load into arrays index/shift/size (optimisation)
            index = new int[numRec];
            shift = new int[numRec];
            size = new int[numRec];
            //load into ids, range (optimisation)
            ArrayList<Integer> tmpIds = new ArrayList<Integer>(10);
            ArrayList<Integer> tmpRange = new ArrayList<Integer>(10);
            int tmpOldId = -1;

            for (int i = 0; i < numRec; i++) {
                int id = HexUtils.readIntPrc(is);
                // A new ids entry starts whenever the type differs from the previous record's;
                // e.g. types A, A, B, A give ids [A, B, A] and range [0, 2, 3].
                if (i == 0 || id != tmpOldId) {
                    tmpIds.add(id);
                    tmpOldId = id;
                    tmpRange.add(i);
                }
                index[i] = HexUtils.readShortPrc(is);
                shift[i] = HexUtils.readIntPrc(is);
                // A record's size is known only once the next offset has been read, so it is
                // filled in one step late; offsets 100 and 340 give size[0] = 240.
                if (i > 0) {
                    size[i - 1] = shift[i] - shift[i - 1];
                }

            }
            // The last record runs to the end of the file.
            size[numRec - 1] = fileSize - shift[numRec - 1];

            // copy from collections into arrays
            ids = new int[tmpIds.size()];
            range = new int[tmpIds.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = tmpIds.get(i);
                range[i] = tmpRange.get(i);
            }

        } catch (SecurityException e) {
            e.printStackTrace();
            throw new sldExceptionResource(516);
        } catch (IOException e) {
            e.printStackTrace();
            throw new sldExceptionResource(516);
        }
        OpenFlag = true;
    }

    private void mark() throws IOException {
        mark = is.getFilePointer();
    }

    /* (non-Javadoc)
     * @see com.evrivo.engine.sldPRC#getResource(com.evrivo.engine.sldResource, java.lang.String, int)
     */
    @Override
    public void getResource(sldResource res, String type, int Index)
            throws sldExceptionResource {
        if (!OpenFlag) {
            throw new sldExceptionResource(515);
        }
        // ID of the resource
        int ID = ((type.charAt(0) & 0xff) << 24) + ((type.charAt(1) & 0xff) << 16)
                + ((type.charAt(2) & 0xff) << 8) + (type.charAt(3) & 0xff);
        try {
            // Находим указанный ресурс
            int begin;
            int end;
            // The loop does not stop at the first matching type: a type that appears in several
            // separate runs has several ids entries, and each run is searched in turn.
            for (int j = 0; j < ids.length; j++) {
                if (ids[j] == ID) {
                    // ok, we found it! id parseInt(type.getBytes()) inside ids array
                    begin = range[j]; //beginning of records range (o enumerate through shift, index, size)
                    // A run ends where the next run begins, or at numRec for the last run; with
                    // range [0, 2, 3] and numRec 4, j = 1 covers record 2 only.
                    if (j < ids.length - 1) end = range[j + 1];
                    else end = numRec;
                    for (int rec = begin; rec < end; rec++) {
                        if (index[rec] == Index) {
                            // Offsets are absolute, so the position returns to the file start
                            // before the relative skip.
                            reset();
                            if (!skipAll(shift[rec])) {
                                throw new sldExceptionResource(516);
                            }

                            if (res != null) {
                                res.size = size[rec];
                                // Reuses the caller's buffer when it is large enough; only the
                                // first res.size bytes are valid.
                                if (res.data == null || res.size > res.data.length) {
                                    res.data = new byte[res.size];
                                }
                                if (!readAll(res.data, size[rec])) {
                                    throw new sldExceptionResource(516);
                                }
                            }
                            return;
                        } // if (index[rec] == Index)
                    } // for records enumeration
                } // if (ids[j] == ID)
            }  //for ids enumeration
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the type and index match no record, or after an IOException such as a short
        // read.
        throw new sldExceptionResource(516);
    }

    // Return to the marked position
    private void reset() throws IOException {
        is.seek(mark);
    }

    /**
     * readFully either fills bytesToRead bytes or throws EOFException, so a failure surfaces as an
     * IOException instead of a false result.
     */
    private boolean readAll(byte[] buffer, int bytesToRead) throws IOException {
        is.readFully(buffer, 0, bytesToRead);
        return true;
    }

    /**
     * Seeks relative to the current position; seeking past the end of the file does not fail here,
     * so a bad offset shows up later in readAll.
     */
    private boolean skipAll(long bytesToSkip) throws IOException {
        is.seek(is.getFilePointer() + bytesToSkip);
        return true;
    }

    /**
     * Unpacks an int into four characters, high byte first, which reverses the ID packing in
     * getResource.
     */
    public String getIndexStr(int Index) {
        String str = "";
        str += (char) ((Index >> 24) & 0xff);
        str += (char) ((Index >> 16) & 0xff);
        str += (char) ((Index >> 8) & 0xff);
        str += (char) (Index & 0xff);
        return str;
    }

    @Override
    public void close() throws sldExceptionResource {
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
            throw new sldExceptionResource(517);
        }
    }
}
