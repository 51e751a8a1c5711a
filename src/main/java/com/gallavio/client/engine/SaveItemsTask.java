package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Saves items one at a time: one download is scheduled, then the task waits for its completion
 * message before scheduling the next.
 */
public class SaveItemsTask extends BasicTask {

    private static final String TAG_LOG = SaveItemsTask.class.getSimpleName();

    // List of all the handlers created by the various istances of this class
    private final static Vector<BusMessageHandler> busMessageHandlers = new Vector<BusMessageHandler>();

    // The items to save
    private final List<Long> itemsIds;

    // The directory where to save the files
    private final String forcedDirectory;

    // The refreshable plugin where the items belong to
    private final RefreshablePlugin refreshablePlugin;

    // The table containing the metadata
    private final Table metadata;

    // The callback
    private final Runnable saveCompletedCallback;

    // The list of pending saves
    private final Vector<Long> pendingSaves = new Vector<Long>();

    // Counters for the number of saves and of the failures
    private int successCount;
    private int failedCount;

    // Have we got a deviceFull status?
    private boolean deviceFull = false;

    // The reference to the controller for the client
    private final Controller controller;

    private final TaskExecutor taskExecutor;

    // The localization to display names/descriptions
    private final Localization localization;

    //last error code returned by the failed task
    private int lastErrorCode;

    /**
     * Constructor
     *
     * @param itemsIds the identifiers of the items to be saved
     * @param forcedDirectory the path where to save the contents of the items to. If
     *        null, the item is saved in the default
     *        directory of the corresponding multimedia type.
     * @param refreshablePlugin the plugin the items belong to
     * @param saveCompletedCallback a callback to run at the end of the save
     *                              process (successful or not).
     * @param controller the reference to the controller for the client.
     */
    public SaveItemsTask(List<Long> itemsIds,
                    String forcedDirectory,
                    RefreshablePlugin refreshablePlugin,
                    Runnable saveCompletedCallback,
                    Controller controller) {
        this.itemsIds = itemsIds;
        this.forcedDirectory = forcedDirectory;
        this.refreshablePlugin = refreshablePlugin;
        this.metadata = refreshablePlugin.getMetadataTable();
        this.saveCompletedCallback = saveCompletedCallback;
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.taskExecutor = controller.getNetworkTaskExecutor();
    }

    /**
     * The handler is registered before any download is scheduled, so no completion message can be
     * missed. Counters are reset so a rerun starts fresh.
     */
    public void run() {

        SaveMessageHandler messageHandler = new SaveMessageHandler();
        busMessageHandlers.addElement(messageHandler);

        BusService.registerMessageHandler(DownloadTaskMessage.class, messageHandler);

        successCount = 0;
        failedCount = 0;
        deviceFull = false;
        lastErrorCode = ItemTask.ERROR_CODE_NONE;
        // Downloads follow itemsIds order; the head of pendingSaves is always the item in flight.
        pendingSaves.addAll(itemsIds);

        BusService.sendMessage(new SaveItemsTaskStartedMessage(this));

        while (!pendingSaves.isEmpty()) {
            // The id is captured before scheduling so the check below tests this item even if the
            // handler removes it in the meantime.
            Long scheduledItemId = pendingSaves.get(0);
            scheduleNextDownload();


            // Here we wait for the handler to be notified upon the completion
            // of a download in order to schedule the next one.
            // In order to avoid losing notifications we use a synchronized
            // block. The download could complete before we get the lock, so
            // the list is checked AFTER acquiring the lock and BEFORE waiting.
            synchronized(pendingSaves) {
                try {
                    if (pendingSaves.contains(scheduledItemId)) {
                        pendingSaves.wait();
                    }
                } catch (InterruptedException ie) {
                    // User interrupted the operation.
                    break;
                }
            }
        }

        if (busMessageHandlers.removeElement(messageHandler)) {
            BusService.unregisterMessageHandler(DownloadTaskMessage.class, messageHandler);
        }

        savesCompleted();
    }


    /**
     * Returns whether the item is currently being downloaded for save
     * @param itemId the identifier of the item
     * @param refreshablePlugin the plugin the item belongs to
     * @return true if the item belongs to this task's plugin and its save is pending
     */
    public boolean isItemDownloadPending(Long itemId, RefreshablePlugin refreshablePlugin) {
        return (refreshablePlugin!=null &&
                refreshablePlugin.getId() == this.refreshablePlugin.getId() &&
                pendingSaves.contains(itemId)
                );
    }

    /**
     * Example: "com.gallavio.client.engine.SaveItemsTask-<tag>-4-7" for items 4 and 7.
     */
    public String getId() {
        StringBuffer id = new StringBuffer(SaveItemsTask.class.getName());
        id.append("-").append(refreshablePlugin.getTag());
        for (Long itemId : itemsIds) {
            id.append("-").append(itemId);
        }
        return id.toString();
    }

    // The operation performed when all the saves have completed
    private void savesCompleted() {
        // With no success and no failure, nothing is notified and the callback is not run. The
        // device-full flag is cleared in every case.
        try {
            boolean success = failedCount == 0;
            if (success && successCount == 0) {
                return;
            }
            sendNotificationMessage(success);

            if (deviceFull) {
                controller.notifyClientFull();
            }

            if (saveCompletedCallback != null) {
                saveCompletedCallback.run();
            }
        } finally {
            deviceFull = false;
        }
    }

