package com.gallavio.storage;

/**
 * A key and its value, as listed by {@link StringKeyValueStore#keyValuePairs()}.
 */
public class StringKeyValuePair {

    private final String key;
    private final String value;

    public StringKeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
