package com.gallavio.sync;

/**
 * A source that recognises an incoming item it already holds (e.g. in a full sync).
 */
public interface TwinDetectionSource {

    /**
     * Returns the item with the key of its local twin set, or null when it has none.
     */
    SyncItem findTwin(SyncItem item);
}
