package com.gallavio.sapisync;

/**
 * The server refused the call because the session or the credentials are not valid (HTTP 401).
 */
public class NotAuthorizedCallException extends HttpErrorException {

    public NotAuthorizedCallException(int code, String message) {
        super(code, message);
    }
}
