/*
 * Builds media set creation requests in the same data.set JSON shape as the newer manager, but
 * every request it builds carries a description. For item sets without a title, it composes one
 * from a localized, count-dependent string and the user's visible name. For labels it uses the
 * label's name. Requests go through the inherited callMediaSetSapi, and any exception becomes a
 * null response.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.entity.MediaSetLandingPageResponse;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.List;

/**
 * It's used to create the MediaSet link given a list of ITEM IDs or a LABEL.
 * This implementation is for LH server <= 19.0.0
 */
public class MediaSetSapiManager_v19 extends BaseMediaSetSapiManager {

    private static final String TAG_LOG = MediaSetSapiManager_v19.class.getSimpleName();

    /**
     * These three are read only when an item set has no title, to build the default description.
     */
    private final Localization localization;
    private final Configuration configuration;
    private final RefreshablePlugin refreshablePlugin;

    public MediaSetSapiManager_v19(SapiHandler sapiHandler, Localization localization,
                                   Configuration configuration, RefreshablePlugin refreshablePlugin) {
        super(sapiHandler);
        this.localization = localization;
        this.configuration = configuration;
        this.refreshablePlugin = refreshablePlugin;
    }

    @Override
    public MediaSetLandingPageResponse saveMediaSetForItems(List<String> itemsIds) {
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
            for (String id : itemsIds) {
                jsonIDs.put(id);
            }

            if (!StringUtil.isNullOrEmpty(title)) {
                set.put("description", title);
            } else {
                // Set a default description for the media set link
                if (refreshablePlugin == null) {
                    // A null plugin throws here, inside the try, so the caller gets a null
                    // response instead of an exception.
                    throw new IllegalArgumentException("refreshablePlugin cannot be null");
                }
                // The item count is passed with the plugin tag to the localized lookup, so the
                // text can depend on how many items are shared.
                String description = localization.getLanguageWithNumber("share_via_email_description", refreshablePlugin.getTag(), itemsIds.size());
                String username = ProfileHelper.getVisibleName(configuration);
                // Every ${USER} placeholder in the localized text is replaced with the profile's
                // visible name.
                description = StringUtil.replaceAll(description, "${USER}", username);
                set.put("description", description);
            }

            set.put("items", jsonIDs);
            data.put("set", set);
            landingPageRequest.put("data", data);

            // Reached only when every piece of the request was built without error.
            response = callMediaSetSapi(landingPageRequest);

        } catch (Exception ex) {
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

            // Label sets always carry the label's name as the description, beside the numeric
            // label id.
            set.put("description", label.getName());
            set.put("labelid", Long.valueOf(label.getGuid()));

            data.put("set", set);
            landingPageRequest.put("data", data);

            response = callMediaSetSapi(landingPageRequest);

        } catch (Exception ex) {
            // Any failure, including a null label, ends in null.
            Log.error(TAG_LOG, () -> "Error creating the JSON request", ex);
            response = null;
        }

        return response;
    }
}
