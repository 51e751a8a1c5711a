/*
 * Wraps a MediaJSONObject as a sync item and answers size, date and name from it, with fixed
 * fallbacks when no object is attached. The media type comes either straight from the caller or
 * from the wrapped object.
 */
package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.MediaJSONSyncItem;
import com.gallavio.sapisync.source.SapiSyncItem;

/**
 * SapiSyncItem to handle Media Objects
 */
public class MediaSyncItem extends SapiSyncItem implements MediaJSONSyncItem {
    
    private MediaJSONObject mediaObject = null;
    
    private String mediaType;
    
    public MediaSyncItem(String key, String mediaType) {
        super(key);
        this.mediaType = mediaType;
    }
    public MediaSyncItem(String key,
                         String type,
                         char state,
                         String parent,
                         MediaJSONObject jsonFileObject) {
        super(key, type, state, parent);
        this.mediaObject = jsonFileObject;
        // Without a media object the media type stays null; the key-only constructor sets it
        // directly and leaves the object null.
        this.mediaType = (mediaObject != null) ? mediaObject.getMediaType() : null;
    }
    public MediaSyncItem(String key,
            String type,
            char state,
            String parent,
            JSONObject jsonObject,
            String serverUrl) throws JSONException {
        // A JSONException thrown while building the MediaJSONObject reaches the caller, so no item
        // is created.
        this(key, type, state, parent, new MediaJSONObject(jsonObject, serverUrl));
    }
    @Override
    public MediaJSONObject getMediaJSONObject() {
        return mediaObject;
    }
    @Override
    public long getContentSize() {
        // Returns 0 when there is no media object; getObjectSize reports this same value.
        return (mediaObject != null) ? mediaObject.getSize().longValue() : 0L;
    }
    @Override
    public long getObjectSize() {
        return getContentSize();
    }
    @Override
    public long getLastModified() {
        // Returns -1 rather than 0 without a media object, so a missing date is not taken as epoch
        // time 0.
        return (mediaObject != null) ? mediaObject.getLastModifiedDate().longValue() : -1L;
    }
    @Override
    public String getName() {
        return (mediaObject != null) ? mediaObject.getName() : "";
    }
    @Override
    public String getItemMediaType() {
        return mediaType;
    }
    
}
