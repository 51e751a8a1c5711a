/*
 * Fetches label and item data from the SAPI service and sends label changes through it. Label
 * reads go through getLabelJSON, which posts a label get request. getLabelsBasicInfo then splits
 * the label's item ids into pages of at most 500 and fetches each page through the private
 * getItemsMetadata. That method sends the sync handler either a shared_labelid parameter or a
 * fixed origin list. joinLabel and setLabelCollaboration turn error responses into SapiException.
 * The two handlers are the only state and are set once at construction.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.entity.LabelBasicInfo;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.MediaRemoteItemsRetriever;
import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.TupleFiller;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncItem;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.inject.Inject;

/**
 * Manager for Sapi operations on labels
 */

public class LabelSapiManager implements ILabelSapiManager {
    private final static String TAG_LOG = LabelSapiManager.class.getSimpleName();

    /**
     * Upper bound on ids sent in one metadata request; getLabelsBasicInfo pages a label's items by
     * this size.
     */
    private final static int GET_MEDIA_MAX_ITEMS_PER_REQUEST = 500;

    private final SapiHandler sapiHandler;
    private final SapiSyncHandler sapiSyncHandler;

    /**
     * Builds a manager outside dependency injection, reading the configuration for both handlers
     * from the Controller singleton; the SapiHandler also takes its credentials provider from that
     * configuration.
     */
    public static LabelSapiManager createNew() {
        Configuration config = Controller.getInstance().getConfiguration();
        SapiHandler sapiHandler = new SapiHandler(config, config.getCredentialsProvider());
        SapiSyncHandler sapiSyncHandler = new SapiSyncHandler(Controller.getInstance().getConfiguration());
        return new LabelSapiManager(sapiHandler, sapiSyncHandler);
    }


    @Inject
    public LabelSapiManager(
            SapiHandler sapiHandler,
            SapiSyncHandler sapiSyncHandler) {
        this.sapiHandler = sapiHandler;
        this.sapiSyncHandler = sapiSyncHandler;
    }

    /**
     * Fetches full metadata for the given GUIDs through a shared label and turns each returned
     * item into a new metadata-table row. Returns an empty list, never null, when nothing comes
     * back, and skips with an error log any item lacking a mediatype.
     */
    @Override
    public List<Tuple> getFullMetadataItemsByLabel(List<String> itemsGuid, String sharedLabelId, SourcePlugin sourcePlugin)
            throws SapiException, JSONException {
        List<Tuple> tuples;
        Log.debug(TAG_LOG, () -> "Going to retrieve metadata for " + itemsGuid.size() + " items" +
                " with shared_labelid " + sharedLabelId);
        // The shared_labelid goes to the retriever as an extra parameter sent along with the item
        // request.
        Map<String, String> params = new HashMap<>();
        params.put("shared_labelid", sharedLabelId);
                    
        JSONArray itemsId = new JSONArray();
        for (String guid : itemsGuid) {
            itemsId.put(guid);
        }

        SapiRemoteItemsRetriever remoteItemsRetriever = createSapiRemoteItemsRetrieverForExternalItems(sourcePlugin);
        remoteItemsRetriever.setAdditionalParams(params);
        SapiRemoteItemsRetriever.RemoteItemsInfo remoteItemsInfo = remoteItemsRetriever.getItems(itemsId);
        // A missing response, data set or item array, or an empty item array, all yield the same
        // empty list.
        if (remoteItemsInfo == null || remoteItemsInfo.dataSet == null ||
                remoteItemsInfo.dataSet.items == null || remoteItemsInfo.dataSet.items.length() == 0) {
            Log.debug(TAG_LOG, () -> "Metadata not found for label " + sharedLabelId);
                tuples = new ArrayList<>();
        } else {
            JSONArray response = remoteItemsInfo.dataSet.items;
            tuples = new ArrayList<>();
                for (int i = 0; i < response.length(); i++) {
                    JSONObject jsonObject = response.getJSONObject(i);
                    String mediaType = jsonObject.optString("mediatype");
                    if (StringUtil.isNullOrEmpty(mediaType)) {
                        Log.error(TAG_LOG, () -> "MediaType is null for item with GUID " + jsonObject.optString("id") +
                                ": cannot fill the metadata tuple");
                    } else {
                        Tuple tuple = sourcePlugin.getMetadataTable().createNewRow();
                        // The filler is chosen per item by its own mediatype, so one response can
                        // mix media types.
                        TupleFiller tupleFiller = MediaTypePluginManager.createTupleFiller(mediaType, null, Controller.getInstance().getMediaUtils());
                        // The item JSON is wrapped as a new sync item so the filler can read its
                        // fields; its id serves as the key.
                        MediaSyncItem mediaSyncItem = new MediaSyncItem(jsonObject.getString("id"),
                                                                    mediaType,
                                                                    SyncItem.STATE_NEW,
                                                                    null,
                                                                    jsonObject,
                                                                    null);
                        // The same id is also set as the GUID, separately from the key passed to
                        // the constructor.
                        mediaSyncItem.setGuid(jsonObject.getString("id"));
                        tupleFiller.populateTupleWithMetadata(tuple, null, mediaSyncItem);
                        tuples.add(tuple);
                    }
            }
        }

               
        return tuples;       
    }