    private void sendNotificationMessage(boolean success) {
        if (!success) {

            String detailedMessage;
            // Only the last failure's error code chooses the message. Code 1009 adds the local
            // storage detail; any other code gets the generic text.
            if (lastErrorCode == ItemTask.ERROR_CODE_DEVICE_STORAGE_ERROR) {
                detailedMessage = localization.getLanguage("save_to_gallery_failed_notification_details");
                detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", localization.getLanguage("status_local_storage_error"));
            } else {
                detailedMessage = localization.getLanguage("save_to_gallery_failed_notification_generic");
            }
            String action = localization.getLanguage("notification_action_save_items");
            ErrorNotification.newInstance(action, detailedMessage, ErrorNotification.PersistenceType.PERMANENT).send();
        } else {
            SuccessNotification.sendNew();
        }
    }

    // Schedules a download to local.
    private void scheduleNextDownload() {

        if(!pendingSaves.isEmpty()) {
            Tuple item = MediaMetadataUtils.retrieveItemTuple(pendingSaves.get(0) , metadata);
            saveSingleItem(item, forcedDirectory);
        }
    }

    // Save a single item and fire a notification
    private void saveSingleItem(Tuple item, String forcedDirectory) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "saveSingleItemCore");
        }

        String targetDirectory;

        if (forcedDirectory != null) {
            targetDirectory = forcedDirectory;
        } else {
            // Null when the type has no default directory or it cannot be created; the download
            // task then receives a null target.
            targetDirectory = checkDirectory(MediaTypePluginManager.getLocalDefaultDirectory(item));
        }

        ItemDownloadTask downloadTask = createDownloadTaskIfNotAlreadyScheduled(item, targetDirectory);
        if (downloadTask != null) {
            taskExecutor.scheduleTaskWithPriority(downloadTask, 80, TaskType.TYPE_DOWNLOAD);
        } else {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Download already in progress");
            }
        }
    }

    private String checkDirectory(File directory) {
        if (directory != null && ensureDirectoryCreation(directory)) {
            return directory.getPath();
        } else {
            return null;
        }
    }

    private boolean ensureDirectoryCreation(File directory) {
        if (!directory.exists()) {
            return directory.mkdirs();
        }
        return true;
    }

    private ItemDownloadTask createDownloadTaskIfNotAlreadyScheduled(Tuple item, String targetDirectory) {
        ItemDownloadTask task = createDownloadTask(item, targetDirectory);
        TaskExecutor networkTaskExecutor = controller.getNetworkTaskExecutor();
        // A fresh task is built only to look up an equal one in the executor. If one exists,
        // nothing is scheduled and the run loop waits for that task's completion message instead.
        if (networkTaskExecutor.findTask(task) != null) {
            task = null;
        }
        return task;
    }

    private ItemDownloadTask createDownloadTask(Tuple item, String targetDirectory) {
        Long itemId = (Long)item.getKey();
        String itemName = SaveItemsFileNameGenerator.getFileNameForTuple(item);
        String itemUrl = item.getStringField(item.getColIndexOrThrow("item_remote_url"));
        
        return refreshablePlugin.createDownloadItemToGalleryTask(itemUrl,
                                                  itemName,
                                                  itemId,
                                                  targetDirectory,
                                                  getTempDirectory(),
                                                  metadata,
                                                  new BandwidthRescheduleStrategyProvider());
    }

    private String getTempDirectory() {
        return refreshablePlugin.getTempDirectory();
    }
    
    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }
    
    public List<Long> getItemsIds() {
        return itemsIds;
    }
    
    /**
     * This handler tracks the completion of the item downloads, counting
     * successes and failures and waking up the task when a save completes
     */
    private class SaveMessageHandler implements BusMessageHandler {

        public void receiveMessage(BusMessage message) {
            if (message instanceof DownloadTaskMessage) {

                DownloadTaskMessage dm = (DownloadTaskMessage)message;
                Long itemId = dm.getItemId();
                if(pendingSaves.contains(itemId)) {
                    if(dm.isDeviceFull()) {
                        deviceFull = true;
                    }
                    // Only message code 3 ends an item's save. Other codes for a pending item can
                    // only raise the device-full flag.
                    if(dm.getMessageCode() == ItemTaskMessage.MESSAGE_COMPLETED) {
                        if(dm.isFailed()) {
                            lastErrorCode = dm.getErrorCode();
                            failedCount++;
                        } else {
                            successCount++;
                        }
                        // Removal and notify happen under the same lock the run loop waits on, so
                        // the wake-up cannot slip between its check and its wait.
                        synchronized(pendingSaves) {
                            pendingSaves.remove(itemId);
                            pendingSaves.notify();
                        }
                    }

                    // The handler unregisters itself once the last pending save has completed.
                    if(pendingSaves.isEmpty()) {
                        // Clean up
                        busMessageHandlers.removeElement(this);
                        BusService.unregisterMessageHandler(DownloadTaskMessage.class, this);
                    }
                }
            }
        }

        /**
         * Messages are handled on the thread that sends them.
         */
        public boolean runOnSeparateThread() {
            return false;
        }
    }
}
