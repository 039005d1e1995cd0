/*
 * Reads resources from a PRC bundle that is stored as an app asset named after the dictionary ID.
 * open must succeed before getResource is called, since only open reads the record count and marks
 * the start of the stream. Each lookup resets to that mark and scans the 10-byte records in order
 * until both type and index match. Each record holds a 4-byte type, a 2-byte index and a 4-byte
 * offset. The matching resource's bytes are then copied into the caller's sldResource.
 */
package com.evrivo.english_english.classic;

import com.evrivo.engine.HexUtils;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class sldPRCBundle implements sldPRC {
    private DataInputStream is;
    private InputStream assetStream;
    /**
     * Taken from available() at open; the last record's size is computed as this value minus that
     * record's offset.
     */
    private int fileSize;
    private String Path;
    private int numRec;
    private boolean OpenFlag;
    private static final int PRC_HEADER_SIZE = 78;

/**
 * Constructs a resource reader that is not opened yet
 */
	public sldPRCBundle() {
        this.OpenFlag = false;
	}
/* (non-Javadoc)
 * @see com.evrivo.engine.sldPRC#open(java.lang.String, java.lang.String)
 */
    @Override
    public void open(String dictPath, String dictID)
            throws sldExceptionResource {
        Path = dictID + ".prc";
        try {
            assetStream = Start.getStart().getAssets().open(Path);
            is = new DataInputStream(assetStream);
            fileSize = is.available();
            // Marks the file start with a read limit of the whole length, so each later reset in
            // getResource returns here.
            is.mark(fileSize);
            // Первые 78 байты nul - header
            // Find the number of resources
            if (!skipAll(is, PRC_HEADER_SIZE-2)) {
                throw new sldExceptionResource(516);
            }
            numRec = HexUtils.readShortPrc(is);
        } catch (SecurityException e) {
            e.printStackTrace();
            throw new sldExceptionResource(516);
        } catch (IOException e) {
            e.printStackTrace();
            throw new sldExceptionResource(516);
        }
        OpenFlag = true;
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
            int recID;
            int recIndex;
            int recShift;
            is.reset();
            // Skips the whole 78-byte header, leaving the stream on the first record.
            if (!skipAll(is, PRC_HEADER_SIZE)) {
                throw new sldExceptionResource(516);
            }
            for (int i = 0; i < numRec; i++) {
                recID = HexUtils.readIntPrc(is); // type like TALT
                recIndex = HexUtils.readShortPrc(is); // index
                recShift = HexUtils.readIntPrc(is); // shift or debug shamp
                if (recID == ID && recIndex == Index) {
                    int Size;
                    // A record's size is the next record's offset minus its own, e.g. offsets 1000
                    // and 1500 give 500; reading past the match is harmless because the stream is
                    // reset right after.
                    if (i < (numRec - 1)) {
                        HexUtils.readIntPrc(is); // next type
                        HexUtils.readShortPrc(is); // next index
                        Size = (HexUtils.readIntPrc(is)) - recShift;
                    } else // last resource
                        Size = fileSize - recShift;

                    // Rewinds to the file start so that recShift is skipped as an absolute offset.
                    is.reset();
                    if (!skipAll(is, recShift)) {
                        throw new sldExceptionResource(516);
                    }

                    if (res != null) {
                        res.size = Size;
                        // Reuses the caller's buffer when it is large enough, so res.data may be
                        // longer than res.size after the call.
                        if (res.data == null || res.size>res.data.length) {
                            res.data = new byte[res.size];
                        }
                        if (!readAll(res.data, is, Size)) {
                            throw new sldExceptionResource(516);
                        }
                    }
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when no record matches, and also after an IOException, so both cases end in 516.
        throw new sldExceptionResource(516);
    }

	/**
	 * Reads in chunks of at most 1024 bytes until bytesToRead is reached; e.g. 2500 bytes can
	 * arrive as 1024, 1024 and 452. Returns false if the stream ends first.
	 */
	private boolean readAll(byte[] buffer, InputStream is, int bytesToRead) throws IOException {
		int offset = 0;
		int portion;
		do {
			portion = is.read(buffer, offset, Math.min(bytesToRead - offset, 1024));
			if (portion == -1) return false;
			offset += portion;
		} while (offset < bytesToRead);
		return true;
	}

	/**
	 * skip may move fewer bytes than asked, so the remainder is skipped again until the total is
	 * reached; a skip result of 0 is taken as end of stream and gives false.
	 */
	private boolean skipAll(InputStream is, long bytesToSkip) throws IOException {
		long bytesSkipped = 0;
        long prevRes = is.skip(bytesToSkip);
        while(true){
            if(prevRes == 0) // In fact, it means that EOF reached. EOF in this moment == bug!
                return false;
            else if(prevRes+bytesSkipped < bytesToSkip) { // It's ok, do one more skip!
                bytesSkipped += prevRes;
                prevRes = is.skip(bytesToSkip - bytesSkipped);
            }
            else {
                return true;
            }
        }
	}

    /**
     * Reverses the packing in getResource, turning 0x41424344 back into "ABCD".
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
		// Closing the DataInputStream also closes the wrapped asset stream.
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				throw new sldExceptionResource(517);
			}
		}
	}
}
