/*
 * Stand-in for the maker's dictionary engine, which cannot be had: numbers of the PRC format.
 */
package com.evrivo.engine;

import java.io.DataInput;
import java.io.IOException;

/**
 * PRC numbers are big-endian and unsigned.
 */
public class HexUtils {
    public static int readShortPrc(DataInput in) throws IOException {
        return in.readUnsignedShort();
    }

    public static int readIntPrc(DataInput in) throws IOException {
        return in.readInt();
    }
}
