package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.SSOIDListener;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

/**
 * Asks the server for a single sign-on id of the user (to open the external upgrade page logged
 * in) and hands it to the listener: result 0 and the id with its expiration time, or result 1 on
 * failure.
 */
public class GetSSOIDTask implements Runnable {

    private static final String TAG_LOG = GetSSOIDTask.class.getSimpleName();

    private final SSOIDListener listener;
    private final Configuration configuration;

    public GetSSOIDTask(SSOIDListener listener, Configuration configuration) {
        this.listener = listener;
        this.configuration = configuration;
    }

    @Override
    public void run() {
        String ssoid = null;
        try {
            JSONObject response = createSapiHandler().query("login", "get-ssoid", null, null, null, "GET");
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                ssoid = data.optString("ssoid", null);
                listener.setTimestamp(data.optLong("expirationtime", 0));
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot get the SSO id", e);
        }
        listener.setResult(ssoid != null ? 0 : 1);
        listener.getSSOID(ssoid);
    }

    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }
}
