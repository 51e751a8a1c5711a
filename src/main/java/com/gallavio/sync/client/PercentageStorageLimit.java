package com.gallavio.sync.client;

/**
 * Keeps a percentage of the storage free: an item may be written only if afterwards at least that
 * percentage of the storage is still free.
 */
public class PercentageStorageLimit extends StorageLimit {

    private final int percentage;

    public PercentageStorageLimit(int percentage) {
        this.percentage = percentage;
    }

    public void check(long size, String directory, long availableBlocks, long totalUsableBlocks, long blockSize)
            throws StorageLimitException {
        long free = availableBlocks * blockSize - size;
        long reserved = totalUsableBlocks * blockSize / 100 * percentage;
        if (free < reserved) {
            throw new StorageLimitException(size, this);
        }
    }

    @Override
    public String toString() {
        return percentage + "% free";
    }
}
