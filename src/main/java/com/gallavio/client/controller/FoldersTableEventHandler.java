/*
 * Turns folder-table bus messages into a metadataChanged call on the one listener given by
 * setListener; any other message is dropped.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.FoldersBusMessage;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * Tells its listener when the folders table changes.
 */
public class FoldersTableEventHandler implements BusMessageHandler {

    private MetadataChangeListener listener;

    public void setListener(MetadataChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // The null check keeps messages that arrive before setListener, or after the listener is
        // set to null, from throwing; they are simply ignored.
        if (message instanceof FoldersBusMessage && listener != null) {
            listener.metadataChanged();
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
