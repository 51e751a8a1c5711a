/*
 * Gets or imports the pic of the day from the server by sending a GET query to "media/picoftheday"
 * through a SapiHandler, with the action "get" or "import". Both paths take the first entry of the
 * response's data.media array as the result. getPicOfTheDay logs any exception and returns null
 * instead. importPicOfTheDay logs the exception and then rethrows it to the caller.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * Offers remote server access to the pic of the day feature
 */
public class PicOfTheDaySapiManager implements IPicOfTheDaySapiManager {

    private static final String TAG_LOG = PicOfTheDaySapiManager.class.getSimpleName();

    private final SapiHandler sapiHandler;

    /**
     * Each call builds a new SapiHandler from the controller's current configuration and that
     * configuration's credentials provider.
     */
    public static IPicOfTheDaySapiManager getNewInstance() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        SapiHandler sapiHandler = new SapiHandler(
                configuration,
                configuration.getCredentialsProvider());
        return new PicOfTheDaySapiManager(sapiHandler);
    }

    /**
     * Package-private, so a prepared SapiHandler can be passed in without going through the
     * controller.
     */
    PicOfTheDaySapiManager(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    /**
     * Every exception from the query or the parsing is caught here, so callers get null both for
     * server errors and for responses without media.
     */
    @Override
    public JSONObject getPicOfTheDay() {
        JSONObject picOfTheDayObject;
        try {
            JSONObject response = internalGetPicOfTheDay();
            picOfTheDayObject = getMediaObject(response);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error getting the pic of the day", e);
            picOfTheDayObject = null;
        }

        return picOfTheDayObject;
    }

    /**
     * Unlike getPicOfTheDay, failures reach the caller after being logged.
     */
    @Override
    public JSONObject importPicOfTheDay() throws IOException, JSONException {
        try {
            return internalImportPicOfTheDay();
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error importing the pic of the day", e);
            throw e;
        }
    }

    /**
     * Returns the whole raw response, or null when SapiResultError reports an error; the server
     * error is only logged.
     */
    private JSONObject internalGetPicOfTheDay() throws IOException, JSONException {
        JSONObject picOfTheDayObject = null;
        JSONObject response = sapiHandler.query(
                "media/picoftheday", "get", null, null, null, "GET"
        );

        if (SapiResultError.hasError(response)) {
            SapiResultError errorFromServer = SapiResultError.extractFromSapiResponse(response);
            Log.error(TAG_LOG, () -> {
                return "Error response in getPicOfTheDay SAPI: " + errorFromServer.toString();
            });
        } else {
            picOfTheDayObject = response;
        }

        return picOfTheDayObject;
    }

    /**
     * For {"data":{"media":[A,B]}} this returns A; a missing "data" or "media" key, or an empty
     * array, logs the response and returns null.
     */
    private JSONObject getMediaObject(JSONObject response) throws JSONException {
        if (response.has("data")) {
            JSONObject data = response.getJSONObject("data");
            if (data.has("media")) {
                JSONArray itemsArray = data.getJSONArray("media");
                if (itemsArray.length() > 0) {
                    return itemsArray.getJSONObject(0);
                }
            }
        }
        Log.error(TAG_LOG, () -> "Cannot get the pic of the day from server: " + response);
        return null;
    }

    /**
     * Returns null when the response carries an error, otherwise the first media entry, which may
     * also be null.
     */
    private JSONObject internalImportPicOfTheDay() throws IOException, JSONException {
        JSONObject metadataObject = null;
        JSONObject response = sapiHandler.query(
                "media/picoftheday", "import", null, null, null, "GET"
        );

        if (SapiResultError.hasError(response)) {
            Log.error(TAG_LOG, () -> "Error in import SAPI response");
            SapiResultError.extractFromSapiResponse(response);
        } else {
            metadataObject = getMediaObject(response);
        }

        return metadataObject;
    }
}
