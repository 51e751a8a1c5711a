package com.gallavio.sync;

/**
 * A failed sync, with a code: an HTTP status (401, 402, 403, 406 for no connection, 500), or 5
 * cancelled, 6 not supported, 10 local storage error, 400 other error.
 */
public class SyncException extends RuntimeException {

    private final int code;

    public SyncException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "SyncException " + code + ": " + getMessage();
    }
}
