/*
 * Stand-in for the maker's dictionary engine, which cannot be had: one resource read from a base.
 */
package com.evrivo.engine;

/**
 * Only the first size bytes of data are the resource; the buffer may be longer.
 */
public class sldResource {
    public int size;
    public byte[] data;
}
