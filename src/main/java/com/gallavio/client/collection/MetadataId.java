package com.gallavio.client.collection;

/**
 * Identifies an item of a collection.
 */
public interface MetadataId {

    /**
     * Returns the id of the item within its collection (used as a stable list id)
     */
    public long getCollectionId();

    /**
     * Returns an id unique among all the items of all the sources, or null if unknown
     */
    public String getGlobalId();

    /**
     * Returns the id of the item on the server, -1 when it has none
     */
    public long getSapiId();
}
