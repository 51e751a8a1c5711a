// Stand-in for com.google.android.gms.cast.MediaInfo (Google Cast SDK): the served
// play-services-cast needs AndroidX, which clashes with the support library this app uses.
package com.google.android.gms.cast;

/**
 * A media item to load on a receiver: its content id (URL), type, stream type and metadata.
 */
public final class MediaInfo {

    /** A stream of unknown or no particular kind. */
    public static final int STREAM_TYPE_NONE = 0;

    private final String contentId;
    private String contentType;
    private int streamType = -1;
    private MediaMetadata metadata;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    /** Returns the content id (the URL the receiver loads). */
    public String getContentId() {
        return contentId;
    }

    /** Returns the metadata, or null. */
    public MediaMetadata getMetadata() {
        return metadata;
    }

    /**
     * Builds a {@link MediaInfo}.
     */
    public static class Builder {

        private final MediaInfo info;

        /**
         * @throws IllegalArgumentException if the content id is null or empty
         */
        public Builder(String contentId) {
            if (contentId == null || contentId.length() == 0) {
                throw new IllegalArgumentException("contentId cannot be empty");
            }
            info = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        /**
         * @throws IllegalArgumentException if the content type or the stream type is missing
         */
        public MediaInfo build() {
            if (info.contentType == null || info.contentType.length() == 0) {
                throw new IllegalArgumentException("content type cannot be empty");
            }
            if (info.streamType == -1) {
                throw new IllegalArgumentException("a valid stream type must be specified");
            }
            return info;
        }
    }
}
