/*
 * Builds the notification bar controller as a BarController wrapping a ConnectivityBarController,
 * both created with the same context.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.util.Log;

public class NotificationBarControllerFactory {
    private static final String TAG_LOG = NotificationBarControllerFactory.class.toString();

    /**
     * Utility classes should have a private constructor
     */
    private NotificationBarControllerFactory() {
    }

    public static NotificationBarController getNotificationBarController(Context context) {
        Log.trace(TAG_LOG, "getNotificationBarController");

        // A new composite is built on every call, and nothing is cached between calls.
        BarController controller = new BarController(context);
        controller.addBarController(new ConnectivityBarController(context));
        return controller;
    }
}
