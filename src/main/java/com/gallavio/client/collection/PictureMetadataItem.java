package com.gallavio.client.collection;

/**
 * This interface provides the set of methods that work only for picture items.
 */
public interface PictureMetadataItem extends MetadataItem {

    /**
     * Returns the model of the device that took the picture, or null
     */
    public String getExifDeviceModel();

    /**
     * Returns the picture width in pixels as text, or null
     */
    public String getExifWidth();

    /**
     * Returns the picture height in pixels as text, or null
     */
    public String getExifHeight();
}
