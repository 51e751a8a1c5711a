package com.gallavio.sync;

/**
 * A failure of one item that does not stop the sync of the others.
 */
public class NonBlockingSyncException extends SyncException {

    public NonBlockingSyncException(int code, String message) {
        super(code, message);
    }
}
