package com.gallavio.org.json.me;

/**
 * A JSON text or value that is not what was asked for.
 */
public class JSONException extends Exception {

    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
