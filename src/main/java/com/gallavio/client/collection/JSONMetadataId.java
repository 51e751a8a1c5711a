/*
 * Identifies an item by the string "id" field of its JSON; the collection id, SAPI id and global
 * id all come from that field.
 */
package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.StringUtil;

public class JSONMetadataId implements MetadataId {
    protected final JSONObject json;

    public JSONMetadataId(JSONObject json) {
        this.json = json;
    }

    public long getCollectionId() {
        return getSapiId();
    }

    /**
     * -1 marks a missing id and gives a null global id, while "42" gives "42".
     */
    public String getGlobalId() {
        return getSapiId() != -1 ? String.valueOf(getSapiId()): null;
    }

    public long getSapiId() {
        // The id is read as a string and parsed as a long
        String guid = json.optString("id");
        // An id that is not numeric makes Long.valueOf throw NumberFormatException.
        return StringUtil.isNotNullNorEmpty(guid) ? Long.valueOf(guid) : -1;
    }

}
