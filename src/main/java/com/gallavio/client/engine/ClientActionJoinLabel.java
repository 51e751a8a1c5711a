/*
 * Handles a join-label command URI by reading the token, source name and source types query
 * parameters, packing those present into a JSON object, and storing its string form in the
 * JOIN_LABEL global controller property. If composing the JSON fails, the error is logged and the
 * property is not updated.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.net.URI;
import java.util.Map;
import java.util.Vector;

public class ClientActionJoinLabel implements ClientActionUrlManager.ClientActionHandler {
    /**
     * Each of these names serves both as the query parameter name and as the JSON key, so renaming
     * one changes both.
     */
    public final static String PARAMETER_JOIN_LABEL_TOKEN   = "joinLabelToken";
    public final static String PARAMETER_JOIN_LABEL_NAME    = "sourceName";
    public final static String PARAMETER_JOIN_LABEL_SOURCE_TYPES    = "sourceTypes";

    private final static String TAG_LOG = ClientActionJoinLabel.class.getSimpleName();

    @Override
    public void handleUri(URI commandUri) {
        Map<String, Vector<String>> params = StringUtil.getUrlQueryParameters(commandUri.toString());
        // A parameter missing from the query is passed on as null and left out of the JSON.
        String token = firstValue(params, PARAMETER_JOIN_LABEL_TOKEN);
        String labelName = firstValue(params, PARAMETER_JOIN_LABEL_NAME);
        String sourceTypes = firstValue(params, PARAMETER_JOIN_LABEL_SOURCE_TYPES);

        try {
            JSONObject joinLabelParams = composeJson(token, labelName, sourceTypes);
            // The property is written even when all three parameters were missing, in which case
            // it holds an empty JSON object.
            Controller.getGlobalProperties().put(Controller.GlobalProperty.JOIN_LABEL, joinLabelParams.toString());
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Error while composing join album json", e);
        }
    }

    private static String firstValue(Map<String, Vector<String>> params, String key) {
        Vector<String> values = params.get(key);
        return values != null ? values.get(0) : null;
    }

    private JSONObject composeJson(String token, String labelName, String sourceTypes) throws JSONException {
        JSONObject result = new JSONObject();

        // For example "?joinLabelToken=t&sourceName=Trip" produces an object with only the keys
        // joinLabelToken and sourceName.
        if(token != null){
            result.put(PARAMETER_JOIN_LABEL_TOKEN, token);
        }
        if(labelName != null){
            result.put(PARAMETER_JOIN_LABEL_NAME, labelName);
        }
        if(sourceTypes != null){
            result.put(PARAMETER_JOIN_LABEL_SOURCE_TYPES, sourceTypes);
        }

        return result;
    }
}
