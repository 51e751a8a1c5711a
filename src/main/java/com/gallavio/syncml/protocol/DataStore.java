package com.gallavio.syncml.protocol;

/**
 * A local data store as described to a SyncML server: its source name, the mime type and the
 * version of that type the store exchanges.
 */
public class DataStore {

    private final String sourceRef;
    private final String type;
    private final String version;

    public DataStore(String sourceRef, String type, String version) {
        this.sourceRef = sourceRef;
        this.type = type;
        this.version = version;
    }

    public String getSourceRef() {
        return sourceRef;
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }
}
