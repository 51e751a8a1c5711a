/*
 * Tuple-backed video item. Only the duration comes from a column, and it is 0 when undefined; the
 * playback URL, MIME type and transcoding status are always null here.
 */
package com.gallavio.client.collection;

import com.gallavio.storage.Tuple;

public class VideoTupleMetadataItem extends TupleMetadataItem implements VideoMetadataItem {

    public VideoTupleMetadataItem(Tuple tuple) {
        super(tuple);
    }

    public int getVideoDuration() {
        final int colIndexOrNull = tuple.getColIndexOrThrow("duration");
        return !tuple.isUndefined(colIndexOrNull) ? tuple.getLongField(colIndexOrNull).intValue() : 0;
    }

    public String getPlaybackUrl() {
        return null;
    }

    public String getPlaybackMimeType() {
        return null;
    }

    public String getTranscodingStatus() {
        return null;
    }

}
