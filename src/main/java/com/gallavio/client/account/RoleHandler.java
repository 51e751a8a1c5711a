/*
 * Fetches the current user's roles from the SAPI profile/role service and turns each entry of the
 * response's roles array into a UserRole. An error response becomes a SapiException. That
 * exception carries the server's error code and message when they can be read, and otherwise a
 * fixed fallback code and message.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RoleHandler {
    private static final String TAG_LOG = RoleHandler.class.getSimpleName();
    private SapiHandler sapiHandler;

    public RoleHandler(Configuration configuration) {
        this.sapiHandler = createSapiHandler(configuration);
    }
    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    public List<UserRole> getRoles() throws SapiException, IOException, JSONException {

        JSONObject response = sapiHandler.query("profile/role", "get",
                null, null, null, "GET");

        List<UserRole> roles = new ArrayList<UserRole>();

        // The check method always throws, so the data is parsed only from responses without an
        // error.
        if (SapiResultError.hasError(response)) {
            checkErrorsAndThrowException(response);
        }

        JSONObject data = response.getJSONObject("data");
        if (data != null) {
            JSONArray rolesArray = data.getJSONArray("roles");
            for (int i = 0; i < rolesArray.length(); i++) {
                // Roles keep the order in which they appear in the server's array.
                roles.add(UserRole.from(rolesArray.getJSONObject(i)));
            }
        }
        return roles;
    }

    private void checkErrorsAndThrowException(JSONObject response) throws SapiException {
        String code = "PRO-1000";
        String message = "Unknown error in profile handling";
        // A fallback value remains for any field that fails to parse. For example, a response with
        // a code but no message keeps the server code and the default message.
        try {
            JSONObject error = response.getJSONObject("error");
            Log.error(TAG_LOG,"Error trying to get user role: " + error.toString());
            code = error.getString("code");
            message = error.getString("message");
        } catch (Exception e) {
            Log.error(TAG_LOG, "An error occurred getting the user role, but response was unparsable (" + response + ")");
        } finally {
            // Throwing from finally means the method always ends with this exception, and any
            // exception raised in the try or catch block is discarded.
            throw new SapiException(code, message);
        }
    }
}
