package com.gallavio.sync.client;

/**
 * A changes tracker could not read or write its state.
 */
public class TrackerException extends RuntimeException {

    public TrackerException(String message) {
        super(message);
    }
}
