/*
 * Opens the app screen named by the "screen" query parameter of a client-action link. It reads the
 * parameter, maps the name to a screen id and extras through ClientActionScreenConverter, and asks
 * the display manager to show it. A missing parameter or an unknown name is logged and nothing
 * opens.
 */
package com.gallavio.client.engine;

import android.os.Bundle;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;
import com.gallavio.util.Pair;
import com.gallavio.util.StringUtil;

import java.net.URI;
import java.util.Map;
import java.util.Vector;

/**
 * A link to a screen of the app (e.g. ".../client-action/screen/?screen=documents"): opens it.
 */
public class ClientActionGoToSecificScreen implements ClientActionUrlManager.ClientActionHandler {

    private static final String TAG_LOG = ClientActionGoToSecificScreen.class.getSimpleName();

    /** The query parameter of the link naming the screen. */
    public static final String PARAMETER_SCREEN = "screen";

    @Override
    public void handleUri(URI commandUri) {
        Map<String, Vector<String>> params = StringUtil.getUrlQueryParameters(commandUri.toString());
        Vector<String> values = params != null ? params.get(PARAMETER_SCREEN) : null;
        // Only the first value counts, so "?screen=documents&screen=photos" opens documents. No
        // parameter map, no values or an empty list all count as a missing screen.
        String screenName = values != null && !values.isEmpty() ? values.get(0) : null;
        if (screenName == null) {
            Log.error(TAG_LOG, "No screen in client action " + commandUri);
            return;
        }
        Pair<Controller.ScreenID, Bundle> screen = ClientActionScreenConverter.getScreenIdFromAction(screenName);
        // A null screen id marks a name with no known screen. Otherwise the Bundle on the right
        // goes along as the screen's extras.
        if (screen.getLeft() == null) {
            Log.error(TAG_LOG, "Unknown screen in client action: " + screenName);
            return;
        }
        Controller.getInstance().getDisplayManager().showScreen(screen.getLeft(), screen.getRight());
    }
}
