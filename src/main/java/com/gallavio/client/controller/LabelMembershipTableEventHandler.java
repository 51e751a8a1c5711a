/*
 * Turns album membership table bus messages into a metadataChanged call on the one listener given
 * by setListener; messages of any other type are ignored.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * Tells its listener when the album membership table changes.
 */
public class LabelMembershipTableEventHandler implements BusMessageHandler {

    private MetadataChangeListener listener;

    public void setListener(MetadataChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // The null check makes a message that arrives before setListener, or after the listener is
        // cleared, do nothing instead of throwing.
        if (message instanceof LabelMembershipBusMessage && listener != null) {
            listener.metadataChanged();
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
