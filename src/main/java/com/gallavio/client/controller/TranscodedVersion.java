package com.gallavio.client.controller;

import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.util.StringUtil;

/**
 * Represents a transcoded video
 */
public class TranscodedVersion {

    /**
     * This placeholder has an empty url and status and a null mime type. It is neither in progress
     * nor available, and its mime type is unknown.
     */
    public static final TranscodedVersion N_A = new TranscodedVersion("", null, "");

    /**
     * Constructor
     *
     * @param playbackUrl the transcoded video's playback url
     * @param playbackMimeType the represented transcoded video's mime type
     * @param trasncodingStatus the represented transcoded video's transcoding status
     */
    public TranscodedVersion(String playbackUrl, String playbackMimeType, String trasncodingStatus) {
        this.playbackUrl = playbackUrl;
        this.mimeType = playbackMimeType;
        this.status = trasncodingStatus;
    }

    public String toString() {
        return "playbackurl: " + playbackUrl + " mime type: " + mimeType + " status: " + status;
    }

    /**
     * A null status is neither in progress nor available, here and in isAvailable.
     */
    public boolean isInProgress() {
        return "P".equals(status);
    }

    public boolean isAvailable() {
        return "T".equals(status);
    }

    /**
     * @return the transcoded video's playback url
     */
    public String getPlaybackUrl() {
        return playbackUrl;
    }

    /**
     * @return return true if the transcoded video's mime-type is known
     */
    public boolean isMimeTypeKnown() {
        return StringUtil.isNotNullNorEmpty(mimeType);
    }

    /**
     * @return the transcoded video's transcoding status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return the transcoded video's mime type if it is known, null otherwise
     */
    public String getMimeType() {
        // An empty mime type is reported as null, the same as a missing one.
        return isMimeTypeKnown() ? mimeType : null;
    }

    /**
     * The object is equal to the other if and only if their playback url are equal
     * @param other
     * @return
     */
    @Override
    public boolean equals(Object other) {
        boolean equal = false;
        if (other instanceof TranscodedVersion) {
            String otherPlaybackUrl = ((TranscodedVersion) other).getPlaybackUrl();
            if (playbackUrl == null) {
                equal = otherPlaybackUrl == null;
            } else {
                equal = playbackUrl.equals(otherPlaybackUrl);
            }
        }
        return equal;
    }

    private String playbackUrl, mimeType, status;

    public static TranscodedVersion from(MediaSyncItem syncItem) {

        MediaJSONObject mjo = syncItem.getMediaJSONObject();

        return from(mjo);
    }

    public static TranscodedVersion from(MediaJSONObject mjo) {
        // The playback url is composed with the server url. The status is taken as given and may
        // be null.
        TranscodedVersion xcoded = new TranscodedVersion(
                StringUtil.composeUrl(mjo.getServerUrl(), mjo.getPlaybackUrl()),
                mjo.getPlaybackMimeType(),
                mjo.getTrasncodingStatus());
        return xcoded;
    }

}
