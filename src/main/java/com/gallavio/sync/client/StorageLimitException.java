package com.gallavio.sync.client;

/**
 * Writing an item would break a storage limit.
 */
public class StorageLimitException extends Exception {

    public StorageLimitException(long size, StorageLimit limit) {
        super("Writing " + size + " bytes breaks the storage limit (" + limit + ")");
    }
}
