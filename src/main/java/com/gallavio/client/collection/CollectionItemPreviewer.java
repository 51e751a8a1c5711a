package com.gallavio.client.collection;

/**
 * Opens one item of a collection full screen.
 */
public interface CollectionItemPreviewer {

    /**
     * Opens the item at the position of the collection
     */
    public void openCollectionItem(int position);
}
