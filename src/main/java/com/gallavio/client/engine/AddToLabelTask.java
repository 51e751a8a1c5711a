/*
 * Background task that adds media items to a label on the server through SAPI and mirrors the
 * change in the local label tables. run picks a path by whether the label already has a guid: an
 * existing label gets a "label/add-item" request, while a new one gets a "label/save" request
 * whose reply supplies the guid and cover id before the label row is inserted locally. Both paths
 * then write membership rows and refresh the label's count. run records the outcome in hadErrors
 * and lastErrorCode, which getNextSuggestedRescheduleTime reads afterwards to decide between a
 * retry and a success or failure notification.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 *
 *  Background task that updates a label adding items. It sends
 *  a structured request to SAPI and updates the local db.
 *
 *  This tasks also notifies the result of the label update.
 *
 */
public class AddToLabelTask extends BasicTask {

    /**
     * Values kept in lastErrorCode: NONE before any failure, NETWORK when run catches an
     * IOException, GENERIC for failures reported through addToLabelFailed; only NETWORK can lead
     * to a retry.
     */
    public static final int ERROR_CODE_NONE    = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;

    private static final String TAG_LOG = AddToLabelTask.class.getSimpleName();

    /**
     * Item ids that MediaMetadataUtils maps to server guids through the plugin's metadata table;
     * copied into a new Vector, so later changes to the caller's list do not reach the task.
     */
    private final Vector<Long> itemsIds;
    private final Label label;
    private RefreshablePlugin refreshablePlugin;

    private Configuration configuration;
    /**
     * Reset at the start of each run and read after it by getNextSuggestedRescheduleTime and the
     * notification methods.
     */
    private boolean hadErrors;
    private int lastErrorCode;

    private Localization localization;

    private final RescheduleStrategyProvider rescheduleStrategyProvider;

    private final Labels labels;
    private final Table labelsMembershipTable;
    private final Table labelsTable;

    /**
     * Fixed at construction from whether the label had no guid; it stays true after
     * addItemsToNewRemoteLabel assigns a guid, so notifications still describe the create case.
     */
    private boolean isNewLabel;

    public AddToLabelTask(
        List<Long> itemsIds,
        Label label,
        RefreshablePlugin refreshablePlugin,
        Controller controller) {

        this.itemsIds = new Vector<Long>(itemsIds);
        this.label = label;
        this.refreshablePlugin = refreshablePlugin;

        configuration  = controller.getConfiguration();
        localization   = controller.getLocalization();

        // Retry delays for network failures come from the default strategy.
        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();

        labels = controller.getLabels();

        // The membership and labels tables are taken once from the controller's Labels and reused
        // by every local write.
        labelsMembershipTable = labels.getLabelsMemberShipTable();
        labelsTable = labels.getTable();
        isNewLabel  = (label.getGuid() == null);
    }

    public void run() {

        // Reset so a retried run does not carry over the outcome of the previous attempt.
        hadErrors = false;
        lastErrorCode = ERROR_CODE_NONE;
        try {
            if (!isNewLabel) {
                addItemsToRemoteLabel();
            } else {
                addItemsToNewRemoteLabel();
            }
        } catch (Exception ex) {
            // Any exception marks the run as failed, but only an IOException sets the network code
            // that allows a reschedule; other exceptions leave lastErrorCode at NONE.
            hadErrors = true;
            if (ex instanceof IOException) {
                lastErrorCode = ERROR_CODE_NETWORK;
            }
        }

        if (!hadErrors) {
        }
    }

    /**
     * Sends the label guid and the items' guids to "label/add-item". A null response is treated as
     * success here; only a response with an "error" key counts as a failure. On success, the
     * membership rows and the label count are updated locally.
     */
    private void addItemsToRemoteLabel() throws Exception {

        JSONObject request = new JSONObject();
        JSONObject dataObj = new JSONObject();
        dataObj.put("labelid", label.getGuid());
        JSONArray items = new JSONArray();

        List<String> guids = MediaMetadataUtils.getGuidsFromLuids(itemsIds, refreshablePlugin.getMetadataTable());
        for (String guid : guids) {
            items.put(guid);
        }
        dataObj.put("items", items);
        request.put("data", dataObj);
        JSONObject resp = createSapiHandler().query("label", "add-item", null, null, request, "POST");

        if (resp != null && resp.has("error")) {
            addToLabelFailed(null);
        } else {
            addItemsToLocalLabel();
            updateLabelCount();
        }
    }

