package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the server finds an uploaded item illicit.
 */
public class IllicitItemMessage extends BusMessage {

    private final String itemName;

    public IllicitItemMessage(String itemName) {
        this.itemName = itemName;
    }

    public String getItemName() {
        return itemName;
    }
}
