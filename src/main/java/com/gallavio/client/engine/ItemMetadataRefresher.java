package com.gallavio.client.engine;

import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.storage.Tuple;

/**
 * A source that can fetch again from the server the metadata of one of its items (e.g. to renew
 * its download URL).
 */
public interface ItemMetadataRefresher {

    /**
     * @return the item with the refreshed metadata (also stored in the source's table)
     */
    Tuple refreshItemMetadata(Tuple item);

    /**
     * @param notifyObservers whether the table's observers are told of the change
     */
    Tuple refreshItemMetadata(Tuple item, boolean notifyObservers);

    /**
     * Fetches the metadata that is not stored (e.g. the transcoded version of a video).
     */
    TranscodedVersion refreshItemTemporaryMetadata(Tuple item);
}
