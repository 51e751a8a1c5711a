/*
 * Saves a selection of metadata items to the device. saveItems asks the user to confirm large
 * selections, then starts a background thread that keeps only ids whose metadata row exists and
 * whose item_path is not already on disk, while tracking the largest item size. The surviving ids
 * go through the bandwidth saver, whose continuation stores them with the callbacks in the shared
 * saveToInfo field and then either opens the save-to screen or saves at once. triggerSaveAction
 * reads saveToInfo and schedules a SaveItemsTask. It is reached either directly or through
 * receiveSaveToResult after the user picks a directory.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.SaveItemsTask;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import java.io.File;
import java.util.Vector;

/**
 * Handles general download requests to be saved to device.
 */
public class SaveItemsHandler implements SaveToResultReceiver {

    private static final String TAG_LOG = SaveItemsHandler.class.getSimpleName();

    /**
     * Item count at which saveItems asks for confirmation: 10 ids prompt the user, 9 start
     * immediately.
     */
    private final int DOWNLOAD_CONFIRMATION_DIALOG_MIN_SIZE = 10;

    /**
     * The progress dialog appears only for strictly more ids than this, so 100 ids show none and
     * 101 show it.
     */
    private final int DOWNLOAD_PROGRESS_DIALOG_MIN_SIZE = 100;

    /**
     * Written by the bandwidth-saver continuation and read later by triggerSaveAction, possibly
     * after a trip through the save-to screen. It holds only the latest request, so a second save
     * started before the first reaches triggerSaveAction overwrites it.
     */
    private SaveToInfo saveToInfo;

    private final RefreshablePlugin refreshablePlugin;

    private final Table metadata;
    private final Localization localization;
    private final DisplayManager displayManager;
    private final Controller controller;
    private final TaskExecutor taskExecutor;

    public SaveItemsHandler(RefreshablePlugin refreshablePlugin, Controller controller) {
        this.refreshablePlugin = refreshablePlugin;

        this.metadata = refreshablePlugin.getMetadataTable();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.controller = controller;
        // Save tasks are scheduled on the controller's network executor, even though they are
        // typed as local operations.
        this.taskExecutor = controller.getNetworkTaskExecutor();
    }

    public void saveItems(Vector<Long> itemsIds, boolean saveToSourceDefaultDirectory, Screen screen) {
        saveItems(itemsIds, saveToSourceDefaultDirectory, screen, null, null);
    }

