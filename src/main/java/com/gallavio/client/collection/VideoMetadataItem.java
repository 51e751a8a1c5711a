package com.gallavio.client.collection;

/**
 * This interface provides the set of methods that work only for video items.
 */
public interface VideoMetadataItem extends MetadataItem {

    /**
     * Returns the video duration
     */
    public int getVideoDuration();

    /**
     * Returns the URL of the video for playback
     */
    public String getPlaybackUrl();

    /**
     * Returns the MIME type of the video for playback
     */
    public String getPlaybackMimeType();

    /**
     * Returns the transcoding status of the video
     */
    public String getTranscodingStatus();
}
