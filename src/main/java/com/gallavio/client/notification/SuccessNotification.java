package com.gallavio.client.notification;

import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

/**
 * Bus message telling that an action the user started ended well (the main screen may then
 * invite the user to rate the app).
 */
public class SuccessNotification extends BusMessage {

    /**
     * Protected, so instances come from sendNew or from subclasses.
     */
    protected SuccessNotification() {
    }

    /**
     * Posts a new success notification on the bus.
     */
    public static void sendNew() {
        BusService.sendMessage(new SuccessNotification());
    }
}
