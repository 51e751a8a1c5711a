package com.gallavio.sync.client;

/**
 * A rule on how much of a storage may be filled by the items downloaded.
 */
public abstract class StorageLimit {

    /**
     * Checks that an item of the given size may be written in the directory.
     *
     * @param size the item's size in bytes
     * @param availableBlocks the free blocks of the storage
     * @param totalUsableBlocks the blocks of the storage
     * @param blockSize the size of a block in bytes
     * @throws StorageLimitException when the item would break the limit
     */
    public abstract void check(long size, String directory, long availableBlocks, long totalUsableBlocks,
                               long blockSize) throws StorageLimitException;
}
