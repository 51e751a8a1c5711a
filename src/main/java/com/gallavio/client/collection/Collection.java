package com.gallavio.client.collection;

/**
 * A list of items shown as a grid and opened one by one (for example the items of a label).
 * load must be called, off the main thread, before the positional getters are used.
 */
public interface Collection {

    /**
     * Loads the items. Returns the outcome; a failure may also be thrown.
     */
    public LoadCollectionResult load() throws Exception;

    /**
     * Returns the number of items, 0 before a successful load
     */
    public int getItemsCount();

    /**
     * Returns the id of the item at the position
     */
    public MetadataId getMetadataId(int position);

    /**
     * Returns the type of view used for the item at the position
     */
    public ViewTypes.ViewType getItemViewType(int position);

    /**
     * Returns the width/height ratio of the item at the position
     */
    public double getItemAspectRatio(int position);

    /**
     * Returns the full metadata of the item at the position (may take a server call), or null
     */
    public MetadataItem getMetadataItem(int position);

    /**
     * Returns the URL of the small thumbnail of the item at the position
     */
    public String getSmallThumbnailUrl(int position);

    /**
     * Returns the URL of the big thumbnail of the item at the position
     */
    public String getBigThumbnailUrl(int position);

    /**
     * Returns the user id of the owner of the item at the position
     */
    public String getMetadataOwnerId(int position);
}
