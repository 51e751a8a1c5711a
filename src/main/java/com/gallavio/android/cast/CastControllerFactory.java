package com.gallavio.android.cast;

import android.content.Context;

import com.gallavio.android.cast.chromecast.ChromecastController;
import com.gallavio.client.controller.Cast;

/**
 * Gives the cast controller of the app: the Chromecast one.
 */
public class CastControllerFactory {

    private static final CastControllerFactory FACTORY = new CastControllerFactory();

    private CastControllerFactory() {
    }

    public static CastControllerFactory getFactory() {
        return FACTORY;
    }

    /**
     * Returns the cast controller, set up with the application context of the given one.
     */
    public Cast getCastByFactory(Context context) {
        ChromecastController controller = ChromecastController.getInstance();
        if (context != null) {
            controller.setContext(context.getApplicationContext());
        }
        return controller;
    }
}
