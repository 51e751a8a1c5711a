/*
 * A Store backed by a private SharedPreferences file named "fnblStore". Writes use apply(), so
 * they are committed asynchronously. A missing key reads back as the empty string.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallavio.client.controller.Store;

public class AndroidStore extends Store {
    public static final String KEY_GALLAVIO_STORE = "fnblStore";

    private SharedPreferences store;

    public AndroidStore(Context appContext) {
        store = appContext.getSharedPreferences(KEY_GALLAVIO_STORE, Context.MODE_PRIVATE);
    }

    @Override
    protected void storeStringValue(String key, String value) {
        // apply() updates memory at once and writes to disk in the background without reporting
        // failure.
        store.edit().putString(key, value).apply();
    }

    @Override
    protected String retrieveStringValue(String key) {
        return store.getString(key, "");
    }

    @Override
    public void reset(){
        store.edit().clear().apply();
    }
}
