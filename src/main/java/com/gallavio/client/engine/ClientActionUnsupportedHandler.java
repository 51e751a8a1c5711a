package com.gallavio.client.engine;

import com.gallavio.util.Log;

import java.net.URI;

/**
 * A client-action link this version does not know: it is only logged.
 */
public class ClientActionUnsupportedHandler implements ClientActionUrlManager.ClientActionHandler {

    private static final String TAG_LOG = ClientActionUnsupportedHandler.class.getSimpleName();

    @Override
    public void handleUri(URI commandUri) {
        Log.info(TAG_LOG, "Unsupported client action: " + commandUri);
    }
}
