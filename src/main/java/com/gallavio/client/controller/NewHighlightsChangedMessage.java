/*
 * A bus message with no fields; its type alone carries the signal.
 */
package com.gallavio.client.controller;

import com.gallavio.util.bus.BusMessage;

public class NewHighlightsChangedMessage extends BusMessage {

}
