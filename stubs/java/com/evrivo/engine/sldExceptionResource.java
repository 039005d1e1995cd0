/*
 * Stand-in for the maker's dictionary engine, which cannot be had: a reader's error.
 */
package com.evrivo.engine;

/**
 * Carries the reader's error code: 514 a short read, 515 not opened, 516 no such resource, 517
 * close failed.
 */
public class sldExceptionResource extends Exception {
    private final int code;

    public sldExceptionResource(int code) {
        super("resource error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
