/*
 * Reads and updates the collaborative flag of labels, combining the local label tables held by a
 * Labels instance with a remote label API behind ILabelSapiManager. Both collaborators come in
 * through the constructor; getNewInstance pairs the Controller singleton's labels with a new
 * LabelSapiManager. getCollaborativeLabels returns a cursor over the label and membership tables.
 * setLabelCollaboration changes the remote side first, then copies the new value into the Label
 * object and its database row.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.sapisync.sapi.ILabelSapiManager;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

public class CollaborativeLabelsManager implements ICollaborativeLabelsManager {

    private static String TAG_LOG = CollaborativeLabelsManager.class.getSimpleName();
    private Labels labels;
    private ILabelSapiManager labelSapiManager;

    public static CollaborativeLabelsManager getNewInstance() {
        return new CollaborativeLabelsManager(Controller.getInstance().getLabels(), LabelSapiManager.createNew());
    }

    public CollaborativeLabelsManager(Labels labels, ILabelSapiManager labelSapiManager) {
        this.labels = labels;
        this.labelSapiManager = labelSapiManager;
    }

    /**
     * Depends only on the server capability flag, not on any state of this manager.
     */
    public static boolean isCollaborativeLabelEnabled() {
        return FeaturesHelper.isFeatureSupported(ServerCaps.Feature.COLLABORATIVE_LABEL);
    }

    @Override
    public QueryResult getCollaborativeLabels(String field, boolean ascending) {
        Log.debug(TAG_LOG, () -> "Loading the collaborative labels from DB");
        QueryResult cursor = null;
        try {
            Table t = this.labels.getTable();
            Table lm = this.labels.getLabelsMemberShipTable();
            String tableName = t.getName();
            // The selection that picks collaborative labels comes from Labels; this method only
            // supplies the two tables, the membership table's label_id column and the ordering.
            String subSelect = this.labels.createSelectionForCollaborativeLabels();
            t.open();
            lm.open();
            String sortBy = null;
            // When field is null, no sort order is passed to the query.
            if (field != null) {
                sortBy = Labels.computeSortOrder(tableName, field, ascending);
            }
            cursor = t.query(
                    null,
                    null,
                    subSelect,
                    null,
                    tableName + ", " + lm.getName(),
                    lm.getName() + ".label_id",
                    null,
                    sortBy,
                    null,
                    true);
        } catch (Exception ex) {
            // Errors are logged and not rethrown, so callers get null and must check for it.
            Log.error(TAG_LOG, () -> "Error reading the collaborative labels from DB", ex);
        }
        return cursor;
    }

    @Override
    public void setLabelCollaboration(Label label, boolean value) throws Exception {
        try {
            Log.debug(
                    TAG_LOG,
                    () -> String.format(
                            "Settings collaborative flag for label with guid %s, new value %s",
                            label.getGuid(),
                            String.valueOf(value)));
            // The remote call runs first: if it throws, neither the Label object nor the database
            // row is touched, and the exception reaches the caller after it is logged.
            this.labelSapiManager.setLabelCollaboration(label.getGuid(), value);
            Log.debug(TAG_LOG, () -> "SAPI called with success. Going to update the DB");
            label.setIsCollaborative(value);
            Table t = this.labels.getTable();
            Tuple tuple = this.labels.getLabelWithLabelId(label.getId());
            // The column stores the flag as a number: 1 for collaborative, 0 otherwise.
            tuple.setField(
                    tuple.getColIndexOrThrow("collaborative"), value ? 1L : 0L);
            MediaMetadataUtils.updateItem(tuple, t);
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Error setting label collaboration for label: " + label.getGuid(), ex);
            throw ex;
        }
    }
}
