/*
 * Exposes an audio item's artist, title and album, read from the "metadata" object nested in the
 * item's JSON. Each lookup goes through getMetadataStringValue, which yields null when the
 * metadata object or the key is missing. Only the title falls back, to the item's file name.
 */
package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.StringUtil;

/**
 * It represents a single audio item to manage in the application.
 */
public class AudioJSONMetadataItem extends JSONMetadataItem implements AudioMetadataItem {

    public AudioJSONMetadataItem(JSONObject json) {
        super(json);
    }

    public String getTrackArtist() {
        return getMetadataStringValue("artist");
    }

    /**
     * When the metadata title is null or empty, the title is taken from the item name with its
     * extension removed. It ends as "" when neither source gives a value, so callers never get
     * null here.
     */
    public String getTrackTitle() {
        String trackTitle = getMetadataStringValue("title");
        if(StringUtil.isNullOrEmpty(trackTitle)) {
            String name = getName();;
            if(StringUtil.isNotNullNorEmpty(name)) {
                trackTitle = StringUtil.removeExtensionFromFilename(name);
            }
        }
        if(trackTitle == null) {
            trackTitle = "";
        }
        return trackTitle;
    }

    public String getTrackAlbum() {
        return getMetadataStringValue("album");
    }

    /**
     * The has() check keeps an absent key as null, distinct from a present value that optString
     * returns.
     */
    private String getMetadataStringValue(String key) {
        JSONObject metadata = getMetadata();
        return metadata != null && metadata.has(key) ?
                metadata.optString(key) :
                null;
    }
}
