package com.gallavio.client.collection;

/**
 * The outcome of loading a collection; on error it carries the localization key of the message
 * to show.
 */
public class LoadCollectionResult {

    public enum Status {
        Success,
        Error
    }

    private final Status status;
    private final String errorMessageKey;

    /**
     * A successful load.
     */
    public LoadCollectionResult() {
        this(Status.Success, null);
    }

    public LoadCollectionResult(Status status, String errorMessageKey) {
        this.status = status;
        this.errorMessageKey = errorMessageKey;
    }

    public Status getStatus() {
        return status;
    }

    /** The localization key of the error message, null on success. */
    public String getErrorMessageKey() {
        return errorMessageKey;
    }
}
