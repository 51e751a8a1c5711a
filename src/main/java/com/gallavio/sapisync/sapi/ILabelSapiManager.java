package com.gallavio.sapisync.sapi;

import com.gallavio.client.entity.LabelBasicInfo;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.storage.Tuple;

import java.util.List;

/**
 * The SAPI label calls: label metadata, the items of a (shared) label, joining a shared label,
 * removing items from a label and switching a label's collaboration.
 */
public interface ILabelSapiManager {

    /**
     * Fetches the metadata of the given items of a label and returns one tuple per item.
     */
    List<Tuple> getFullMetadataItemsByLabel(List<String> itemsGuid, String sharedLabelId,
                                            SourcePlugin sourcePlugin) throws SapiException, JSONException;

    /**
     * Returns the basic info of a label with the basic info of its items.
     */
    LabelBasicInfo getLabelsBasicInfo(String labelGuid, boolean isSharedLabel) throws Exception;

    /**
     * Returns the metadata of one item, or null.
     */
    JSONObject getItemMetadata(Long id, JSONArray fields);

    /**
     * Returns the metadata of one item seen through a shared label, or null.
     */
    JSONObject getItemMetadata(Long id, JSONArray fields, String sharedLabelId);

    /**
     * Returns the metadata of the given items, or null.
     */
    JSONArray getItemsMetadata(List<Long> ids, JSONArray fields, String sharedLabelId);

    /**
     * Joins the shared label the token stands for.
     */
    JSONObject joinLabel(String token) throws Exception;

    /**
     * Removes the given items from the label.
     */
    JSONObject removeItemsFromLabel(String labelGuid, List<String> itemsGuids) throws Exception;

    /**
     * Turns the collaboration of a label on or off.
     */
    void setLabelCollaboration(String labelGuid, boolean enable) throws Exception;
}