    /**
     * Creates the label on the server by sending its name and the item guids to "label/save". The
     * reply's data object must hold a non-empty labelid; that guid, and the coverid when it is
     * non-zero, are stored on the Label before the local row is added.
     */
    private void addItemsToNewRemoteLabel() throws Exception {

        JSONObject request = new JSONObject();
        JSONObject dataObj = new JSONObject();

        dataObj.put("name", label.getName());
        JSONArray items = new JSONArray();
        Vector<String> guids = MediaMetadataUtils.getGuidsFromLuids(itemsIds, refreshablePlugin.getMetadataTable());
        for (String guid : guids) {
            items.put(guid);
        }
        dataObj.put("items", items);
        request.put("data", dataObj);
        // Send request

        JSONObject resp = createSapiHandler().query("label", "save", null, null, request, "POST");
        if (resp == null || !resp.has("data")) {
            addToLabelFailed(null);
        } else {
            dataObj = resp.getJSONObject("data");
            String labelGuid = dataObj.optString("labelid");
            // A coverid of 0 is treated as no cover and leaves the label's cover unchanged.
            Long coverId = dataObj.optLong("coverid");

            if (StringUtil.isNotNullNorEmpty(labelGuid)) {
                label.setGuid(labelGuid);
                if (coverId != 0L) {
                    label.setCoverId(coverId);
                }
                // If a local row with this guid already exists, no row, membership or count update
                // is written, so the guid never appears twice in the labels table.
                if (!doesLabelExist(label)) {
                    addNewLocalLabel();
                    addItemsToLocalLabel();
                    updateLabelCount();
                }
            } else {
                addToLabelFailed(null);
            }
        }
    }

    /**
     * Protected factory so a subclass can supply another SapiHandler; it is built from the task's
     * configuration and that configuration's credentials provider.
     */
    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    /**
     * Logs the failure with the label name, sets hadErrors, and picks NETWORK only for an
     * IOException. Every caller in this class passes null, so the code becomes GENERIC and no
     * retry follows.
     */
    private void addToLabelFailed(Exception ex) {
        if (ex != null) {
            Log.error(TAG_LOG, "Failed to add items to label: " + label.getName(), ex);
        } else {
            Log.error(TAG_LOG, "Failed to add items to label: " + label.getName());
        }
        hadErrors = true;
        if (ex instanceof IOException) {
            lastErrorCode = ERROR_CODE_NETWORK;
        } else {
            lastErrorCode = ERROR_CODE_GENERIC;
        }
    }

    /**
     * True only when the label has a non-empty guid and a row with that guid is found in the
     * labels table.
     */
    private boolean doesLabelExist(Label label) {
        return StringUtil.isNotNullNorEmpty(label.getGuid()) &&
            MediaMetadataUtils.findItemWithValue("guid", label.getGuid(), labelsTable) != null;
    }

