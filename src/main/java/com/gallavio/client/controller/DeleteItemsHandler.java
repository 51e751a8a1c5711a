/*
 * Deletes media items in two stages: it first marks each item deleted in the plugin's metadata
 * table, then removes it on the cloud through an ItemsDeleteTask. deleteItems resets the shared
 * counters and starts a worker thread. That thread cancels matching upload tasks, does the
 * per-item local work and schedules the cloud task. The result comes back either straight from the
 * worker or later through a bus handler that the constructor registers for DeleteTaskMessage. Both
 * paths end in deletesCompleted, which pauses playback of removed items and posts a success or
 * permanent error notification.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.DeleteTaskMessage;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.ItemsDeleteTask;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Delete items in the local db and on the cloud too.
 */
public class DeleteItemsHandler {

    private static final String TAG_LOG = DeleteItemsHandler.class.getSimpleName();

    private final RefreshablePlugin refreshablePlugin;
    private final Table metadata;
    private final Table excludedMetadata;
    private final Controller controller;
    private final Localization localization;
    private final TaskExecutor taskExecutor;

    /**
     * Static, so it is shared by every DeleteItemsHandler instance; each constructor adds its bus
     * handler here, and a handler takes itself out after its first DeleteTaskMessage.
     */
    private static final Vector busMessageHandlers = new Vector();
    private final Vector pendingDeletes = new Vector();
    /**
     * Items of the current batch that failed during the local stage; deleteItems resets it to
     * zero.
     */
    private int failedCount;
    /**
     * Items of the current batch that have not yet failed locally; when local failures bring it to
     * zero, checkDeletesCompleted reports the batch as failed.
     */
    private int pendingItemsCount = 0;
    /**
     * Error code reported when local failures finish the batch; deleteItems sets it to 1000, which
     * getDetailedMessageFromErrorCode maps to the generic error text.
     */
    private int lastErrorCode = -1;

    /**
     * Turns the cloud task's bus result into a call to deletesCompleted: -1 for success, or the
     * message's error code for failure.
     */
    private class DeleteMessageHandler implements BusMessageHandler {

        public void receiveMessage(BusMessage message) {
            if (message instanceof DeleteTaskMessage) {
                DeleteTaskMessage dm = (DeleteTaskMessage) message;
                switch (dm.getMessageCode()) {
                    case DeleteTaskMessage.MESSAGE_SUCCESS:
                        deletesCompleted(dm.getIds(), -1);
                        break;
                    case DeleteTaskMessage.MESSAGE_FAILURE:
                        deletesCompleted(dm.getIds(), dm.getErrorCode());
                        break;
                    default:
                        break;
                }
                // Runs for every DeleteTaskMessage, including codes that the switch ignores, so a
                // handler reacts to at most one completed message before leaving the shared
                // vector.
                busMessageHandlers.removeElement(this);
            }
        }

        public boolean runOnSeparateThread() {
            return false;
        }
    }

    /**
     * The tables, localization and network executor are read once here and reused for every later
     * batch.
     */
    public DeleteItemsHandler(RefreshablePlugin refreshablePlugin, Controller controller) {
        this.refreshablePlugin = refreshablePlugin;
        this.metadata = refreshablePlugin.getMetadataTable();
        this.excludedMetadata = refreshablePlugin.getExcludedMetadataTable();
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.taskExecutor = controller.getNetworkTaskExecutor();

        DeleteMessageHandler messageHandler = new DeleteMessageHandler();
        busMessageHandlers.addElement(messageHandler);
        BusService.registerMessageHandler(DeleteTaskMessage.class, messageHandler);

    }

