/*
 * Listens on the bus for metadata change messages and calls the registered change listener when a
 * message concerns the same table and refreshable plugin this handler was built with.
 * Single-operation and multiple-operation messages are handled alike.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.storage.Table;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

public class MetadataTableEventHandler implements BusMessageHandler {

    private MetadataChangeListener listener;

    private Table table;

    private RefreshablePlugin refreshablePlugin;

    public MetadataTableEventHandler(Table table, RefreshablePlugin refreshablePlugin) {
        this.table = table;
        this.refreshablePlugin = refreshablePlugin;
    }

    public void setListener(MetadataChangeListener listener) {
        this.listener = listener;
    }

    public MetadataChangeListener getListener() {
        return listener;
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof MetadataBusMessage) {
            MetadataBusMessage metadataMessage = (MetadataBusMessage) message;

            // Matching uses reference identity, so a message about an equal but different Table or
            // plugin instance is ignored.
            if (metadataMessage.getRefreshablePlugin() == refreshablePlugin
                    && metadataMessage.getTable() == table) {
                // Without a listener set through setListener, a matching message is dropped.
                if (listener != null) {
                    listener.metadataChanged();
                }
            }
        } else if (message instanceof MetadataMultipleOperationsBusMessage) {
            MetadataMultipleOperationsBusMessage metadataMultipleOperationsBusMessage = (MetadataMultipleOperationsBusMessage) message;
            // Same match rule as above; a batch of operations produces a single listener call.
            if (metadataMultipleOperationsBusMessage.getRefreshablePlugin() == refreshablePlugin
                    && metadataMultipleOperationsBusMessage.getTable() == table) {
                if (listener != null) {
                    listener.metadataChanged();
                }
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
