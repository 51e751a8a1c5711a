/*
 * Turns a highlight label into user actions: copying its items into a chosen label, converting it
 * into a saved album through a remote "label"/"save" request, mailing its items, or sharing a link
 * to them. Each action finds the highlight's items the same way: it reads the item guids
 * associated with the label id from the labels membership, then maps them to local ids through the
 * gallery plugin's metadata table. Saving starts a worker thread only when a connection is
 * available. On server success the stored label row is rewritten, a HighlightSavedMessage is
 * posted on the bus and the optional callback runs. The remote handler is built lazily on first
 * use and then reused by the same instance.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsMembership;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;

import java.util.List;
import java.util.Vector;

/**
 * This class handles actions related with the Highlights plugin
 */
public class HighlightActionsController {

    private static final String TAG_LOG = HighlightActionsController.class.getSimpleName();
    /**
     * Stays null until getSapiHandler first builds it. A new controller instance therefore creates
     * its own handler.
     */
    private SapiHandler sapiHandler;

    public void handleAddHighlightToLabel(Label highlightLabel, final Label selectedLabel) {
        handleAddHighlightToLabel(highlightLabel, selectedLabel, null);
    }

    /**
     * Runs entirely on the caller's thread, with no connection check, unlike save and share. The
     * items are added to the selected label, then the highlight is removed without a message, then
     * the saved message is posted with the selected label, and only then does onSuccess run.
     */
    public void handleAddHighlightToLabel(Label highlightLabel, final Label selectedLabel,
                                          Runnable onSuccess) {
        RefreshablePlugin galleryPlugin =
            Controller.getInstance().getRefreshablePluginManager().
            getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);

        // The local ids are collected before the highlight is removed below, so they come from its
        // membership as it stands now.
        Vector<Long> ids = getHighlightLocalIds(highlightLabel);

        LabelActionsHandler labelActionsHandler = new LabelActionsHandler(Controller.getInstance(),
                                                                          galleryPlugin, null);
        labelActionsHandler.addToLabel(ids, selectedLabel);

