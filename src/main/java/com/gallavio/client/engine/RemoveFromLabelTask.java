/*
 * Removes items, given by local metadata ids, from a label. The ids are turned into guids and sent
 * to the server; the label's local membership rows are then deleted and its count refreshed. A
 * reply with an "error" key fails the task without local changes, while a null reply takes the
 * same local path as a successful one. While unlinking, an item the current user does not own is
 * deleted from the plugin's metadata table once no label still holds it.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.ILabelSapiManager;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class RemoveFromLabelTask extends GenericLabelTask {

    private static final String TAG_LOG = RemoveFromLabelTask.class.getSimpleName();

    private final Vector<Long> itemsIds;
    private RefreshablePlugin refreshablePlugin;
    private ILabelSapiManager labelSapiManager;

    public Vector<Long> getItemsIds() {
        return itemsIds;
    }
    /**
     * Configuration and localization are copied from the controller here, and the SAPI manager
     * comes from the overridable factory below.
     */
    public RemoveFromLabelTask(Vector<Long> itemsIds, Label label, RefreshablePlugin refreshablePlugin, Controller controller) {
        super(label, controller);
        this.itemsIds = itemsIds;
        this.refreshablePlugin = refreshablePlugin;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.labelSapiManager = getLabelSapiManager();
    }
    
    /**
     * Protected so a subclass can return another ILabelSapiManager; it runs from the constructor,
     * before any subclass fields are set.
     */
    protected ILabelSapiManager getLabelSapiManager() {
        return LabelSapiManager.createNew();
    }

    public void runStatement() throws Exception {

        // Local ids are mapped to guids through the plugin's metadata table because the server
        // call identifies items by guid.
        Vector<String> guids = MediaMetadataUtils.getGuidsFromLuids(itemsIds, refreshablePlugin.getMetadataTable());
        JSONObject resp = labelSapiManager.removeItemsFromLabel(label.getGuid(), new ArrayList<>(guids));
        if (resp != null) {
            if (resp.has("error")) {
                taskLabelFailed(null);
            } else {
                removeItemsFromLocalLabel(itemsIds);
                labels.updateLabelCount(label.getId());
            }
        } else {
            removeItemsFromLocalLabel(itemsIds);
            labels.updateLabelCount(label.getId());
        }
    }

    protected void removeItemsFromLocalLabel(Vector<Long> itemsIds) {
        try {
            labelsMembership.open();
            for (Long itemId : itemsIds) {
                // Each item's tuple is read again to get its guid and, further down, its
                // ownership.
                Tuple tuple =  MediaMetadataUtils.retrieveItemTuple(itemId, refreshablePlugin.getMetadataTable());
                String itemGuid = tuple.getStringField(tuple.getColIndexOrThrow("guid"));
                // Items without a guid are skipped, since membership rows are keyed by guid.
                if (StringUtil.isNotNullNorEmpty(itemGuid)) {
                    QueryFilter qf = new QueryFilter();
                    qf.setValueFilter(labelsMembership.getColIndexOrThrow("item_guid"), true, 0, itemGuid);
                    qf.setValueFilter(labelsMembership.getColIndexOrThrow("label_id"), true, 0, label.getId());
                    labelsMembership.deleteMatching(qf);
                    //Delete the item if the user is a guest user and the item is not part of any label at this point 
                    List<Long> allLabelsWithThatItem = Controller.getInstance().getLabels().getLabelsMemberShip().getAllLabelsIdsFromItemGuid(Long.valueOf(itemGuid));
                    // The guid is parsed as a Long for the lookup, so a non-numeric guid throws,
                    // is caught below and ends the loop for the remaining items. When no label
                    // still holds the item and its owner is not the current user, the item is
                    // deleted from the metadata table.
                    if(!MediaMetadataUtils.isCurrentUserTheOwner(tuple) && allLabelsWithThatItem.isEmpty()) {
                        MediaMetadataUtils.removeItem(itemId, refreshablePlugin.getMetadataTable());                   
                    }
                }             
            }
        } catch (Exception ex) {
            Log.error(getTagLog(), () -> "Failed to remove labels membership", ex);
        } finally {
            try {
                // The membership table is closed whether or not the loop failed; an IOException on
                // close is ignored.
                labelsMembership.close();
            } catch (IOException ex) {}
        }
    }
    
    protected void sendFailureNotification() {
        
        String detailedMessage =
            localization.getLanguageWithSource("remove_from_label_failed_notification_details", refreshablePlugin.getTag());
        detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));

        String action = localization.getLanguageWithSource("notification_action_remove_from_label", refreshablePlugin.getTag());

        ErrorNotification.newInstance(action, detailedMessage, ErrorNotification.PersistenceType.PERMANENT).send();    
    }

    public String getId() {
        StringBuffer res = new StringBuffer();
        // The identifier is the class name, the label name, a space and every item id followed by
        // a comma, e.g. "RemoveFromLabelTaskTrip 4,7," for ids 4 and 7.
        res.append(RemoveFromLabelTask.class.getSimpleName())
           .append(label.getName())
           .append(' ');
        for (int i=0; i<itemsIds.size(); ++i) {
            res.append(itemsIds.elementAt(i))
               .append(',');
        }
        return res.toString();
    }

    protected String getFailedTaskMsg() {
        return "Failed to remove items from label: " + label.getName();
    }

    protected String getTagLog() {
        return TAG_LOG;
    }

}
