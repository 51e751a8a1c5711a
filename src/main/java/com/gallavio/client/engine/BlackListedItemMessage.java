package com.gallavio.client.engine;

import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the server keeps refusing an item, so that it is no longer uploaded.
 */
public class BlackListedItemMessage extends BusMessage {

    private final Tuple item;
    private final SyncSource syncSource;

    public BlackListedItemMessage(Tuple item, SyncSource syncSource) {
        this.item = item;
        this.syncSource = syncSource;
    }

    public Tuple getItem() {
        return item;
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }
}
