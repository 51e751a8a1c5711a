/*
 * Sends a save-metadata request for one remote item and reports the outcome to an optional
 * listener. Callers create the task with forItem and chain withField calls to collect values, then
 * run turns the map into JSON and posts it through a lazily created SapiHandler. The response is
 * routed to onSuccess, onError or onException, and each of these forwards to the listener if one
 * was set.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class SaveMetadataTask extends BasicTask {

    private static final String TAG_LOG = SaveMetadataTask.class.getSimpleName();

    protected SapiHandler sapiHandler;
    private String itemGuid;
    private String itemMediaType;
    /**
     * Keyed by Field, so setting the same field twice keeps only the last value; boolean values
     * are stored boxed, so the JSON carries a boolean rather than a string.
     */
    private Map<Field, Object> fields = new HashMap<>();
    private ResultListener onResultListener;

    public enum Field {
        FAVORITE("favorite"),
        NAME("name");

        private final String jsonField;

        Field(String jsonField) {
            this.jsonField = jsonField;
        }
    }

    /**
     * Returns the live map, so changes made through it alter both the request body and getId.
     */
    public Map<Field, Object> getFields() {
        return fields;
    }

    /**
     * Every callback is an empty default, so a subclass overrides only the outcomes it needs.
     */
    public static class ResultListener {
        public void onSuccess() {}
        public void onError(SapiResultError sapiResultError) {}
        public void onException(Exception e) {}
    }

    public SaveMetadataTask(String itemGuid, String mediaType) {
        setItemGuid(itemGuid);
        setItemMediaType(mediaType);
    }

    public static SaveMetadataTask forItem(final String itemGuid, final String mediaType) {
        return new SaveMetadataTask(itemGuid, mediaType);
    }

    public String getItemGuid() {
        return itemGuid;
    }

    public void setItemGuid(String itemGuid) {
        this.itemGuid = itemGuid;
    }

    public void setItemMediaType(String itemMediaType) {
        this.itemMediaType = itemMediaType;
    }

    public String getItemMediaType() {
        return itemMediaType;
    }

    public SaveMetadataTask withField(Field field, boolean value) {
        fields.put(field, value);
        return this;
    }

    public SaveMetadataTask withField(Field field, String value) {
        fields.put(field, value);
        return this;
    }

    @Override
    public void run() {
        saveMetadata();
    }

    private void saveMetadata() {
        JSONObject metadata = prepareMetadata();

        // Left empty, so the query carries no parameters besides the JSON body.
        Vector params = new Vector();

        // The posted body ends up as {"data": {"id": guid, <field>: value, ...}}, with
        // prepareMetadata supplying the inner object.
        JSONObject addRequest = new JSONObject();
        try {
            addRequest.put("data", metadata);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "saving metadata for item " + getItemGuid() + " fields " + fields.toString());
            }
            // The path is built from the media type, e.g. "upload/picture" for media type
            // "picture", and addRequest is sent as a POST.
            JSONObject response = getSapiHandler()
                    .query("upload/" + getItemMediaType(), "save-metadata", params, null, addRequest, "POST");
            // A response that parsed but carries an error goes to onError; only IOException and
            // JSONException reach onException.
            if (SapiResultError.hasError(response)) {
                onError(SapiResultError.extractFromSapiResponse(response));
            } else {
                onSuccess();
            }
        } catch (IOException e) {
            onException(e);
        } catch (JSONException e) {
            onException(e);
            Log.error(TAG_LOG, "error saving metadata", e);
        }

    }

    /**
     * Exceptions are logged here even when no listener is set, while error responses and successes
     * without a listener pass silently.
     */
    private void onException(final Exception e) {
        Log.error(TAG_LOG, "exception during save metadata", e);
        if (onResultListener != null) {
            onResultListener.onException(e);
        }
    }

    private void onError(final SapiResultError sapiResultError) {
        if (onResultListener != null) {
            onResultListener.onError(sapiResultError);
        }
    }

    private void onSuccess() {
        if (onResultListener != null) {
            onResultListener.onSuccess();
        }
    }

    private JSONObject prepareMetadata() {
        JSONObject content = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            data.put("id", getItemGuid());
            // Each field is written under its JSON name after the id, e.g. FAVORITE set to true
            // becomes "favorite": true.
            for (Field f : fields.keySet()) {
                data.put(f.jsonField, fields.get(f));
            }
            content.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * A handler already assigned to the protected field is used as is; otherwise one is built once
     * from the Controller singleton's configuration and credentials provider and then reused.
     */
    protected SapiHandler getSapiHandler() {
        if (sapiHandler == null) {
            sapiHandler = new SapiHandler(Controller.getInstance().getConfiguration(), Controller.getInstance().getConfiguration().getCredentialsProvider());
        }
        return sapiHandler;
    }

    @Override
    public String getId() {
        StringBuffer b = new StringBuffer(SaveMetadataTask.class.getSimpleName());
        b.append("-").append(getItemMediaType()).append("-").append(getItemGuid()).append("-");
        for (Field f : fields.keySet()) {
            b.append(f.jsonField).append(":").append(fields.get(f)).append("&");
        }
        // Drops the last character, which is the trailing "&" when fields are set or the "-" after
        // the guid when none are. For example, media type "picture", guid "g1" and FAVORITE true
        // give "SaveMetadataTask-picture-g1-favorite:true", and no fields give
        // "SaveMetadataTask-picture-g1".
        return b.toString().substring(0, b.length()-1);
    }

    public void setOnResultListener(ResultListener onResultListener) {
        this.onResultListener  = onResultListener;
    }

    /**
     * Replaces the map instead of copying it, so later withField calls write into the caller's
     * map.
     */
    public SaveMetadataTask withFields(final Map<Field, Object> fields) {
        this.fields  = fields;
        return this;
    }
}
