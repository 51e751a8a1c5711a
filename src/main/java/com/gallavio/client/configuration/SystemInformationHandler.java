/*
 * Asks the server for its system information with a SAPI GET on the system/information resource,
 * logs the response at info level and returns the JSON unparsed.
 */
package com.gallavio.client.configuration;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.ServerUrlProvider;
import com.gallavio.util.Log;

import java.io.IOException;

public class SystemInformationHandler {

    private static final String TAG_LOG = SystemInformationHandler.class.getSimpleName();

    private SapiHandler sapiHandler;

    public SystemInformationHandler(ServerUrlProvider serverUrlProvider) {
        // One SapiHandler is built here, with a null second argument, and reused for every
        // request.
        this.sapiHandler = new SapiHandler(serverUrlProvider, null);
    }

    public JSONObject getSystemInformationFromServer() throws IOException, JSONException {
        JSONObject response = sapiHandler.query("system/information", "get", null, null, null, "GET");
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Response is: " + response);
        }
        return response;
    }
}
