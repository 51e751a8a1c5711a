/*
 * Read-only MetadataItem view over a server JSON object. Each getter reads one field with an opt*
 * call, so a missing field gives the library's default value instead of throwing.
 * JSON_METADATA_FIELDS lists the field names that callers send when requesting item metadata from
 * the server.
 */
package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;

/**
 * It represents a single item to manage in the application.
 */
public class JSONMetadataItem implements MetadataItem {

    /**
     * Public, static and mutable, so a put by any caller changes the field list for every later
     * request.
     */
    public static JSONArray JSON_METADATA_FIELDS = new JSONArray();

    static {
        JSON_METADATA_FIELDS.put("name");
        JSON_METADATA_FIELDS.put("size");
        JSON_METADATA_FIELDS.put("modificationdate");
        JSON_METADATA_FIELDS.put("creationdate");
        JSON_METADATA_FIELDS.put("origin");
        JSON_METADATA_FIELDS.put("url");
        JSON_METADATA_FIELDS.put("exif");
        JSON_METADATA_FIELDS.put("videometadata");
        JSON_METADATA_FIELDS.put("playbackurl");
        JSON_METADATA_FIELDS.put("transcodingstatus");
        JSON_METADATA_FIELDS.put("audiometadata");
    }

    protected final JSONObject json;

    public JSONMetadataItem(JSONObject json) {
        this.json = json;
    }

    public String getName() {
        return json.optString("name");
    }

    public int getSize() {
        return json.optInt("size");
    }

    public long getLastModificationDate() {
        return json.optLong("modificationdate");
    }

    public long getCreationDate() {
        return json.optLong("creationdate");
    }

    /**
     * Returns null when there is no "origin" key; otherwise it returns the name inside the nested
     * origin object.
     */
    public String getOrigin() {
        return json.has("origin")? json.optJSONObject("origin").optString("name") : null;
    }

    public String getOwner() {
        return json.optString("userid");
    }

    public String getRemoteUrl() {
        return json.optString("url");
    }

    public String getMediaType() { return json.optString("mediatype"); }

    /**
     * Returns null when there is no "metadata" object, a case AudioJSONMetadataItem checks for.
     */
    protected JSONObject getMetadata() {
        return json.optJSONObject("metadata");
    }

    protected JSONObject getExif() {
        return json.optJSONObject("exif");
    }


}