        // Remove the highlight as we don't need it anymore
        LabelActionsHandler.removeLabel(highlightLabel, null, false);
        Bus.getInstance().sendMessage(new HighlightSavedMessage(selectedLabel));
        if(onSuccess != null){
            onSuccess.run();
        }
    }

    public void handleSaveHighlight(final Label highlightLabel,
                                    final String albumName) {
        handleSaveHighlight(highlightLabel, albumName, null);
    }

    /**
     * When offline, the connectivity check shows its own message and no thread starts. When a save
     * does start, the callback runs on the worker thread, and the boolean result of the conversion
     * is discarded.
     */
    public void handleSaveHighlight(final Label highlightLabel,
                                    final String albumName, final Runnable success) {
        Controller controller = Controller.getInstance();
        DisplayManager displayManager = controller.getDisplayManager();
        if (displayManager.isConnectionAvailableOrDisplayMessage()) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    convertHighlightIntoAlbum(highlightLabel, albumName, success);
                }
            };
            t.start();
        }
    }

    public void handleShareHighlight(Label highlightLabel) {

        Controller controller = Controller.getInstance();
        DisplayManager displayManager = controller.getDisplayManager();
        if (displayManager.isConnectionAvailableOrDisplayMessage()) {
            RefreshablePlugin galleryPlugin = Controller.getInstance().getRefreshablePluginManager().
                                              getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);

            Vector<Long> ids = getHighlightLocalIds(highlightLabel);
            // An empty highlight does nothing. Otherwise the items go to the "mail" external
            // service, and the highlight name fills both of the last two arguments.
            if (ids.size() > 0) {
                Service service = controller.getExternalServices().getService("mail");
                controller.getSendItemScreenController().sendItemsToService(ids, galleryPlugin, service, highlightLabel.getName(), highlightLabel.getName());
            }
        }
    }


    /**
     * Unlike share, this runs without a connection check. An empty highlight does nothing.
     */
    public void handleGetLinkHighlight(Label highlightLabel) {
        Vector<Long> items = getHighlightLocalIds(highlightLabel);
        if (items.size() > 0) {
            RefreshablePlugin galleryPlugin = Controller.getInstance().getRefreshablePluginManager().
                                              getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
            DisplayManager displayManager = Controller.getInstance().getDisplayManager();
            displayManager.nativeShare(items, galleryPlugin, Controller.getInstance(), true, highlightLabel.getName());
        }
    }

    /**
     * Returns a new Vector built from the local ids that MediaMetadataUtils resolves for the
     * guids, so callers may modify it freely.
     */
    private Vector<Long> getHighlightLocalIds(Label highlightLabel) {

        RefreshablePlugin galleryPlugin = Controller.getInstance().getRefreshablePluginManager().
                                          getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);

        LabelsMembership labelsMembership = Controller.getInstance().getLabels().getLabelsMemberShip();
        List<String> guids = labelsMembership.getItemsGuidsAssociatedToLabelId(highlightLabel.getId());

        return new Vector<>(MediaMetadataUtils.getLuidsFromGuids(guids,
                                                               galleryPlugin.getMetadataTable()));
    }

    /**
     * Turn an highlight label into an album label
     * @param highlight
     * @param albumName
     */
    protected boolean convertHighlightIntoAlbum(Label highlight, final String albumName, final Runnable success) {
        Log.debug(TAG_LOG, "converting highlight into album");
        SapiHandler h = getSapiHandler();
        try {
            JSONObject request = getRequest(highlight, albumName);
            // POSTs the body built by getRequest. The save counts as a success only when the
            // response is non-null and has no "error" key.
            JSONObject response = h.query("label", "save", null, null, request, "POST");
            if (response != null && !response.has("error")) {
                // Success
                handlePositiveSaveResponse(highlight, albumName, success);
                return true;
            } else {
                // The response has an error
                if (SapiResultError.hasError(response)) {
                    SapiResultError error = SapiResultError.extractFromSapiResponse(response);
                    Log.error(TAG_LOG, "Unable to convert highlight into album due to error: " + error);
                }
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds {"data":{"labelid":<guid>,"name":<albumName>,"origin":<DEFAULT>}}. The server
     * identifies the label by its guid, while the local update that follows looks it up by its
     * local id.
     */
    private JSONObject getRequest(Label highlight, String albumName) throws JSONException {
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("labelid", highlight.getGuid());
        data.put("name", albumName);
        data.put("origin", Labels.Origin.DEFAULT.toString());
        request.put("data", data);
        return request;
    }

    /**
     * Not synchronized. Two threads calling this at once on a fresh instance could each build a
     * handler.
     */
    protected SapiHandler getSapiHandler() {
        if (sapiHandler == null) {
            Configuration configuration = Controller.getInstance().getConfiguration();
            sapiHandler = new SapiHandler(configuration,
                                          configuration.getCredentialsProvider());
        }
        return sapiHandler;
    }

    /**
     * Mirrors the server change locally. Setting origin to DEFAULT takes the label out of the
     * FLASHBACK/EVENT filter used by HighlightsViewController, so it stops appearing as a
     * highlight.
     */
    private void handlePositiveSaveResponse(Label label, final String albumName, Runnable success) {
        Labels labels = Controller.getInstance().getLabels();
        Table table = labels.getTable();

        Tuple item = labels.getLabelWithLabelId(label.getId());
        // getColIndexOrThrow runs outside the local try block. If a column is missing, the
        // exception reaches the caller's catch and the save reports false.
        item.setField(item.getColIndexOrThrow("origin"),
                      Labels.Origin.DEFAULT.toString());
        item.setField(item.getColIndexOrThrow("name"), albumName);
        try {
            // The table is closed in finally even when update throws. Any failure logs and returns
            // before the bus message and the callback.
            table.open();
            try {
                table.update(item);
            } finally {
                table.close();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Unable to update label locally: " + e);
            return;
        }
        // The label is re-read by id so listeners receive the updated name and origin rather than
        // the stale object passed in.
        Bus.getInstance().sendMessage(new HighlightSavedMessage(labels.getLabel(label.getId())));
        if(success != null){
            success.run();
        }

    }
}
