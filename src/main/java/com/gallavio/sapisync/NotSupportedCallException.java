package com.gallavio.sapisync;

/**
 * The server does not know the call (HTTP 404 or 501).
 */
public class NotSupportedCallException extends HttpErrorException {

    public NotSupportedCallException(int code, String message) {
        super(code, message);
    }
}
