/*
 * Background task that asks the server to merge several labels into one and then mirrors the
 * result locally. run builds the request, posts it to the label merge endpoint, and on a data
 * response marks every merged-away label as deleted before passing the surviving label to the
 * labels sync manager. Server errors and exceptions are reported to the user as localized messages
 * through the display manager.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

class LabelMergeTask extends BasicTask {

    private static final String TAG_LOG = LabelMergeTask.class.getSimpleName();


    private final List<Long> labelIds;
    /**
     * Optional target label id; when null the request omits "to".
     */
    private Long to = null;
    private SapiHandler sapiHandler;


    public LabelMergeTask(List<Long> labelIds) {
        this.labelIds = labelIds;
    }

    public LabelMergeTask(List<Long> labelIds, long to) {
        this(labelIds);
        this.to = to;
    }

    @Override
    public void run() {
        try {
            JSONObject request = prepareJsonRequest();

            // A response with neither "data" nor a recognized error is ignored silently.
            JSONObject resp = getSapiHandler().query("label", "merge", null, null, request, "POST");
            if (resp.has("data")) {
                handleSuccessfulResponse(resp);
            } else if (SapiResultError.hasError(resp)) {
                SapiResultError error = SapiResultError.extractFromSapiResponse(resp);
                // The message is looked up from the server error code within the merge_labels
                // context.
                String message = Controller.getInstance().getLocalization().getLanguageWithErrorCode(error.getCode(), "merge_labels");
                Controller.getInstance().getDisplayManager().showMessage(message);
            }
        } catch (Exception e) {
            Controller.getInstance().getDisplayManager().showMessage(Controller.getInstance().getLocalization().getLanguageGenericErrorWithContext("merge_labels"));
        }
    }

    protected void handleSuccessfulResponse(JSONObject resp) throws Exception {
        // at this point we are sure the operation was successful. We could start handling the response in
        // order to update the UI
        JSONObject label = resp.getJSONObject("data");
        // The server returns the surviving label; its labelid is the id every other requested
        // label was merged into.
        String guid = label.getString("labelid");

        //delete the others
        List<Long> toDelete = new ArrayList<>(labelIds.size() - 1);
        // For labelIds [5, 8, 9] and a returned labelid of "8", toDelete becomes [5, 9].
        for (Long l : labelIds) {
            if (!Long.valueOf(guid).equals(l))
                toDelete.add(l);
        }

        markDeleted(toDelete);

        // Runs after the deletions so the local store holds only the surviving label once it is
        // added or updated.
        Controller.getInstance().getLabelsSyncManager().handleLabelAddOrUpdate(label);
    }

    private void markDeleted(List<Long> labelIds) {
        Labels labels = Controller.getInstance().getLabels();
        for (Long id : labelIds) {
            // Server ids are matched to local labels by guid; ids with no local label are skipped.
            Label l = labels.getLabelByGuid(id.toString());
            if (l != null) {
                long localId = l.getId();
                labels.changeLabelDeleteField(localId, true);
            }
        }
    }


    private JSONObject prepareJsonRequest() {
        JSONObject request = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            // The id list is copied into a Vector for the JSON array value.
            data.put("labelids", new Vector(labelIds));

            if (to != null) {
                data.put("to", to);
            }

            request.put("data", data);
        } catch (JSONException e) {
            Log.error(TAG_LOG, "error creating json object");
        }
        return request;
    }

    /**
     * The handler is created lazily once per task and reused; subclasses can replace it by
     * overriding createSapiHandler.
     */
    protected SapiHandler getSapiHandler() {
        if(sapiHandler == null) {
            sapiHandler = createSapiHandler();
        }
        return sapiHandler;
    }

    protected SapiHandler createSapiHandler() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    @Override
    public String getId() {
        // For labelIds [5, 8, 9] this yields "Merge-[5, 8, 9]".
        return "Merge-" + labelIds.toString();
    }
}
