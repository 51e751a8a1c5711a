package com.gallavio.sync;

import java.util.Hashtable;

/**
 * Values the starter of a sync hands to the sources (e.g. why the sync was started).
 */
public class SyncContext {

    private final Hashtable<String, Object> values = new Hashtable<String, Object>();

    /**
     * The value set under the key, or null.
     */
    public Object getValue(String key) {
        return values.get(key);
    }

    /**
     * Sets the value of a key; null removes it.
     */
    public void setValue(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