    /**
     * Inserts the label row with its name, guid and cover id, a set_id of -1, the label's origin
     * or DEFAULT, zero dirty, synchronized, deleted and suggested flags, and the plugin's label
     * type. The generated key becomes the label's id, which the membership rows and the count
     * update then use. Insert errors are logged and not rethrown.
     */
    private void addNewLocalLabel() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Adding new local label: " + label);
        }

        try {
            labelsTable.open();

            Tuple newLabelTuple = labelsTable.createNewRow();
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(
                                "name"), label.getName());
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(
                                "guid"), label.getGuid());
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(
                                "set_id"), Long.valueOf(-1));
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(
                                "cover_id"), label.getCoverId());
            if (label.getOrigin() != null) {
                newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(
                        "origin"), label.getOrigin());
            } else {
                newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(
                        "origin"), Labels.Origin.DEFAULT.toString());
            }
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(
                                "dirty"), Long.valueOf(0));
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(
                                "synchronized"), Long.valueOf(0));
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(
                                "deleted"), Long.valueOf(0));
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(
                    "suggested"), Long.valueOf(0));
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow(
                    "type"), refreshablePlugin.getLabelType());

            labelsTable.insert(newLabelTuple);
            label.setId((Long)newLabelTuple.getKey());
        } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed add new label", ex);
        } finally {
            try {
                labelsTable.close();
            } catch (IOException ioex) {}
        }
    }

    private void updateLabelCount() {
        labels.updateLabelCount(label.getId());
    }

    /**
     * Builds one add operation for each item whose guid can be resolved, links it to
     * label.getId(), and applies all of them in a single bulk call. Items without a guid are
     * logged and skipped. Errors are logged and not rethrown, so run still counts the call as a
     * success.
     */
    private void addItemsToLocalLabel() {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Adding items to local label: " + label);
        }

        Vector<Table.BulkOperation> membershipOperations =
                new Vector<Table.BulkOperation>();
        try {
            labelsMembershipTable.open();

            for (Long itemId : itemsIds) {
                // Create membership operation

                String guid = MediaMetadataUtils.getGuidFromLuid(itemId, refreshablePlugin.getMetadataTable());
                if (guid != null) {
                    createNewMembershipOperation(guid,
                            label.getId(),
                            labelsMembershipTable,
                            membershipOperations);
                } else {
                    Log.error(TAG_LOG, () -> "Cannot add item to label membership table since the guid is null");
                }
            }

            labelsMembershipTable.bulkOperations(membershipOperations);

        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update labelsTable membership", ex);
        } finally {
            try {
                labelsMembershipTable.close();
            } catch (IOException ioex) {}
        }
    }

    /**
     * Only queues the new label_id/item_guid row; nothing is written until bulkOperations runs.
     */
    private void createNewMembershipOperation(
        String itemGuid, Long labelId, Table table,
        Vector<Table.BulkOperation> membershipOperations) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Creating new membership operation: " +
                itemGuid + "," + labelId);
        }

        Tuple newMember = table.createNewRow();
        newMember.setField(newMember.getColIndexOrThrow(
            "label_id"), labelId);
        newMember.setField(newMember.getColIndexOrThrow(
            "item_guid"), itemGuid);
        // 0 is the add operation
        Table.BulkOperation op =
            table.new BulkOperation(0, newMember);
        membershipOperations.add(op);
    }

    /**
     * Failure texts depend on isNewLabel, so a failed create and a failed add get different
     * notifications; success sends a generic SuccessNotification.
     */
    private void sendNotificationMessage() {
        if (hadErrors) {
            if (isNewLabel) {
                sendFailureNotificationForCreate();
            } else {
                sendFailureNotificationForAddTo();

            }
        } else {
            SuccessNotification.sendNew();
        }
    }

    private void sendFailureNotificationForAddTo() {

        // Fills the ${LABEL_NAME} and ${ERROR_DETAIL} placeholders of the plugin-specific
        // localized template with the label name and the text for lastErrorCode.
        String detailedMessage = localization.getLanguageWithSource("add_to_label_failed_notification_details", refreshablePlugin.getTag());
        detailedMessage = StringUtil.replaceAll(detailedMessage, "${LABEL_NAME}", label.getName());
        detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));

        String action =  localization.getLanguageWithSource("notification_action_add_to_label", refreshablePlugin.getTag());

        ErrorNotification
                .newInstance(action,
                        detailedMessage, ErrorNotification.PersistenceType.PERMANENT)
                .send();
    }

    private void sendFailureNotificationForCreate() {

        // No label name is substituted in the create case; only the error detail is filled in.
        String detailedMessage = localization.getLanguageWithSource("new_label_failed_notification_details", refreshablePlugin.getTag());
        detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));

        String action =  localization.getLanguageWithSource("notification_action_new_label", refreshablePlugin.getTag());

        ErrorNotification
                .newInstance(action,
                        detailedMessage, ErrorNotification.PersistenceType.PERMANENT)
                .send();

    }

    /**
     * Returns the task identifier. Two instances representing the same request
     * should return the same id.
     */
    public String getId() {
        // Concatenates the class name, the label name, a space, and every item id followed by a
        // comma. For label "Trip" with items 4 and 9 this gives "AddToLabelTaskTrip 4,9,". Because
        // the id follows the list order, the same items in another order give a different id.
        StringBuffer res = new StringBuffer();

        res.append(AddToLabelTask.class.getSimpleName()).append(label.getName()).append(' ');
        for (int i=0;i<itemsIds.size();++i) {
            res.append(itemsIds.elementAt(i)).append(',');
        }
        return res.toString();
    }

    /**
     * This method should be called to get a suggestion about when the next execution
     * of this task should occur in time. If no suggestion is possible (for example if
     * no more executions are expected) -1 should be returned.
     *
     * @param attemptNumber The number of execution attempts of this task has already been
     *        executed.
     * @param t the Throwable generated by the last execution.
     *
     * @return the suggested reschedule time, or -1 if the task shall not be rescheduled
     */
    public long getNextSuggestedRescheduleTime(int attemptNumber, Throwable t) {

        // For a network error, the provider's delay for this attempt is returned, and the outcome
        // is notified only when the provider gives -1. Any other outcome, including success,
        // returns -1 and notifies immediately. For example, a success, or a failure left with code
        // NONE, sends its notification on the first call.
        long res = -1;
        if (rescheduleStrategyProvider == null || lastErrorCode != ERROR_CODE_NETWORK) {
            res = -1;
            sendNotificationMessage();
        } else {
            res = rescheduleStrategyProvider.computeNextRescheduleTime(attemptNumber);
            if (res == -1) {
                sendNotificationMessage();
            }
        }
        return res;
    }

    //------------------------------------------------------------- Private methods
    private String getDetailedMessageFromErrorCode(int error) {
        // NETWORK maps to the network text; NONE and GENERIC both map to the generic text.
        return
                error == ERROR_CODE_NETWORK ?
                        localization.getLanguage("add_to_label_failed_notification_detail_network_error") :
                        localization.getLanguage("add_to_label_failed_notification_detail_generic_error");
    }


}
