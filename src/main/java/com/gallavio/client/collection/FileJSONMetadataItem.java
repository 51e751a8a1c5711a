package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;

/**
 * It represents a single file item to manage in the application.
 */
public class FileJSONMetadataItem extends JSONMetadataItem implements FileMetadataItem {

    /**
     * Adds no behaviour of its own. The type only marks the item as a file.
     */
    public FileJSONMetadataItem(JSONObject json) {
        super(json);
    }
}
