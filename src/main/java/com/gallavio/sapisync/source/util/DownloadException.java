package com.gallavio.sapisync.source.util;

/**
 * A failed download. The code is the HTTP status the server answered, or 0 generic error,
 * 1 cancelled, 2 local storage error, 3 invalid URL.
 */
public class DownloadException extends Exception {

    private final int code;

    /**
     * @param downloadedBytes the bytes written before the failure
     */
    public DownloadException(String message, long downloadedBytes, int code) {
        super(message + " (" + downloadedBytes + " bytes downloaded)");
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
