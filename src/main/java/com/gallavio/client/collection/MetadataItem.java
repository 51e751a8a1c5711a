package com.gallavio.client.collection;

/**
 This interface provides the basic set of methods that work for all the different
 implementations and needs of file items.
 */
public interface MetadataItem {

    /**
     * Returns the name of this item
     */
    public String getName();

    /**
     * Returns the size of this item
     */
    public int getSize();

    /**
     * Returns the modification date
     */
    public long getLastModificationDate();

    /**
     * Returns the creation date
     */
    public long getCreationDate();

    /**
     * Returns the origin of the item
     */
    public String getOrigin();

    /**
     * Returns the remote URL of the item
     */
    public String getRemoteUrl();

    /**
     * Returns the media type of the item
     */
    public String getMediaType();

    /**
     * Returns the item owner
     */
    public String getOwner();
}
