package com.gallavio.sapisync.source.util;

/**
 * A download cannot go on from where it stopped (the server refused the range, or the URL is no
 * longer valid); the HTTP status says why.
 */
public class ResumeException extends Exception {

    private final int httpError;

    public ResumeException(String message, int httpError) {
        super(message);
        this.httpError = httpError;
    }

    public int getHttpError() {
        return httpError;
    }
}
