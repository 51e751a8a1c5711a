package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the server finds an uploaded item infected by a virus.
 */
public class InfectedItemMessage extends BusMessage {

    private final String itemName;
    private final SyncSource syncSource;

    public InfectedItemMessage(String itemName, SyncSource syncSource) {
        this.itemName = itemName;
        this.syncSource = syncSource;
    }

    public String getItemName() {
        return itemName;
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }
}
