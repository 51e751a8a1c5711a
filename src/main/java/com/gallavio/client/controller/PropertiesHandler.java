/*
 * Reads and writes named string properties on the server through SapiHandler queries to
 * profile/properties. The action is get or set, and the POST body has the form
 * {data:{properties:[...]}}. Each call builds a fresh SapiHandler from the controller's
 * configuration. getProperties and setProperties log their failures instead of throwing them. The
 * Completable from getPropertiesSetterCompletable passes failures to its subscriber instead. Both
 * setters share setPropertiesRemote.
 */
package com.gallavio.client.controller;

import android.support.annotation.NonNull;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import io.reactivex.Completable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class PropertiesHandler {

    private static final String TAG_LOG = PropertiesHandler.class.getSimpleName();

    private Controller controller;

    public PropertiesHandler(Controller controller) {
        this.controller = controller;
    }

    /**
     * Sends the given names as the request list, or no body at all when properties is null.
     * Returns a name-to-value map in which entries lacking a name or a value are skipped and a
     * repeated name keeps its last value. Returns null on an unsupported call, an I/O error or a
     * JSON error.
     */
    public HashMap<String, String> getProperties(Vector properties) throws Exception {

        HashMap<String, String> propertiesMap = new HashMap<String, String>();
        try {
            SapiHandler sapi = getSapiHandler();

            JSONObject request = null;

            if (properties != null) {
                request = new JSONObject();

                JSONObject data = new JSONObject();

                JSONArray propretiesRequest = new JSONArray();

                for (int i = 0; i < properties.size(); i++) {

                    propretiesRequest.put(properties.get(i));

                }

                data.put("properties", propretiesRequest);
                request.put("data", data);
            }

            JSONObject response = sapi.query("profile/properties",
                                             "get",
                                             null,
                                             null,
                                             request,
                                             "POST");

            JSONObject dataResponse = response.getJSONObject("data");

            JSONArray propertiesResponse = dataResponse.getJSONArray("properties");

            for (int i = 0; i < propertiesResponse.length(); i++) {

                JSONObject property = propertiesResponse.getJSONObject(i);

                String name = null;
                String value = null;
                if (property.has("name")) {
                    name = property.getString("name");
                }

                if (property.has("value")) {
                    value = property.getString("value");
                }

                if (name != null && value != null) {
                    propertiesMap.put(name, value);
                }
            }


            // The error check runs after parsing. The SapiException it throws is caught by the
            // last catch, which logs it, so the method returns the map built so far rather than
            // null.
            if (SapiResultError.hasError(response)) {
                checkForCommonSapiErrorCodesAndThrowSapiException(response);
            }
        }
        catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
            propertiesMap = null;
        }
        catch (IOException e) {
            Log.error(TAG_LOG, "I/O error", e);
            propertiesMap = null;
        }
        catch (JSONException e) {
            Log.error(TAG_LOG, "JSON error", e);
            propertiesMap = null;
        }
        catch (Exception ex) {
            Log.error(TAG_LOG, "Failed", ex);
        }
        return propertiesMap;
    }

    @NonNull
    protected SapiHandler getSapiHandler() {

        Configuration configuration = controller.getConfiguration();
        SapiHandler sapi = new SapiHandler(configuration, configuration.getCredentialsProvider());
        return sapi;
    }

    /**
     * Any exception from setPropertiesRemote is logged here and not rethrown.
     */
    public void setProperties(HashMap<String, String> properties) throws Exception {

        try {
            setPropertiesRemote(properties);
        }
        catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
        }
        catch (IOException e) {
            Log.error(TAG_LOG, "I/O error", e);
        }
        catch (JSONException e) {
            Log.error(TAG_LOG, "JSON error", e);
        }
        catch (Exception ex) {
            Log.error(TAG_LOG, "Failed", ex);
        }
    }

    /**
     * fromAction defers the write until subscription, and any exception from setPropertiesRemote
     * reaches the subscriber as an error. The map is captured by reference and emptied when the
     * action runs.
     */
    public Completable getPropertiesSetterCompletable(HashMap<String, String> properties) {

        return Completable.fromAction(() -> setPropertiesRemote(properties));
    }

    /**
     * Each entry becomes a {name, value} object in the request array. Entries are removed as they
     * are read, so the caller's map is already empty when the query runs. If the query then fails,
     * that map no longer holds the values to send again.
     */
    protected void setPropertiesRemote(HashMap<String, String> properties) throws JSONException, IOException, SapiException {
        SapiHandler sapi = getSapiHandler();

        JSONArray propretiesRequest = new JSONArray();

        Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator();

        // Entries are removed from the given map as they are added to the request
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();

            JSONObject property = new JSONObject();
            property.put("name", pairs.getKey());
            property.put("value", pairs.getValue());
            propretiesRequest.put(property);

            it.remove();
        }

        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();

        data.put("properties", propretiesRequest);
        request.put("data", data);

        JSONObject response = sapi.query("profile/properties",
                                         "set",
                                         null,
                                         null,
                                         request,
                                         "POST");

        if (SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }
    }

    /**
     * Ignores the content of the response. It always logs and throws SapiException.Unknown,
     * whatever error the response holds.
     */
    private void checkForCommonSapiErrorCodesAndThrowSapiException(JSONObject sapiResponse) throws SapiException {

        Log.error(TAG_LOG, "Error in sapi call");
        throw new SapiException.Unknown();
    }

}
