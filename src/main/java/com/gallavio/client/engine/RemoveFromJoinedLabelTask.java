/*
 * Removes a list of items, given by guid, from a label on the server and then mirrors the change
 * locally. runStatement sends the guids through the label SAPI manager. A null reply, or one
 * carrying an "error" key, marks the task failed. Otherwise the label's rows are deleted from the
 * membership table and the label's stored item_count is recomputed from the rows that remain.
 * Collaborators arrive through the constructor, and createNew supplies the Controller's defaults.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.ILabelSapiManager;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Iterator;
import java.util.List;

/**
 * The goal of this task is to remove some items from a joined label.
 */
public class RemoveFromJoinedLabelTask extends GenericLabelTask {

    private List<String> itemsGuid;
    private ILabelSapiManager labelSapiManager;
    private Labels labels;
    private RefreshablePluginManager refreshablePluginManager;

    public RemoveFromJoinedLabelTask(Label label,
            List<String> itemsGuid,
            Controller controller,
            ILabelSapiManager labelSapiManager,
            Labels labels,
            RefreshablePluginManager refreshablePluginManager) {
        super(label, controller);
        this.itemsGuid = itemsGuid;
        this.labelSapiManager = labelSapiManager;
        this.labels = labels;
        this.refreshablePluginManager = refreshablePluginManager;
    }
    
    /**
     * Builds the task with a new LabelSapiManager plus the labels and plugin manager held by the
     * Controller singleton; the constructor takes these collaborators directly so other instances
     * can be passed in.
     */
    public static RemoveFromJoinedLabelTask createNew(Label label, List<String> itemsGuid) {
        LabelSapiManager labelSapiManager = LabelSapiManager.createNew();
        return new RemoveFromJoinedLabelTask(
                    label,
                    itemsGuid,
                    Controller.getInstance(),
                    labelSapiManager,
                    Controller.getInstance().getLabels(),
                    Controller.getInstance().getRefreshablePluginManager());
    }

    @Override
    protected String getTagLog() {
        return RemoveFromJoinedLabelTask.class.getSimpleName();
    }

    @Override
    protected void runStatement() throws Exception {
        
        JSONObject resp = labelSapiManager.removeItemsFromLabel(label.getGuid(), itemsGuid);
        // A null reply and a reply containing an "error" key are handled alike, and in both cases
        // no local data is touched.
        if (resp == null) {
            
            taskLabelFailed(null);
            
        } else if (resp.has("error")) {
                
            taskLabelFailed(null);
            
        } else {
            // Membership rows must be deleted before the count is recomputed, because
            // updateLabelCount counts the rows that remain for the label.
            removeItemsFromMembership();
            updateLabelCount();
        }
    }

    @Override
    protected void sendFailureNotification() {
        
        SourcePlugin sourcePlugin = labels.getSourcePluginForLabel(refreshablePluginManager, label);
        String detailedMessage =
            localization.getLanguageWithSource("remove_from_label_failed_notification_details", sourcePlugin.getTag());
        // The ${ERROR_DETAIL} placeholder is filled with the text for the last error code recorded
        // for this task, and the source plugin's tag selects the localized strings.
        detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));

        String action = localization.getLanguageWithSource("notification_action_remove_from_label", sourcePlugin.getTag());

        ErrorNotification.newInstance(action, detailedMessage, ErrorNotification.PersistenceType.PERMANENT).send();    
    }

    @Override
    public String getId() {
        // Builds the identifier from a class name, the label name, a space and every guid followed
        // by a comma; label Trip with guids a and b gives "RemoveFromLabelTaskTrip a,b,".
        StringBuffer res = new StringBuffer();
        res.append(RemoveFromLabelTask.class.getSimpleName())
           .append(label.getName())
           .append(' ');
        for (int i=0; i<itemsGuid.size(); ++i) {
            res.append(itemsGuid.get(i))
               .append(',');
        }
        return res.toString();
    }
    
    private void removeItemsFromMembership() {
    
        Table membershipTable = null;
        try {
            membershipTable = labels.getLabelsMemberShipTable();
            membershipTable.open();

            // One delete runs per guid; the first exception stops the loop and is logged, leaving
            // later guids' rows in place.
            Iterator<String> it = itemsGuid.iterator();
            while (it.hasNext()) {

                String guid = it.next();
                QueryFilter qf = new QueryFilter();
                // The filter sets values for both the item guid and this label's id, so the delete
                // is aimed at this label's rows for the item.
                qf.setValueFilter(membershipTable.getColIndexOrThrow("item_guid"), true, 0, guid);
                qf.setValueFilter(membershipTable.getColIndexOrThrow("label_id"), true, 0, label.getId());
                membershipTable.deleteMatching(qf);
            }
        } catch (Exception ex) {
            Log.error(getTagLog(), () -> "Failed to remove labels membership", ex);
        } finally {
            // The table is still null when fetching it threw, so close is skipped; a failing close
            // is only logged.
            if (membershipTable != null) {
                try {
                    membershipTable.close();
                } catch (Exception ex) {
                    Log.error(getTagLog(), () -> "Failed to close labels membership table", ex);
                }
            }
        }
    }

    protected String getFailedTaskMsg() {
        return "Failed to remove items from label: " + label.getName();
    }

    private void updateLabelCount() {

        // The count is read before the label table is opened and reflects the memberships left
        // after the deletes.
        int count = labels.getLabelsMemberShip().countItemsForLabel(label.getId());
        Table labelTable = null;
        try {

            labelTable = labels.getTable();
            labelTable.open();
            // Loads the label's row by id, overwrites item_count and writes the row back; if any
            // step throws, the error is logged and the stored count keeps its old value.
            Tuple labelTuple = MediaMetadataUtils.retrieveItemTuple(label.getId(), labelTable);
            labelTuple.setField(labelTuple.getColIndexOrThrow("item_count"), count);
            labelTable.update(labelTuple);
        } catch (Exception e) {
            Log.error(getTagLog(), () -> "Error while updating label count");
        } finally {
            if (labelTable != null) {
                try {
                    labelTable.close();
                } catch (Exception e) {
                    Log.error(getTagLog(), () -> "Error while closing label table", e);
                }
            }
        }
    }
    
}
