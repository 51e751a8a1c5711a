package com.gallavio.client.controller;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the picture of the day changed and the screens showing it must be updated.
 */
public class PicOfTheDayUpdateUIMessage extends BusMessage {
}
