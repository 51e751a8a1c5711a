package com.gallavio.client.source;

import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.storage.Tuple;

/**
 * Fills media tuples with the metadata of an item received from the server.
 */
public interface TupleFiller {

    /**
     * Fills the tuple with the metadata of the item.
     *
     * @param tuple the row to fill
     * @param existing the row already stored for the item, or null for a new item
     * @param item the item received from the server
     */
    void populateTupleWithMetadata(Tuple tuple, Tuple existing, MediaSyncItem item);

    /**
     * Fills only the thumbnail, preview and remote URL columns of the tuple and returns the
     * transcoded version of the item described by the server.
     */
    TranscodedVersion populateTupleTemporaryInfoWithMetadata(Tuple tuple, Tuple existing, MediaSyncItem item);
}
