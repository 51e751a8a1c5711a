package com.gallavio.sync;

/**
 * The status an item sent in a sync got: its key and the status code (0 is success).
 */
public class ItemStatus {

    private final String key;
    private final int status;

    public ItemStatus(String key, int status) {
        this.key = key;
        this.status = status;
    }

    public String getKey() {
        return key;
    }

    public int getStatus() {
        return status;
    }
}
