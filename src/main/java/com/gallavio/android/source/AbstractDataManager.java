package com.gallavio.android.source;

import android.content.ContentResolver;
import android.content.Context;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Base of the managers that keep the items of a PIM source (contacts, events) in the Android
 * providers. Items are addressed by their provider id, as a string.
 *
 * @param <E> the item type
 */
public abstract class AbstractDataManager<E> {

    protected final Context appContext;
    protected final ContentResolver resolver;

    public AbstractDataManager(Context context) {
        this.appContext = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * Reads the item with the given key.
     */
    public abstract E load(String key) throws IOException;

    /**
     * Stores a new item and returns its key.
     */
    public abstract String add(E item) throws IOException;

    /**
     * Replaces the content of the item with the given key.
     */
    public abstract void update(String key, E item) throws IOException;

    /**
     * Removes the item with the given key.
     */
    public abstract void delete(String key) throws IOException;

    /**
     * Removes every item of the source.
     */
    public abstract void deleteAll() throws IOException;

    /**
     * Returns the keys of every item of the source.
     */
    public abstract Enumeration<String> getAllKeys() throws IOException;

    /**
     * Returns the number of items of the source.
     */
    public abstract int getAllCount() throws IOException;
}
