package com.gallavio.syncml.spds;

import com.gallavio.sync.SourceConfig;
import com.gallavio.syncml.protocol.DataStore;

/**
 * The configuration of a SyncML source (contacts, calendar), with the data store it exchanges.
 */
public class SyncMLSourceConfig extends SourceConfig {

    private final DataStore dataStore;

    public SyncMLSourceConfig(String name, String type, String remoteUri, DataStore dataStore) {
        super(name, type, remoteUri);
        this.dataStore = dataStore;
    }

    public DataStore getDataStore() {
        return dataStore;
    }
}
