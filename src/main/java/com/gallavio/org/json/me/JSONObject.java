/*
 * Puts a JSON object API in front of Android's org.json.JSONObject that throws this package's
 * checked JSONException instead of org.json's exception. Values cross between the two APIs through
 * the static unwrap and wrap helpers, which JSONArray also calls. unwrap converts values going in,
 * as put does, and wrap converts values coming out of arrays. Typed getters turn org.json errors
 * into JSONException. The opt accessors pass org.json's fallback values through unchanged.
 */
package com.gallavio.org.json.me;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * A JSON object, backed by Android's org.json.JSONObject. The objects and arrays it returns are
 * views on its own content, so changing them changes it.
 */
public class JSONObject {

    /**
     * This is the one org.json object that every accessor reads and writes. The package-private
     * constructor and unwrap() let JSONArray share it by reference.
     */
    private final org.json.JSONObject inner;

    public JSONObject() {
        this.inner = new org.json.JSONObject();
    }

    /**
     * Parses a JSON object text.
     */
    public JSONObject(String json) throws JSONException {
        try {
            this.inner = new org.json.JSONObject(json);
        } catch (org.json.JSONException | NullPointerException e) {
            throw new JSONException(e);
        }
    }

    JSONObject(org.json.JSONObject inner) {
        this.inner = inner;
    }

    org.json.JSONObject unwrap() {
        return inner;
    }

    /**
     * Turns the values of this package into org.json ones (and collections into arrays).
     */
    static Object unwrap(Object value) {
        // Wrapper types give back their inner org.json object itself, so the stored value stays
        // shared with the caller's wrapper.
        if (value instanceof JSONObject) {
            return ((JSONObject) value).inner;
        } else if (value instanceof JSONArray) {
            return ((JSONArray) value).unwrap();
        } else if (value instanceof Collection) {
            // A collection is converted into a new array, recursively. For example, a List holding
            // a Map {"a":1} and a JSONObject becomes an array of a new org.json object and that
            // JSONObject's inner object. Later changes to the Java list do not reach the JSON.
            org.json.JSONArray array = new org.json.JSONArray();
            for (Object o : (Collection) value) {
                array.put(unwrap(o));
            }
            return array;
        } else if (value instanceof Map) {
            org.json.JSONObject object = new org.json.JSONObject();
            for (Object e : ((Map) value).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                try {
                    // Keys go through String.valueOf, so a map with keys 1 and "1" yields one
                    // name, and the entry iterated last wins.
                    object.put(String.valueOf(entry.getKey()), unwrap(entry.getValue()));
                } catch (org.json.JSONException ex) {
                    // a non finite number: left out
                }
            }
            return object;
        }
        // Strings, numbers, booleans and null pass through as they are, and org.json decides on
        // put whether to accept them.
        return value;
    }

    /**
     * Turns org.json values into the ones of this package.
     */
    static Object wrap(Object value) {
        // Only the top level is wrapped, and the new wrapper shares the org.json instance, so
        // changes made through it show here.
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        } else if (value instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }

    public boolean has(String key) {
        return inner.has(key);
    }

    /**
     * @return the keys (Strings)
     */
    public Enumeration keys() {
        // The keys are copied first, so the returned Enumeration is a snapshot that keys added or
        // removed later do not affect.
        Vector<String> keys = new Vector<String>();
        Iterator<String> it = inner.keys();
        while (it.hasNext()) {
            keys.addElement(it.next());
        }
        return keys.elements();
    }

    public boolean getBoolean(String key) throws JSONException {
        try {
            return inner.getBoolean(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int getInt(String key) throws JSONException {
        try {
            return inner.getInt(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public long getLong(String key) throws JSONException {
        try {
            return inner.getLong(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String getString(String key) throws JSONException {
        try {
            return inner.getString(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        try {
            // The child is wrapped without copying, so edits made through the returned object
            // change this one.
            return new JSONObject(inner.getJSONObject(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return new JSONArray(inner.getJSONArray(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public boolean optBoolean(String key) {
        return inner.optBoolean(key);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return inner.optBoolean(key, defaultValue);
    }

    public int optInt(String key) {
        return inner.optInt(key);
    }

    public int optInt(String key, int defaultValue) {
        return inner.optInt(key, defaultValue);
    }

    public long optLong(String key) {
        return inner.optLong(key);
    }

    public long optLong(String key, long defaultValue) {
        return inner.optLong(key, defaultValue);
    }

    /**
     * @return the value as a string, or "" if there is none
     */
    public String optString(String key) {
        return inner.optString(key);
    }

    public String optString(String key, String defaultValue) {
        return inner.optString(key, defaultValue);
    }

    public JSONObject optJSONObject(String key) {
        org.json.JSONObject o = inner.optJSONObject(key);
        return o != null ? new JSONObject(o) : null;
    }

    public JSONArray optJSONArray(String key) {
        org.json.JSONArray a = inner.optJSONArray(key);
        return a != null ? new JSONArray(a) : null;
    }

    /**
     * Sets the value of the key; a null value removes the key. A collection is stored as an
     * array.
     */
    public JSONObject put(String key, Object value) throws JSONException {
        try {
            // The value is unwrapped first so that org.json stores only its own types or plain
            // values.
            inner.put(key, unwrap(value));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        return this;
    }

    public String toString() {
        return inner.toString();
    }
}
