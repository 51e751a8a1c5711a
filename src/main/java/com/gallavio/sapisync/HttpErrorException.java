package com.gallavio.sapisync;

import java.io.IOException;

/**
 * A SAPI call answered with an HTTP error status; the status is the code.
 */
public class HttpErrorException extends IOException {

    private final int code;

    public HttpErrorException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * The HTTP status of the reply.
     */
    public int getCode() {
        return code;
    }
}
