package com.gallavio.org.json.me;

import java.util.Collection;

/**
 * A JSON array, backed by Android's org.json.JSONArray. The objects and arrays it returns are
 * views on its own content, so changing them changes it.
 */
public class JSONArray {

    private final org.json.JSONArray inner;

    public JSONArray() {
        this.inner = new org.json.JSONArray();
    }

    /**
     * Parses a JSON array text.
     */
    public JSONArray(String json) throws JSONException {
        try {
            this.inner = new org.json.JSONArray(json);
        } catch (org.json.JSONException | NullPointerException e) {
            throw new JSONException(e);
        }
    }

    /**
     * An array of the values of the collection.
     */
    public JSONArray(Collection values) {
        this.inner = (org.json.JSONArray) JSONObject.unwrap(values);
    }

    JSONArray(org.json.JSONArray inner) {
        this.inner = inner;
    }

    org.json.JSONArray unwrap() {
        return inner;
    }

    public int length() {
        return inner.length();
    }

    /**
     * @throws JSONException if the index is out of range
     */
    public Object get(int index) throws JSONException {
        try {
            return JSONObject.wrap(inner.get(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public Object opt(int index) {
        return JSONObject.wrap(inner.opt(index));
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(inner.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String getString(int index) throws JSONException {
        try {
            return inner.getString(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject optJSONObject(int index) {
        org.json.JSONObject o = inner.optJSONObject(index);
        return o != null ? new JSONObject(o) : null;
    }

    /**
     * @return the value as a string, or "" if there is none
     */
    public String optString(int index) {
        return inner.optString(index);
    }

    /**
     * Appends a value; a collection is appended as an array.
     */
    public JSONArray put(Object value) {
        inner.put(JSONObject.unwrap(value));
        return this;
    }

    public String toString() {
        return inner.toString();
    }
}