    /**
     * Builds a retriever limited to the plugin's SAPI media types, with empty string collections
     * and null for the fourth argument; external services and the import monitor come from the
     * Controller.
     */
    private SapiRemoteItemsRetriever createSapiRemoteItemsRetrieverForExternalItems(SourcePlugin sourcePlugin) {
        return new MediaRemoteItemsRetriever(
            sapiSyncHandler,
            sourcePlugin.getSapiMediaTypes(),
                new Vector<String>(),
                new ArrayList<String>(),
                null,
                Controller.getInstance().getExternalServices(),
                Controller.getInstance().getServicesImportMonitor());
    }

    /**
     * Returns null for a null or empty GUID. Otherwise it reads the label, collects its types, and
     * fetches thumbnails, creation and modification dates for all its items page by page. Any
     * failure is logged and rethrown unchanged.
     */
    @Override
    public LabelBasicInfo getLabelsBasicInfo(String labelGuid, boolean isSharedLabel) throws Exception {
        if (StringUtil.isNullOrEmpty(labelGuid)) {
            return null;
        }

        try {
            JSONArray fields = new JSONArray();
            fields.put("thumbnails");
            fields.put("creationdate");
            fields.put("modificationdate");

            JSONObject labelJSONObj = getLabelJSON(labelGuid, isSharedLabel);
            // A response without data or without a labels key gives null here, reported as a
            // generic exception.
            if (labelJSONObj == null) {
                throw new Exception("Cannot handle SAPI response");
            }
            ArrayList<String> types = new ArrayList<>();
            JSONArray typesJSON = labelJSONObj.optJSONArray("types");
            if (typesJSON != null) {
                for (int i = 0; i < typesJSON.length(); i++) {
                    types.add(typesJSON.getString(i));
                }
            }

            JSONArray itemsIds = labelJSONObj.optJSONArray("items");

            // A label with no items array counts as zero items.
            int lenItems = itemsIds != null ? itemsIds.length() : 0;
            // Example: 1200 items give ceil(1200 / 500.0) = 3 pages; 500 or fewer, zero included,
            // stay at one page.
            int numPages = 1;
            if (lenItems > GET_MEDIA_MAX_ITEMS_PER_REQUEST) {
                numPages = (int) Math.ceil(lenItems / (double) GET_MEDIA_MAX_ITEMS_PER_REQUEST);
            }

            Vector<MetadataBasicInfo> labelItems = new Vector<MetadataBasicInfo>();

            int startIndex;
            // For 1200 items the pages start at 0, 500 and 1000 with counts 500, 500 and 200; with
            // zero items one page still runs, with count 0.
            for  (int i = 0; i < numPages; i++) {
                startIndex = i * GET_MEDIA_MAX_ITEMS_PER_REQUEST;
                int count = lenItems - i * GET_MEDIA_MAX_ITEMS_PER_REQUEST;
                count = Math.min(count, GET_MEDIA_MAX_ITEMS_PER_REQUEST);
                internalGetLabelBasicInfo(startIndex, count, isSharedLabel, itemsIds, fields, labelGuid, labelItems);
            }

            return new LabelBasicInfo(labelGuid, labelItems, types);
        } catch (Exception ex) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Error in getLabelsBasicInfo", ex);
            }
            throw ex;
        }
    }

    /**
     * Converts one page of string ids to longs, fetches their metadata, and appends each parsed
     * item to the caller's vector. An id that is not a number throws NumberFormatException, which
     * getLabelsBasicInfo logs and rethrows.
     */
    private void internalGetLabelBasicInfo(
            int startIndex,
            int count,
            boolean isSharedLabel,
            JSONArray itemsIds,
            JSONArray fields,
            String labelGuid,
            Vector<MetadataBasicInfo> metadataBasicInfos) throws Exception {
        Vector<Long> ids = new Vector<>();
        for (int i = 0; i < count; i++) {
            ids.add(Long.valueOf(itemsIds.getString(i + startIndex)));
        }
        JSONArray limitArrayIds = new JSONArray(ids);
        JSONArray itemsMetadata;
        // Shared labels send their GUID as shared_labelid; own labels send no label id, so the
        // fixed origin list is used instead.
        if (isSharedLabel) {
            itemsMetadata = getItemsMetadata(limitArrayIds, fields, labelGuid);
        } else {
            itemsMetadata = getItemsMetadata(limitArrayIds, fields, null);
        }
        MetadataBasicInfoParser metadataBasicInfoParser = new MetadataBasicInfoParser();
        // A parser result that completes empty adds nothing, so the vector can end up shorter than
        // the id list.
        for (int i = 0; i < itemsMetadata.length(); i++) {
            Maybe<MetadataBasicInfo> m = metadataBasicInfoParser.parseMetadataBasicInfo(itemsMetadata.getJSONObject(i));
            m.subscribe(c -> metadataBasicInfos.add(c));
        }
    }

    /**
     * Fetches one item with no shared label id, so the fixed origin list is sent.
     */
    @Override
    public JSONObject getItemMetadata(Long id, JSONArray fields) {
        return getItemMetadata(id, fields , null);
    }

    /**
     * Wraps the id in a one-element array and returns the first result object; an empty result
     * gives null, and any exception is logged and also gives null.
     */
    @Override
    public JSONObject getItemMetadata(Long id, JSONArray fields, String sharedLabelId) {
        JSONObject object;
        try {
            object = getItemsMetadata(new JSONArray().put(id), fields, sharedLabelId).optJSONObject(0);
        } catch (Exception ex) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, () -> "Error in getItemMetadata", ex);
            }
            object = null;
        }
        return object;
    }

    /**
     * Copies the ids into a JSON array and delegates to the private getItemsMetadata; errors are
     * logged and become a null return instead of an exception.
     */
    @Override
    public JSONArray getItemsMetadata(List<Long> ids, JSONArray fields, String sharedLabelId) {
        JSONArray itemsMetadata;
        try {
            JSONArray array = new JSONArray();
            for (Long id: ids) {
                array.put(id);
            }

            itemsMetadata = getItemsMetadata(array, fields, sharedLabelId);
        } catch (Exception ex) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, () -> "Error in getItemMetadata", ex);
            }
            itemsMetadata = null;
        }
        return itemsMetadata;
    }

    /**
     * Posts the join token, then reads the joined label with the shared origin. A response without
     * data is thrown as SapiException when it carries an error, otherwise as a generic exception.
     */
    @Override
    public JSONObject joinLabel(String token) throws Exception {
        // Rejects a null or empty token before any request is made.
        if (StringUtil.isNullOrEmpty(token)) {
            throw new IllegalArgumentException("Token cannot be null or empty");
        }

        try {
            Vector<String> params = new Vector<String>();

            // The token is passed as a name=value string in the params vector, not in a JSON body.
            params.add(String.format("%s=%s", "token", token));

            JSONObject response = sapiHandler.query(
                    "label",
                    "join",
                    params,
                    null,
                    null,
                    "POST");

            if (response != null && response.has("data")) {
                int labelId = response.getJSONObject("data").getInt("labelid");
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, () -> "Label id from join SAPI is: " + labelId);
                }
                // The numeric label id is turned back into a string because getLabelJSON takes the
                // GUID as text.
                return getLabelJSON(String.valueOf(labelId), true);
            } else if (SapiResultError.hasError(response)) {
                SapiResultError sapiResultError = SapiResultError.extractFromSapiResponse(response);
                throw sapiResultError.toSapiException();
            } else {
                throw new Exception("Cannot handle SAPI response");
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Posts the label id and item GUIDs as data.labelid and data.items and returns the raw
     * response without inspecting it.
     */
    @Override
    public JSONObject removeItemsFromLabel(String labelGuid, List<String> itemsGuids) throws Exception {

        JSONObject request = new JSONObject();
        JSONObject dataObj = new JSONObject();
        dataObj.put("labelid", labelGuid);
        JSONArray items = new JSONArray();
        for (String guid : itemsGuids) {
            items.put(guid);
        }
        dataObj.put("items", items);
        request.put("data", dataObj);

        JSONObject resp = sapiHandler.query("label", "remove-item", null, null, request, "POST");

        return resp;
    }

    /**
     * Posts data.collaborative as the string true or false. A response without data ends in a
     * SapiException when it carries an error, otherwise in a generic exception.
     */
    @Override
    public void setLabelCollaboration(String labelGuid, boolean enable) throws Exception {
        JSONObject request = new JSONObject();
        JSONObject dataObj = new JSONObject();
        dataObj.put("labelid", labelGuid);
        dataObj.put("collaborative", enable ? "true" : "false");
        request.put("data", dataObj);

        JSONObject response = sapiHandler.query(
                "label",
                "save",
                null,
                null,
                request,
                "POST");

        if (response != null && response.has("data")) {
            Log.trace(TAG_LOG, () -> String.format("OK SAPI save label collaboration: labelGuid %s, " +
                    "collaboration is now %s", labelGuid, String.valueOf(enable)));
        } else {
            Log.trace(TAG_LOG, () -> String.format("Error sapi save label collaboration. LabelGuid %s", labelGuid));
            if (SapiResultError.hasError(response)) {
                SapiResultError sapiResultError = SapiResultError.extractFromSapiResponse(response);
                throw sapiResultError.toSapiException();
            } else {
                throw new Exception("Cannot handle SAPI response");
            }
        }
    }

    /**
     * @param itemsIds the list of items guid
     * @param sharedLabelId optional param if you want to specify the shared_labelid field
     * @throws Exception
     */
    private JSONArray getItemsMetadata(JSONArray itemsIds, JSONArray fields, String sharedLabelId) throws Exception {
        // Only one of params or origin is set: a shared label id goes as shared_labelid with a
        // null origin, otherwise the comma-joined origin list is sent with null params. Returns
        // null when the sync handler returns no set.
        Map<String, String> params = null;
        String origin = null;
        if (sharedLabelId != null) {
            params = new HashMap<String, String>();
            params.put("shared_labelid", sharedLabelId);
        } else {
            origin = getSupportedSharedLabelOrigin();
        }

        SapiSyncHandler.FullSet fullSet = sapiSyncHandler.getItems(itemsIds, fields, origin, params);

        return fullSet != null ? fullSet.items : null;
    }

    /**
     * Posts a label get for one GUID, adding origin SHARED for shared labels. Returns the first
     * entry of data.labels, or null when the response has no data or no labels key.
     */
    private JSONObject getLabelJSON(String labelGuid, boolean isSharedLabel) throws Exception {
        JSONObject request = new JSONObject();
        JSONArray labelsIds = new JSONArray();
        labelsIds.put(labelGuid);
        if(isSharedLabel) {
            JSONArray origins = new JSONArray();
            origins.put(Labels.Origin.SHARED.toString());
            request.put( "data", new JSONObject()
                .put("labelids", labelsIds)
                .put("origin", origins));
        } else {
            request.put("data", new JSONObject()
                .put("labelids", labelsIds));
        }

        JSONObject response = sapiHandler.query(
                "label",
                "get",
                null,
                null,
                request,
                "POST");
        if (response != null && response.has("data")) {
            JSONObject data = response.getJSONObject("data");
            if(data.has("labels")) {
                return data.getJSONArray("labels").getJSONObject(0);
            }
        }
        return null;
    }

    /**
     * Joins five fixed origin names with commas into one string for the origin filter, e.g. two
     * names a and b would give "a,b".
     */
    private String getSupportedSharedLabelOrigin() {
        ArrayList<String> origins = new ArrayList<>();
        origins.add("omh");
        origins.add("facebook");
        origins.add("dropbox");
        origins.add("gmail");
        origins.add("instagram");
        return StringUtil.join(origins, ",");
    }
}
