package com.gallavio.client.watchfolders;

import java.util.Vector;

/**
 * Lists the buckets of the device that can be watched.
 */
public interface BucketExtractor {

    /**
     * Returns the buckets found, never null.
     */
    Vector<WatchFolderBucket> extractBucketList();
}