    /**
     * Either callback may be null. The triggered callback runs when the save task is scheduled,
     * and the completed callback is handed to SaveItemsTask.
     */
    public void saveItems(Vector<Long> itemsIds, boolean saveToSourceDefaultDirectory, Screen screen,
            Runnable saveActionTriggeredCallback, Runnable saveActionCompletedCallback) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "saveItems");
        }

        // Wrapping the thread start in a Runnable lets the same action serve as the dialog's
        // confirm action or run directly.
        Runnable continueAction = new Runnable() {
            public void run() {
                new SaveItemsThread(itemsIds, saveToSourceDefaultDirectory,
                        screen, saveActionTriggeredCallback,
                        saveActionCompletedCallback).start();
            }
        };

        // Only continueAction is given as an answer action; null is passed beside the cancel
        // label, so declining starts nothing.
        if (itemsIds.size() >= DOWNLOAD_CONFIRMATION_DIALOG_MIN_SIZE) {
            // If there is a significant number of items to download ask the user
            // to confirm before proceeding
            displayManager.askGeneralTwoAnswersQuestion(screen,
                    localization.getLanguageWithNumber("download_confirmation_message",
                        refreshablePlugin.getTag(), itemsIds.size()),
                        continueAction,
                        localization.getLanguage("dialog_ok"),
                        null,
                        localization.getLanguage("dialog_cancel"),
                        0);

        }
        else {
            continueAction.run();
        }
    }

    /**
     * Metadata lookups and file existence checks run on this thread, not on the caller's.
     */
    private class SaveItemsThread extends Thread {
        /**
         * Volatile because the progress dialog's cancel runnable sets it from another thread, and
         * run() reads it after the loop.
         */
        private volatile boolean saveCancelled = false;

        private final Vector<Long> itemsIds;
        private final boolean saveToSourceDefaultDirectory;
        private final Screen screen;
        private final Runnable saveActionTriggeredCallback;
        private final Runnable saveActionCompletedCallback;

        public SaveItemsThread(Vector<Long> itemsIds, boolean saveToSourceDefaultDirectory,
                Screen screen, Runnable saveActionTriggeredCallback, Runnable saveActionCompletedCallback) {

            this.itemsIds = itemsIds;
            this.saveToSourceDefaultDirectory = saveToSourceDefaultDirectory;
            this.screen = screen;
            this.saveActionTriggeredCallback = saveActionTriggeredCallback;
            this.saveActionCompletedCallback = saveActionCompletedCallback;
        }

        @Override
        public void run() {
            Vector<Long> itemsToDownloadIds = new Vector<Long>();
            long maxSize = 0;

            int pdialogId = -1;
            if (itemsIds.size() > DOWNLOAD_PROGRESS_DIALOG_MIN_SIZE) {
                pdialogId = displayManager.showProgressDialog(
                        screen, localization.getLanguage("message_please_wait"), new Runnable() {

                            public void run() {
                                saveCancelled = true;
                            }

                        });
            }

            // Cancelling does not stop this loop; it only skips the work after it. Ids with no
            // tuple are dropped silently, and items already on disk are left out of both the
            // download list and the size maximum.
            for (Long itemId : itemsIds) {
                Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);

                if (item != null) {
                    String itemPath = item.getStringFieldOrNullIfUndefined(metadata.getColIndexOrThrow("item_path"));
                    MediaUtils mediaUtils = controller.getMediaUtils();
                    if (!mediaUtils.itemExists(itemPath)) {
                        itemsToDownloadIds.add(itemId);
                        long size = getItemSize(item);
                        if (size > maxSize) {
                            maxSize = size;
                        }
                    }
                }
            }
            // If the user cancelled, the thread ends here and nothing is saved.
            if (!saveCancelled) {
                if (pdialogId >= 0) {
                    displayManager.dismissProgressDialog(screen, pdialogId);
                }

                // Reached when every selected item already exists locally or has no metadata row.
                if (itemsToDownloadIds.isEmpty()) {

                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "All items have been already downloaded");
                    }

                    displayManager.showMessage(screen,
                            localization.getLanguage("option_download_selected_with_no_could_item"));
                } else {

                    // Copied into a final local so the anonymous bandwidth-saver task can read it.
                    final long finalMaxSize = maxSize;
                    BandwidthSaverController.ContinueTask continueAction = new BandwidthSaverController.ContinueTask() {
                        public void run(boolean bwsCheckWasNeeded) {
                            saveToInfo = new SaveToInfo(itemsToDownloadIds,
                                    saveActionTriggeredCallback,
                                    saveActionCompletedCallback);
                            if (!saveToSourceDefaultDirectory) {
                                promptSaveToScreen(screen);
                            } else {
                                triggerSaveAction(null, screen);
                            }
                        }
                        // Reports whether any pending item exceeds the saver's threshold. With
                        // sizes of 3 MB and 8 MB and a 5 MB threshold, maxSize is 8 MB and the
                        // result is true. A Facebook item makes maxSize Long.MAX_VALUE, so the
                        // result is true for any smaller threshold.
                        public boolean transfersItemsBiggerThan(long size) {
                            return finalMaxSize > size;
                        }
                    };
                    BandwidthSaverController bsc = controller.getBandwidthSaverController();
                    bsc.performTaskUnderBandwidthSaverControl(screen,
                            continueAction,
                            true,
                            false,
                            false);
                }
            }
        }

    }

    /**
     * The size is used only for the bandwidth-saver comparison, not for the save itself.
     */
    private long getItemSize(Tuple item) {
        if (MediaMetadataUtils.isFacebookItem(item)) {
            // Return max long to make sure bandwidth saver will be called
            // on facebook items
            return Long.MAX_VALUE;
        }
        return item.getLongField(item.getColIndexOrThrow("size"));
    }

    private void promptSaveToScreen(Screen screen) {
        displayManager.showScreenFromParent(Controller.ScreenID.SAVE_TO_SCREEN_ID,
                                            refreshablePlugin,
                                            screen);
    }

    /**
     * Called with the directory chosen on the save-to screen. A null directory saves nothing and
     * leaves saveToInfo unchanged.
     */
    public void receiveSaveToResult(File saveToDirectory, Screen screen) {
        if (saveToDirectory != null) {
            triggerSaveAction(saveToDirectory.getPath(), screen);
        }
    }

    /**
     * A null forcedDirectory is the default-directory path and is passed through to SaveItemsTask
     * as is. The order is: toast, then the triggered callback, then scheduling, then the optional
     * directory monitor.
     */
    private void triggerSaveAction(String forcedDirectory, Screen screen) {
        if (saveToInfo == null) {
            Log.error(TAG_LOG, "No information to trigger download");
            return;
        }

        showSavingMessage(screen);

        if (saveToInfo.saveActionTriggeredCallback != null) {
            saveToInfo.saveActionTriggeredCallback.run();
        }

        // Start a task to save the items
        SaveItemsTask saveItemsTask = new SaveItemsTask(saveToInfo.itemsIds, forcedDirectory, refreshablePlugin,
                saveToInfo.saveActionCompletedCallback, controller);
        // Scheduling is asynchronous, so the triggered callback has already run before saving
        // starts, and completion is reported by the task itself.
        taskExecutor.scheduleTaskWithPriority(saveItemsTask, 80, TaskType.TYPE_LOCAL_OPERATION);

        // Only a source plugin saving to an explicitly chosen directory gets a file storage
        // monitor; default-directory saves get none.
        if ((refreshablePlugin instanceof SourcePlugin) && (forcedDirectory != null)) {
            // if forcedDirectory!= null a directory has been selected from "select directory screen"
            ((SourcePlugin)refreshablePlugin).startFileStorageMonitorForDirectory(forcedDirectory);
        }

    }


    /**
     * A null screen only skips the toast; the save still proceeds.
     */
    private void showSavingMessage(Screen screen) {
        if(screen != null) {
            String message = localization.getLanguage("save_to_device_toast");
            displayManager.showMessage(screen, message);
        }
    }

    /**
     * Carries a pending request from the bandwidth check or save-to screen to triggerSaveAction.
     */
    private static class SaveToInfo {

        public Vector<Long> itemsIds = new Vector<Long>();

        public Runnable saveActionTriggeredCallback;
        public Runnable saveActionCompletedCallback;

        public SaveToInfo(Vector<Long> itemsIds,
                Runnable saveActionTriggeredCallback, Runnable saveActionCompletedCallback) {
            this.itemsIds = itemsIds;
            this.saveActionTriggeredCallback = saveActionTriggeredCallback;
            this.saveActionCompletedCallback = saveActionCompletedCallback;
        }

    }

}
