/*
 * Adds video fields to a JSON item: duration comes from the nested metadata object, while playback
 * URL, MIME type and transcoding status come from top-level keys.
 */
package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;

public class VideoJSONMetadataItem extends JSONMetadataItem implements VideoMetadataItem {

    public VideoJSONMetadataItem(JSONObject json) {
        super(json);
    }

    @Override
    public int getVideoDuration() {
        final JSONObject metadata = getMetadata();
        // Duration is 0 when the metadata object or its duration key is missing.
        return metadata != null ? metadata.optInt("duration") : 0;
    }

    @Override
    public String getPlaybackUrl() {
        return json.optString("playbackurl");
    }

    @Override
    public String getPlaybackMimeType() {
        return json.optString("playbackcontenttype");
    }

    @Override
    public String getTranscodingStatus() {
        return json.optString("transcodingstatus");
    }

}
