/*
 * Base for notification bar controllers. It holds the Android context and the localization taken
 * from the global Controller, answers false so bus messages are not moved to a separate thread,
 * and leaves refresh to subclasses.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * The abstract controller for the notification bar
 */
public abstract class NotificationBarController implements BusMessageHandler {

    protected Context context;
    protected Localization localization;

    public NotificationBarController(Context context) {
        this.context = context;
        this.localization = Controller.getInstance().getLocalization();
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    public abstract void refresh();
}