    /**
     * Delete the items with the given ids.
     * <br>
     * The delete process consists in 2 steps:
     * <ul>
     * <li>mark item as deleted in the local db</li>
     * <li>delete item in the cloud</li>
     * </ul>
     * The work is done in a separate thread, so the method returns without waiting
     * for its completion.
     * 
     * @param itemsIds the ids of the items to be deleted
     */
    public void deleteItems(Vector<Long> itemsIds) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "deleteItems");
        }

        // Counters are reset before the worker starts, so singleDeleteFailed and deletesCompleted
        // only see this batch's values.
        lastErrorCode = 1000;
        failedCount = 0;
        pendingItemsCount = itemsIds.size();

        // Returns at once; local and cloud deletion happen on the new thread.
        new DeleteItemsThread(itemsIds).start();

    }

    private class DeleteItemsThread extends Thread {
        private Vector<Long> itemsIds;

        public DeleteItemsThread(Vector<Long> itemsIds) {
            this.itemsIds = itemsIds;
        }

        @Override
        public void run() {
            // An item still being uploaded by this plugin's sync source is cancelled before
            // deletion, so the upload does not run for an item that is being removed.
            Vector<Task> tasks = taskExecutor.getTasks();
            for (Task task : tasks) {
                if (task instanceof ItemUploadTask) {

                    ItemUploadTask uploadTask = (ItemUploadTask)task;

                    if (uploadTask.getSyncSource() == refreshablePlugin.getSyncSource() &&
                            itemsIds.contains(uploadTask.getItemId())) {

                        uploadTask.cancel();
                    }
                }
            }

            // deleteThisItems removes the local-only ids from this same vector, so the loop below
            // only visits the ids left in it.
            deleteThisItems(itemsIds);
            for (Long itemId : itemsIds) {
                controller.getDownloadMonitor().removeFromOperationList(refreshablePlugin.getId(), itemId);
            }
        }
    }

    /**
     * This method will actually fire deletion tasks.
     * 
     * @param ids ids of itmes to delete
     */
    private void deleteThisItems(Vector<Long> ids) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "deleteItems");
        }
        Vector<Long> notOnCloud = new Vector<Long>();
        Vector<Long> failedLocally = new Vector<Long>();

        // Each id either fails locally, is hard-deleted as a local-only item, or stays in ids for
        // the cloud task.
        for(Long id:ids) {
            Tuple item = MediaMetadataUtils.retrieveItemTuple(id, metadata);

            // A missing tuple counts as a local failure with code 1000; if it is the last pending
            // item, singleDeleteFailed reports the batch as failed.
            if (item == null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Item tuple not found");
                }
                failedLocally.add(id);
                singleDeleteFailed(1000);
                continue;
            }
            // The tuple is marked deleted and dirty before any membership or cloud work; if that
            // update fails, the item is skipped entirely.
            boolean taskEndedCorrectly = softDeleteOnDataBase(item);

            if (!taskEndedCorrectly) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Interruption during DB deletion");
                }
                failedLocally.add(id);
                singleDeleteFailed(1000);
                continue;
            }
            // Label ids are collected before deleteOnMembership runs, and their counts are
            // refreshed after it. A guid that is not a number is logged and leaves the list empty,
            // so no label count is updated.
            List<Long> allLabelsWithItem = new ArrayList<Long>();
            String itemGuid = MediaMetadataUtils.getItemGuid(item);
            if (StringUtil.isNotNullNorEmpty(itemGuid)) {            	
            	try {            		
            		allLabelsWithItem = Controller.getInstance().getLabels().getLabelsMemberShip().getAllLabelsIdsFromItemGuid(Long.valueOf(itemGuid));
            	} catch (NumberFormatException e) {
            		Log.error(TAG_LOG, () -> "Item guid is not a number: " + itemGuid);
                }            		
            }            
            deleteOnMembership(item);
            for (Long labelId: allLabelsWithItem){
            	Controller.getInstance().getLabels().updateLabelCount(labelId);
            }
            
            // With no guid, no cloud task is needed: the soft-deleted row is removed from the
            // metadata table at once. An IOException is only printed, and the id still counts as
            // not on cloud.
            if (!isOnCloud(item)) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Item is not on the cloud, skipping cloud deletion");
                }
                // we can't delete on cloud as we have no guid
                // just remove it from the local db and be done
                notOnCloud.add(id);
                try {
                    metadata.open();
                    metadata.delete(item.getKey());
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        metadata.close();
                    } catch (IOException ioe) {
                        //ignore
                    }
                }
            }
        }

        if(notOnCloud.size() > 0) {
            // This changes the caller's vector. For example, with ids {1,2,3} where 2 has no guid
            // and 3 had no tuple, ids becomes {1,3} and cloudIds becomes {1}.
            ids.removeAll(notOnCloud);
        }
        Vector<Long> cloudIds = new Vector<Long>(ids);
        cloudIds.removeAll(failedLocally);

        // With no scheduled task (not a GallavioMediaSyncSource, or no ids left), completion is
        // reported here as success, unless every item already failed locally. Otherwise it arrives
        // through the bus handler.
        boolean taskEndedCorrectly = deleteOnCloud(cloudIds);
        // pendingItemsCount only drops on local failures, so it is zero here only when
        // singleDeleteFailed has already reported the whole batch.
        if (!taskEndedCorrectly) {
            if (pendingItemsCount > 0) {
                deletesCompleted(cloudIds, -1);
            }
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cloud deletion fired");
            }
        }
    }

    /**
     * Removes every membership row whose item_guid column equals the item's guid; an item with a
     * null or empty guid is left untouched.
     */
    public void deleteOnMembership(Tuple item) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "deleteOnMembership");
        }
        String guid = MediaMetadataUtils.getItemGuid(item);  
		if (StringUtil.isNotNullNorEmpty(guid)) {
            Table membership = controller.getLabels().getLabelsMemberShipTable();            
            try {
                QueryFilter filter = membership.createQueryFilter();
                filter.setValueFilter(membership.getColIndexOrThrow("item_guid"), true, 0, guid);
                membership.open();
                membership.deleteMatching(filter);
            } catch (IOException ioe) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Unable to delete in the membership table: " + ioe.getMessage());
                }
            } finally {
            	// close runs even when open or deleteMatching threw, and any failure to close is
            	// ignored.
            	try {
                	membership.close();
                } catch (IOException ioe) {
                    //ignore
                }            	
            }
        }	                      
    }

    /**
     * Perform the local deletion in the local db
     */
    private boolean softDeleteOnDataBase(Tuple item) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "deleteOnDataBase");
        }

        // The flags are set on the caller's tuple before the update, so they stay set in memory
        // even if the write below fails.
        item.setField(metadata.getColIndexOrThrow("deleted"), 1l);
        item.setField(metadata.getColIndexOrThrow("dirty"), 1l);

        try {
            metadata.open();
            metadata.update(item);
        } catch (IOException ioe) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Unable to mark item as deleted in the metadata table: " + ioe.getMessage());
            }
            // Both I/O errors and constraint violations return false, and close is still attempted
            // in the finally block.
            return false;
        } catch (Table.ConstraintViolationException cve) {
            Log.error(TAG_LOG, "Unable to mark item as deleted in the metadata table: " + cve.getMessage());
            return false;
        } finally {
            try {
                metadata.close();
            } catch (IOException ioe) {
                //ignore
            }
        }
        return true;
    }

    /**
     * Perform the deletion on the cloud
     */
    private boolean deleteOnCloud(Vector<Long> ids) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Propagating deletion on the cloud");
        }

        boolean taskScheduled = false;
        // Returns true only when a task was handed to the executor; its result then comes back
        // through DeleteMessageHandler.
        if(refreshablePlugin.getSyncSource() instanceof GallavioMediaSyncSource && ids.size() > 0) {

            Task task = new ItemsDeleteTask(ids, metadata, excludedMetadata, controller);
            taskExecutor.scheduleTaskWithPriority(task, 20, TaskType.TYPE_DELETE);

            taskScheduled = true;

        }
        return taskScheduled;
    }


    private boolean isOnCloud(Tuple item) {
        // An item counts as on the cloud only when its guid column is defined in the tuple.
        return !item.isUndefined(metadata.getColIndexOrThrow("guid"));
    }

    /**
     * Records one local failure. When it is the last pending item, the batch finishes with a null
     * id list and code 1000. For example, 2 items that both lack a tuple bring pendingItemsCount
     * from 2 to 0 on the second call.
     */
    private void singleDeleteFailed(int errorCode) {
        pendingItemsCount --;
        failedCount++;
        lastErrorCode = errorCode;
        checkDeletesCompleted(null);
    }

    private void checkDeletesCompleted(Vector<Long> ids) {
        if (pendingItemsCount == 0) {
            deletesCompleted(ids, lastErrorCode);
        }
    }

    /**
     * ids may be null only when errorCode is not -1, as singleDeleteFailed passes it; the null
     * check on the log lines and the success loop below depend on that pairing.
     */
    private void deletesCompleted(Vector<Long> ids, int errorCode) {

        if (Log.isLoggable(Log.DEBUG) && ids != null) {
            Log.debug(TAG_LOG, "Deletes completed");
            Log.debug(TAG_LOG, "Number of success deletes: " + (ids.size() - failedCount));
            Log.debug(TAG_LOG, "Number of failed deletes: " + failedCount);
        }

        if (failedCount == 0) {
        }

        // -1 means success: each removed id gets a chance to pause the player before the success
        // notification is sent.
        if (errorCode == -1) {
            for(Long id:ids) {
                itemRemoved(id);
            }
            // the action was successful, make a suitable notification
            SuccessNotification.sendNew();
        } else {
            String details = getDetailedMessageFromErrorCode(errorCode);
            String detailedMessage;
            // The detailed template is used only when the error maps to something more specific
            // than the generic text. For example, 1001 puts the network error text in place of
            // ${ERROR_DETAIL}, while 1000 gets the generic message.
            if(localization.getLanguage("status_generic_error").equals(details)) {
                detailedMessage = localization.getLanguage("delete_failed_notification_generic_message");
            } else {
                detailedMessage = StringUtil.replaceAll(
                        localization.getLanguage("delete_failed_notification_detailed_message"),
                        "${ERROR_DETAIL}", details);
            }
            ErrorNotification.newInstance(localization.getLanguage("notification_action_delete_items"),
                    detailedMessage, ErrorNotification.PersistenceType.PERMANENT).send();
        }
    }

    /**
     * Pauses the plugin's player only when it is playing this exact item and its playback list is
     * empty; otherwise nothing happens.
     */
    private void itemRemoved(Long id) {

        ItemPlayer player = refreshablePlugin.getItemPlayer();

        // If the player is in playback state pause the music if the removed item is
        // the one being played.
        if (player != null && player.getStatus() == ItemPlayer.STATUS_PLAYING) {
            if (player.getCurrentItem().getId() == id) {
                if (player.getPlayback().size() == 0) {
                    player.pause();
                }
            }
        }

    }

    /**
     * 1001 and 1003 get their own status texts; any other code, including 1000 from local
     * failures, gets the generic error text.
     */
    private String getDetailedMessageFromErrorCode(int error) {
        return error == 1001 ? localization.getLanguage("status_network_error"):
            error == 1003 ? localization.getLanguage("status_payment_required"):
                localization.getLanguage("status_generic_error");
    }
}
