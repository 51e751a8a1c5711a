package com.gallavio.client.source;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.storage.Table;
import com.gallavio.util.bus.BusMessage;

import java.util.List;

/**
 * Bus notification for a batch of changes to the metadata table of a refreshable plugin: one
 * MetadataBusMessage per operation, in the order they were performed.
 */
public class MetadataMultipleOperationsBusMessage extends BusMessage {

    private final Table table;
    private final RefreshablePlugin refreshablePlugin;
    private final List<MetadataBusMessage> metadataBusMessages;

    public MetadataMultipleOperationsBusMessage(Table table, RefreshablePlugin refreshablePlugin,
            List<MetadataBusMessage> metadataBusMessages) {
        this.table = table;
        this.refreshablePlugin = refreshablePlugin;
        this.metadataBusMessages = metadataBusMessages;
    }

    public Table getTable() {
        return table;
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    /** The messages of the single operations. */
    public List<MetadataBusMessage> getMetadataBusMessages() {
        return metadataBusMessages;
    }
}
