/*
 * Builds the JSON body for creating a media set link, either from item IDs or from a label, and
 * hands it to the inherited callMediaSetSapi. Both paths nest the payload as data.set. Any
 * failure, while building the request or during the call, becomes a null response.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.entity.MediaSetLandingPageResponse;
import com.gallavio.client.source.Label;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.List;

/**
 * It's used to create the MediaSet link given a list of ITEM IDs or a LABEL.
 * This implementation is for LH server >= 19.5.0
 */
public class MediaSetSapiManager extends BaseMediaSetSapiManager {

    private static final String TAG_LOG = MediaSetSapiManager.class.getSimpleName();

    public MediaSetSapiManager(SapiHandler sapiHandler) {
        super(sapiHandler);
    }

    @Override
    public MediaSetLandingPageResponse saveMediaSetForItems(List<String> itemsIds) {
        // Delegates with no title, so the set is sent without a description.
        return saveMediaSetForItems(itemsIds, null);
    }

    @Override
    public MediaSetLandingPageResponse saveMediaSetForItems(List<String> itemsIds, String title) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "saveMediaSetForItems");
        }

        MediaSetLandingPageResponse response;
        try {
            JSONObject landingPageRequest = new JSONObject();
            JSONObject data = new JSONObject();
            JSONObject set = new JSONObject();

            JSONArray jsonIDs = new JSONArray();
            // A null list throws inside the try and ends as a null response; an empty list sends
            // an empty items array.
            for (String id : itemsIds) {
                jsonIDs.put(id);
            }

            // The description is added only for a non-empty title; unlike the v19 manager, no
            // default text is composed here.
            if (!StringUtil.isNullOrEmpty(title)) {
                set.put("description", title);
            }

            set.put("items", jsonIDs);
            data.put("set", set);
            landingPageRequest.put("data", data);

            response = callMediaSetSapi(landingPageRequest);

        } catch (Exception ex) {
            // Catches everything, including failures from callMediaSetSapi, so callers must handle
            // null rather than an exception.
            Log.error(TAG_LOG, () -> "Error creating the JSON request", ex);
            response = null;
        }

        return response;
    }

    @Override
    public MediaSetLandingPageResponse saveMediaSetForLabel(Label label) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "saveMediaSetForLabel");
        }

        MediaSetLandingPageResponse response;
        try {
            JSONObject landingPageRequest = new JSONObject();
            JSONObject data = new JSONObject();
            JSONObject set = new JSONObject();

            // Only the label id goes in the set, with no description; if converting the guid
            // throws, the catch below yields null.
            set.put("labelid", Long.valueOf(label.getGuid()));

            data.put("set", set);
            landingPageRequest.put("data", data);

            response = callMediaSetSapi(landingPageRequest);

        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Error creating the JSON request", ex);
            response = null;
        }

        return response;
    }
}
