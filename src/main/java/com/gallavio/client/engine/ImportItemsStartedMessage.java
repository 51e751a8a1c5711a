package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

/**
 * Internal message to notify the other components that the importation of items
 * from the local device has just started.
 */
public class ImportItemsStartedMessage extends BusMessage {

}
