package com.gallavio.android.cast;

import android.app.Activity;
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
     * Returns the cast controller, set up with the given screen, where its messages go; a context
     * that is no screen (the application's) leaves the controller's as it is.
     */
    public Cast getCastByFactory(Context context) {
        ChromecastController controller = ChromecastController.getInstance();
        if (context instanceof Activity) {
            controller.setContext(context);
        }
        return controller;
    }
}
