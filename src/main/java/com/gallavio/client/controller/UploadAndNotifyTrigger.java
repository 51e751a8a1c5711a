/*
 * Uploads a set of items and runs an action once every item has finished. start registers a fresh
 * bus handler for UploadTaskMessage and stores the action. For each item, it marks an already
 * remote item as complete, marks an item with no metadata tuple as failed, and schedules an upload
 * for the rest. Completion messages are routed to each stored action whose sync source and
 * remaining items match. When an action's last item finishes, it commits or aborts exactly once,
 * and the handler that processed the message unregisters itself. The actions list is guarded by
 * its own monitor, and a static list holds the registered handlers.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.BandwidthRescheduleStrategyProvider;
import com.gallavio.client.engine.ItemTask;
import com.gallavio.client.engine.ItemTaskMessage;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.Iterator;
import java.util.Vector;

public class UploadAndNotifyTrigger {

    /**
     * Built from the runtime class, so subclasses log under their own name.
     */
    private final String TAG_LOG = getClass().getSimpleName();

    /**
     * Static and shared by every trigger instance; it keeps each registered handler referenced
     * until that handler unregisters.
     */
    private static final Vector<UploadMessageHandler> messageHandlers = new Vector<UploadMessageHandler>();

    /**
     * Read by start and by bus handlers, so every access is done inside synchronized (actions).
     */
    private final Vector<ActionToPerformAfterUpload> actions = new Vector<ActionToPerformAfterUpload>();

    protected Controller controller;
    protected TaskExecutor networkTaskExecutor;

    public UploadAndNotifyTrigger(Controller controller) {
        this.controller = controller;
        this.networkTaskExecutor = controller.getNetworkTaskExecutor();
    }

    public void start(ActionToPerformAfterUpload action) {
        start(BandwidthSaverController.NetworkTransferPolicy.getCurrentNetworkPolicy(), action);
    }

    public void start(BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy, ActionToPerformAfterUpload action) {
        Class<UploadTaskMessage> messageType = UploadTaskMessage.class;
        UploadMessageHandler messageHandler = new UploadMessageHandler();
        // The handler is registered before any upload is scheduled, so a completion message cannot
        // arrive while no handler exists.
        BusService.registerMessageHandler(messageType, messageHandler);
        messageHandlers.add(messageHandler);

        // The lock is held for the whole loop, so a completion handled on another thread waits
        // until every item has been classified here.
        synchronized (actions) {
            actions.addElement(action);

            RefreshablePlugin refreshablePlugin = action.refreshablePlugin;

            for (Long itemId : action.itemsIds) {
                Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, refreshablePlugin.getMetadataTable());
                if (item != null) {
                    if (MediaMetadataUtils.isRemoteItem(item)) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Item has been already uploaded");
                        }
                        // Notify the action that the item has been uploaded
                        action.itemUploadCompleted(itemId);
                    } else {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Starting selective upload for item: " + itemId);
                        }

                        ItemUploadTask task = createItemUploadTask(itemId, refreshablePlugin, controller,
                                new BandwidthRescheduleStrategyProvider(), networkTransferPolicy);
                        networkTaskExecutor.scheduleTaskWithPriority(task, 50, TaskType.TYPE_UPLOAD);
                    }
                } else {
                    // An item missing from the metadata table counts as failed, so the action will
                    // end in commitAborted with uploadsFailed true.
                    action.failedItemsIds.add(itemId);
                    action.itemUploadCompleted(itemId);
                }
            }
            // This catches actions that finished during the loop. For example, with two items that
            // are both already remote, both complete here, remaining becomes empty and commit
            // runs. The action and its handler are then removed at once, because no bus message
            // will ever come.
            if (!action.pendingCommit()) {
                actions.removeElement(action);
                BusService.unregisterMessageHandler(messageType, messageHandler);
                messageHandlers.remove(messageHandler);
            }
        }
    }

    /**
     * A protected hook, so subclasses can supply another task. The task gets the plugin's sync
     * source, which matchesSource later compares by identity against the one carried in the
     * message.
     */
    protected ItemUploadTask createItemUploadTask(Long itemId, RefreshablePlugin refreshablePlugin,
            Controller controller, RescheduleStrategyProvider rescheduleStrategyProvider,
            BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {
        ItemUploadTask result = new ItemUploadTask(itemId, refreshablePlugin.getMetadataTable(),
                refreshablePlugin.getExcludedMetadataTable(), controller,
                rescheduleStrategyProvider, networkTransferPolicy);
        result.setSyncSource(refreshablePlugin.getSyncSource());
        return result;
    }

    private class UploadMessageHandler implements BusMessageHandler {

        @Override
        public void receiveMessage(BusMessage message) {
            if (message instanceof UploadTaskMessage) {
                UploadTaskMessage um = (UploadTaskMessage) message;
                // Only completion messages count; progress or other message codes for the same
                // item are ignored.
                if (um.getMessageCode() == ItemTaskMessage.MESSAGE_COMPLETED) {
                    Long itemId = um.getItemId();

                    synchronized (actions) {
                        Iterator<ActionToPerformAfterUpload> iterator = actions.iterator();
                        while (iterator.hasNext()) {
                            ActionToPerformAfterUpload action = iterator.next();
                            if (action.matchesSource(um.getSyncSource())) {
                                // matchesItem checks the remaining items, so a second completion
                                // for an item that was already counted is ignored.
                                if (action.matchesItem(itemId)) {
                                    if (action.pendingCommit()) {
                                        // Any error code other than ERROR_CODE_NONE is a failure,
                                        // and itemUploadFailed decides whether it is cancelled or
                                        // failed.
                                        if (um.getErrorCode() != ItemTask.ERROR_CODE_NONE) {
                                            // Upload failed
                                            action.itemUploadFailed(itemId, um.getErrorCode());
                                        } else {
                                            // Item upload done
                                            action.itemUploadSucceeded(itemId, um.getUploadStatus());
                                        }
                                    }
                                    if (!action.pendingCommit()) {

                                        // The removal goes through the iterator because the loop
                                        // is still walking actions; calling actions.remove here
                                        // would throw ConcurrentModificationException.
                                        iterator.remove();
                                        BusService.unregisterMessageHandler(UploadTaskMessage.class, this);
                                        messageHandlers.remove(this);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public boolean runOnSeparateThread() {
            return false;
        }
    }

    /**
     * Adapts an ActionCommitment into an action; with a null commitment, both commit and abort do
     * nothing.
     */
    public ActionToPerformAfterUpload createEmptyAction(RefreshablePlugin refreshablePlugin, Vector<Long> itemsIds, ActionCommitment actionCommitment) {
        return new UploadAndNotifyTrigger.ActionToPerformAfterUpload(refreshablePlugin, itemsIds) {
            @Override
            protected void commit() {
                if(actionCommitment != null) {
                    actionCommitment.commit();
                }
            }

            @Override
            protected void commitAborted(boolean uploadsFailed, boolean uploadsPending) {
                if(actionCommitment != null) {
                    actionCommitment.commitAborted(uploadsFailed, uploadsPending);
                }
            }
        };
    }

    /**
     * An inner, non-static class, because its constructor reads localization and configuration
     * from the enclosing trigger's controller.
     */
    public abstract class ActionToPerformAfterUpload {

        private final String TAG_LOG = ActionToPerformAfterUpload.class.getSimpleName();

        /**
         * Guards commitDone and the update of remainingItemsIds, so the decision to commit or
         * abort is made only once, even when completions race.
         */
        private final Object commitLock = new Object();
        private boolean commitDone = false;
        private int lastErrorCode;

        protected RefreshablePlugin refreshablePlugin;
        protected Vector<Long> itemsIds;
        protected Vector<Long> remainingItemsIds;
        protected Localization localization;
        protected Configuration configuration;

        private Vector<Long> succeededItemsIds;
        private Vector<Long> failedItemsIds;
        private Vector<Long> cancelledItemsIds;
        private Vector<Long> pendingItemsIds;
        private Vector<Long> infectedItemsIds;
        private Vector<Long> illicitItemsIds;

        public ActionToPerformAfterUpload(RefreshablePlugin refreshablePlugin,
                Vector<Long> itemsIds) {

            this.refreshablePlugin = refreshablePlugin;
            this.itemsIds = itemsIds;
            // A copy, so removing finished items does not change the caller's itemsIds, which
            // subclasses still pass to their commit tasks.
            this.remainingItemsIds = new Vector<Long>(itemsIds);
            this.localization = controller.getLocalization();
            this.configuration = controller.getConfiguration();

            succeededItemsIds = new Vector<Long>();
            failedItemsIds = new Vector<Long>();
            cancelledItemsIds = new Vector<Long>();
            pendingItemsIds = new Vector<Long>();
            infectedItemsIds = new Vector<Long>();
            illicitItemsIds = new Vector<Long>();

        }

        public boolean pendingCommit() {
            synchronized (commitLock) {
                return !commitDone;
            }
        }

        public void itemUploadSucceeded(Long itemId, long uploadStatus) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "itemUploadSucceeded itemId=" + itemId +" uploadStatus="+uploadStatus);
            }
            // Only ITEM_COMPLETELY_UPLOADED counts as success; any status other than infected or
            // illicit is treated as pending and makes the action abort with uploadsPending true.
            if(uploadStatus == MediaMetadata.ITEM_COMPLETELY_UPLOADED) {
                succeededItemsIds.add(itemId);
            } else if(uploadStatus == MediaMetadata.ITEM_INFECTED) {
                infectedItemsIds.add(itemId);
            } else if(uploadStatus == MediaMetadata.ITEM_ILLICIT) {
                illicitItemsIds.add(itemId);
            } else {
                pendingItemsIds.add(itemId);
            }
            itemUploadCompleted(itemId);
        }

        public void itemUploadFailed(Long itemId, int errorCode) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "itemUploadFailed: " + itemId);
            }
            // 1004: the upload was interrupted
            if(errorCode == ItemTask.ERROR_CODE_CANCELLED) {
                cancelledItemsIds.add(itemId);
            } else {
                failedItemsIds.add(itemId);
            }
            this.lastErrorCode = errorCode;
            itemUploadCompleted(itemId);
        }

        /**
         * Example: with items {1, 2}, item 1 completes fully and item 2 comes back infected. The
         * remaining list becomes empty, failedUploads is true and pendingUploads is false, so
         * commitAborted(true, false) runs.
         */
        private void itemUploadCompleted(Long itemId) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "itemUploadCompleted: " + itemId);
            }
            synchronized (commitLock) {
                // Once commitDone is set, later completions for this action change nothing.
                if (!commitDone) {
                    remainingItemsIds.remove(itemId);
                    if (remainingItemsIds.isEmpty()) {
                        // Cancelled, infected and illicit items count as failures. Failed and pending uploads
                        // both abort and are reported separately.
                        boolean failedUploads = !failedItemsIds.isEmpty() || !cancelledItemsIds.isEmpty() || !infectedItemsIds.isEmpty() || !illicitItemsIds.isEmpty();
                        boolean pendingUploads = !pendingItemsIds.isEmpty();
                        if (!failedUploads && !pendingUploads) {
                            //Success case
                            commit();
                        } else {
                            commitAborted(failedUploads, pendingUploads);
                        }
                        // Set after commit or commitAborted returns, and those run while
                        // commitLock is held, so pendingCommit blocks until they finish.
                        commitDone = true;
                    }
                }
            }
        }

        private boolean matchesItem(Long itemId) {
            return remainingItemsIds.contains(itemId);
        }

        private boolean matchesSource(SyncSource source) {
            return refreshablePlugin.getSyncSource() == source;
        }

        /**
         * The default only logs; subclasses that override it can call super to keep the log.
         */
        protected void commitAborted(boolean uploadsFailed, boolean uploadsPending) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Commit aborted");
            }
        }

        protected abstract void commit();
    }

    /**
     * Callback pair used by createEmptyAction: commit when every item has succeeded, commitAborted
     * otherwise.
     */
    public interface ActionCommitment {
        void commit();
        void commitAborted(boolean uploadsFailed, boolean uploadsPending);
    }
}
