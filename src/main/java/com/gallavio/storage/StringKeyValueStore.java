package com.gallavio.storage;

import java.io.IOException;
import java.util.Enumeration;

/**
 * A persistent map from string keys to string values.
 */
public interface StringKeyValueStore {

    /**
     * Adds a pair; an existing value for the key is replaced.
     */
    void add(String key, String value);

    /**
     * Changes the value of a key; a missing key is added.
     */
    void update(String key, String value);

    /**
     * @return the previous value of the key, or null
     */
    String put(String key, String value);

    /**
     * @return the value of the key, or null
     */
    String get(String key);

    /**
     * @return the keys (Strings)
     */
    Enumeration keys();

    /**
     * @return the pairs ({@link StringKeyValuePair})
     */
    Enumeration keyValuePairs();

    boolean contains(String key);

    /**
     * @return the removed value, or null
     */
    String remove(String key);

    /**
     * Writes the pairs to the persistent storage.
     */
    void save() throws IOException;

    /**
     * Reads the pairs from the persistent storage.
     */
    void load() throws IOException;

    /**
     * Removes all the pairs.
     */
    void reset() throws IOException;
}
