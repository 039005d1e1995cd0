/*
 * Stand-in for the maker's dictionary engine, which cannot be had: the reader of a base's resources.
 */
package com.evrivo.engine;

/**
 * Reads the typed, indexed resources of one dictionary base.
 */
public interface sldPRC {
    void open(String dictPath, String dictID) throws sldExceptionResource;

    void getResource(sldResource res, String type, int Index) throws sldExceptionResource;

    void close() throws sldExceptionResource;
}
