package com.gallavio.client.collection;

import java.util.HashMap;
import java.util.Map;

/**
 * This helper class holds a static reference to the user selected
 * {@see com.gallavio.client.collection.Collection} to browse.
 * A collectionId must be set to fetch a reference to a collection.
 *
 * The purpose of this class is to allow passing references to the
 * selected collection from one activity to another without having to
 * make them Parcelable.
 * After a collection has been selected, its reference is put into this
 * provider and a collectionId is generated as reference.
 * The calling activity can then be launched, and the selected
 * collection reference extracted from it using the generated
 * collectionId.
 *
 */
public class CollectionProvider {

    /**
     * Ids only grow, so an id handed out earlier never matches a later registration.
     */
    private static long collectionsCounter = 0;

    private static final Map<Long, Collection> collections
            = new HashMap<Long, Collection>();

    /**
     * Returns the collection relative to the passed collectionId.
     *
     * @param collectionId the selected collection id
     * @return the associated collection if any, null otherwise
     */
    public static Collection getCollection(Long collectionId) {
        return collections.get(collectionId);
    }

    /**
     * Clears the holder for any previously registered Collection
     * and registers a new collection with it.
     *
     * @param collection to be registered
     * @return collectionId of the selected collection
     */
    public static long clearAndRegisterNewCollection(Collection collection) {
        // Only one collection is held at a time. Registering drops the previous one, so
        // getCollection then returns null for its id.
        clear();
        long collectionId = getNextCollectionId();
        collections.put(collectionId, collection);
        return collectionId;
    }

    /**
     * Clears all the registered collections.
     */
    public static void clear() {
        collections.clear();
    }

    private static long getNextCollectionId() {
        // Post-increment, so the first id is 0.
        return collectionsCounter++;
    }
}
