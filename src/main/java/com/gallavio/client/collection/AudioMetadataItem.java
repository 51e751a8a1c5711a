package com.gallavio.client.collection;

/**
 * This interface provides the set of methods that work only for audio items.
 */
public interface AudioMetadataItem extends MetadataItem {

    /**
     * Returns the track artist, or null
     */
    public String getTrackArtist();

    /**
     * Returns the track title, never null
     */
    public String getTrackTitle();

    /**
     * Returns the album of the track, or null
     */
    public String getTrackAlbum();
}
