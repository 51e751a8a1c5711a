package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

/**
 * Internal message to notify the other components that the importation of items
 * from the local device has completed.
 */
public class ImportItemsCompletedMessage extends BusMessage {
    
}
