/*
 * Runs a logout request on its own thread. run base64-encodes a JSON body holding the stored
 * OAuth2 access and refresh tokens, posts it with fixed platform and key type parameters to
 * login/oauth logout through SapiHandler, and reports the outcome to the TaskListener.
 * initComponents must be called before start, since it sets both the listener and the handler that
 * run uses. A response carrying an error key, an IOException or a JSONException is reported as
 * failure; any other response, including null, counts as success.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Base64;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Vector;

public class OAuth2LogoutTask extends Thread {
    private static final String TAG_LOG = OAuth2LogoutTask.class.getSimpleName();

    private TaskListener listener;
    private Configuration configuration;
    private SapiHandler sapiHandler;

    /**
     * Only the configuration is captured; the listener and handler stay null until initComponents
     * or setSapiHandler runs.
     */
    public OAuth2LogoutTask(Controller controller) {
        this.configuration = controller.getConfiguration();
    }

    public void initComponents(TaskListener listener) {
        this.listener = listener;
        // The handler is built from the same configuration and its credentials provider.
        setSapiHandler(new SapiHandler(configuration, configuration.getCredentialsProvider()));
    }

    @Override
    public void run() {
        try {
            Vector<String> params = new Vector<>();
            params.add("platform=android");
            params.add("keytype=accesstoken");

            String key = createLogoutJsonObject();
            // getBytes uses the platform default charset, and the encoded bytes are turned back
            // into a String for the key parameter.
            byte[] base64StringBytes = Base64.encode(key.getBytes());
            params.add("key=" + new String(base64StringBytes));

            JSONObject response = sapiHandler.query("login/oauth", "logout", params, null, null, "POST");

            // Without a listener the result is dropped, and nothing is logged on this path either.
            if (getListener() != null) {
                if (response != null && response.has("error")) {
                    Log.info(TAG_LOG, "Logout failed: " + response.toString());
                    getListener().onTaskFailed();
                } else {
                    Log.info(TAG_LOG, "Logout successful");
                    getListener().onTaskCompleted(TaskListener.Result.SUCCESS);
                }

            }
        } catch (IOException | JSONException e) {
            Log.error(TAG_LOG, "Error login out the user", e);
            if (getListener() != null) {
                getListener().onTaskFailed();
            }
        }


    }

    public String createLogoutJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            // The body has the shape {data: {accesstoken, valid, platform, refreshtoken}}, where
            // valid and platform are fixed strings.
            jsonObject.put("accesstoken", configuration.getOAuth2AccessToken());
            jsonObject.put("valid", "true");
            jsonObject.put("platform", "android");
            jsonObject.put("refreshtoken", configuration.getOAuth2RefreshToken());
            data.put("data", jsonObject);
        } catch (JSONException e) {
            // If a put into the inner object fails, data never receives its data entry, and the
            // caller gets the empty wrapper with no error.
            Log.error(TAG_LOG, "Error composing json logout", e);
        }

        return data.toString();
    }

    /**
     * Replaces the handler built by initComponents; calling this before initComponents has no
     * lasting effect, since initComponents overwrites the handler.
     */
    public void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    public TaskListener getListener() {
        return listener;
    }
}
