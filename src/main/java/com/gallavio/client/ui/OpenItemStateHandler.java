/*
 * Works out which status banner to show for an opened media item, and its localized text.
 * computeOpenItemState first checks the network task executor for a pending download, then for a
 * pending upload, and takes the first state either one reports. Only when both return null does it
 * fall back to the download monitor and to whether the file exists locally.
 * computeOpenItemStateInfo turns a state into text through a fixed map of localization keys.
 * Connection state is read once in computeOpenItemState and passed down, while the refreshable
 * plugin scopes every task and monitor lookup to its sync source and id.
 */
package com.gallavio.client.ui;

import com.gallavio.client.configuration.BandwidthSaverStatus;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.SaveItemsTask;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.concurrent.Task;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class OpenItemStateHandler {
    
    private static final String TAG_LOG = OpenItemStateHandler.class.getSimpleName();
    
    /**
     * Maps each state that gets a banner to its localization key; DEFAULT_STATE and any other
     * unmapped state have no entry, so their info text is null.
     */
    private static final Map<OpenItemScreen.OpenItemState, String> 
                                             OPEN_ITEM_STATE_INFO_MAP = new HashMap<>();
    
    static {
        OPEN_ITEM_STATE_INFO_MAP
                .put(OpenItemScreen.OpenItemState.UPLOADING, "open_item_infobar_uploading");
        OPEN_ITEM_STATE_INFO_MAP
                .put(OpenItemScreen.OpenItemState.SAVING, "open_item_infobar_saving");
        OPEN_ITEM_STATE_INFO_MAP
                .put(OpenItemScreen.OpenItemState.NEED_WIFI_TO_UPLOAD, "open_item_infobar_notuploaded_pendingwifi");
        OPEN_ITEM_STATE_INFO_MAP
                .put(OpenItemScreen.OpenItemState.NEED_WIFI_TO_DOWNLOAD, "open_item_infobar_notdownloaded_pendingwifi");
        OPEN_ITEM_STATE_INFO_MAP
                .put(OpenItemScreen.OpenItemState.NEED_NETWORK_TO_UPLOAD, "open_item_infobar_notuploaded_pendingnetwork");
        OPEN_ITEM_STATE_INFO_MAP
                .put(OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE, "open_item_infobar_quota_exceeded");
        OPEN_ITEM_STATE_INFO_MAP.put(OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE_SUBS_ENABLED,
                "open_item_infobar_quota_exceeded_subscriptions_enabled");
        OPEN_ITEM_STATE_INFO_MAP
                .put(OpenItemScreen.OpenItemState.REMOTE_ITEM, "open_item_infobar_not_saved_on_device");
    }
    
    private final Controller controller;
    /**
     * Supplies the sync source and plugin id that limit task and monitor lookups to this item's
     * source.
     */
    private final RefreshablePlugin refreshablePlugin;
    
    public OpenItemStateHandler(Controller controller, RefreshablePlugin refreshablePlugin) {
        this.controller = controller;
        this.refreshablePlugin = refreshablePlugin;
    }
    
    /**
     * Derives the state with computeOpenItemState, then its text, so a null item yields
     * DEFAULT_STATE and thus null text.
     */
    public String computeOpenItemStateInfo(Tuple item) {
        OpenItemScreen.OpenItemState state = computeOpenItemState(item);
        return computeOpenItemStateInfo(state);
    }
    
    public String computeOpenItemStateInfo(OpenItemScreen.OpenItemState openItemState) {
        String localizationKey = OPEN_ITEM_STATE_INFO_MAP.get(openItemState);
        // An unmapped state gives a null key, and this check then returns null instead of asking
        // the localization for a missing key.
        return StringUtil.isNotNullNorEmpty(localizationKey) ? 
                controller.getLocalization().getLanguage(localizationKey) 
                : null;
    }
    
    /**
     * Compute the open item state.
     */
    public OpenItemScreen.OpenItemState computeOpenItemState(Tuple item) {
        // A null item has no key to look tasks up by, so it gets the neutral state.
        if (item == null) {
            return OpenItemScreen.OpenItemState.DEFAULT_STATE;
        }
        
        OpenItemScreen.OpenItemState resultDownloadState;
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        boolean isConnected = networkStatus.isConnected();
        boolean isBwsEnabled = controller.getConfiguration().isBandwidthSaverEnabled();
        
        // The cast requires the item key to be a Long; any other key type throws
        // ClassCastException here.
        ItemDownloadTask dt = findItemDownloadTask((Long) item.getKey(),
                refreshablePlugin.getSyncSource(), controller);
        // Downloads take priority: a non-null result ends the search before uploads are
        // considered.
        resultDownloadState = checkPendingDownloads(item, dt, isBwsEnabled, isConnected);
        
        if (resultDownloadState != null) {
            return resultDownloadState;
        }
        
        ItemUploadTask ut = findItemUploadTask((Long) item.getKey(),
                refreshablePlugin.getSyncSource(), controller);
        OpenItemScreen.OpenItemState resultUploadState
                = checkPendingUploads(item, ut, isBwsEnabled, isConnected);
        
        if (resultUploadState != null) {
            return resultUploadState;
        }
        
        // Reached only when neither downloads nor uploads report a state; a scheduled monitor
        // operation counts as saving, and otherwise a path with no local file means the item is
        // only remote.
        String itemPath
                = item.getStringField(item.getColIndexOrThrow("item_path"));
        MediaUtils mediaUtils = controller.getMediaUtils();
        OpenItemScreen.OpenItemState state = OpenItemScreen.OpenItemState.DEFAULT_STATE;
        if (controller.getDownloadMonitor().isItemScheduleToPreformOperation(
                refreshablePlugin.getId(), (Long) item.getKey())) {
            state = OpenItemScreen.OpenItemState.SAVING;
        } else if (!mediaUtils.itemExists(itemPath)) {
            state = OpenItemScreen.OpenItemState.REMOTE_ITEM;
        }
        return state;
    }

    /**
     * Returns the download-related state, or null when nothing applies so that the caller goes on
     * to uploads.
     */
    protected OpenItemScreen.OpenItemState checkPendingDownloads(Tuple item, ItemDownloadTask dt, boolean isBwsEnabled, boolean isConnected) {
        // With bandwidth saver on, a queued download that the executor is not going to run is
        // waiting for wifi.
        if (isBwsEnabled && (dt != null) && !dt.isTaskGoingToExecute()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item download is pending until wifi is available.");
            }
            return OpenItemScreen.OpenItemState.NEED_WIFI_TO_DOWNLOAD;
        } else if (dt != null && isConnected && isRunning(dt)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item download pending, attaching to it");
            }
            return OpenItemScreen.OpenItemState.SAVING;
        } else {
            // Without a running download, a SaveItemsTask still holding this item also counts as
            // saving, but only while connected.
            boolean saveItemScheduled = getSaveItemScheduled((Long) item.getKey());
            if (saveItemScheduled && isConnected) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Item save pending, attaching to it");
                }
                return OpenItemScreen.OpenItemState.SAVING;
            }
        }
        return null;
    }
    
    /**
     * Returns the upload-related state, or null when nothing applies.
     */
    protected OpenItemScreen.OpenItemState checkPendingUploads(Tuple item, ItemUploadTask ut,
                                                               boolean isBwsEnabled, boolean isConnected) {
        if (isBwsEnabled && (ut != null) && !ut.isTaskGoingToExecute()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item upload is pending until wifi is available");
            }
            return OpenItemScreen.OpenItemState.NEED_WIFI_TO_UPLOAD;
        } else if (ut != null && !isConnected) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item upload is pending until network is available");
            }
            return OpenItemScreen.OpenItemState.NEED_NETWORK_TO_UPLOAD;
        } else if (ut != null && isConnected) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item upload pending, attaching to it");
            }
            return OpenItemScreen.OpenItemState.UPLOADING;
        } else {
            NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
            BandwidthSaverStatus bwsController = controller.getBandwidthSaverController();
            Long uploadStatus = item.getLongFieldOrNullIfUndefined(
                    item.getColIndexOrThrow("upload_content_status"));
            if (uploadStatus != null && uploadStatus.longValue() != MediaMetadata.ITEM_COMPLETELY_UPLOADED &&
                    uploadStatus.longValue() != MediaMetadata.ITEM_COPYRIGHTED) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Item is not uploaded");
                }
                Long syncStatus = item.getLongFieldOrNullIfUndefined(
                        item.getColIndexOrThrow("sync_status"));
                // Sync status 2 maps to a quota state; the subscriptions variant is chosen only
                // when subscriptions are enabled and the subscription button is available.
                if (syncStatus!= null && (syncStatus.longValue() == 2L)) {
                    return (controller.getConfiguration().getSubscriptionsEnabled() &&
                            controller.getCustomization().isSubscriptionButtonAvailable()) ?
                            OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE_SUBS_ENABLED :
                            OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE;
                }
                boolean wifiConnected = networkStatus.isWiFiConnected();
                // On wifi, an item that is not uploaded is reported as uploading even without a
                // queued task.
                if (wifiConnected) {
                    return OpenItemScreen.OpenItemState.UPLOADING;
                } else {
                    int bwsStatus = bwsController.getBandwidthSaverStatus();
                    long bwsMaxSize = controller.getCustomization()
                            .getMaxAllowedFileSizeThresholdForBWS();
                    // Status 2: only large items wait for wifi; status 1: everything waits for wifi
                    boolean bwsLargeItems
                            = bwsStatus == 2;
                    long itemSize = item.getLongField(item.getColIndexOrThrow("size"));
                    // Example: status 2, threshold 10000 and size 25000 gives NEED_WIFI_TO_UPLOAD;
                    // with size 5000 the result is null on a mobile connection and
                    // NEED_NETWORK_TO_UPLOAD when offline.
                    boolean cannotUploadDueToPendingWifi
                            = (bwsStatus == 1)
                            || (bwsLargeItems && (itemSize > bwsMaxSize));
                    if (cannotUploadDueToPendingWifi) {
                        return OpenItemScreen.OpenItemState.NEED_WIFI_TO_UPLOAD;
                    } else if (!isConnected) {
                        return OpenItemScreen.OpenItemState.NEED_NETWORK_TO_UPLOAD;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Delegates to the network task executor's own running check for this task.
     */
    private boolean isRunning(ItemDownloadTask dt) {
        return controller.getNetworkTaskExecutor().isRunning(dt);
    }
    
    /**
     * These static lookups take the controller as an argument and ask the executor for a task
     * matching both the item id and the sync source.
     */
    private static ItemDownloadTask findItemDownloadTask(Long itemId,
                                                         SyncSource syncSource, Controller controller) {
        return controller.getNetworkTaskExecutor().findItemDownloadTask(itemId, syncSource);
    }

    private static ItemUploadTask findItemUploadTask(Long itemId,
                                                     SyncSource syncSource, Controller controller) {
        return controller.getNetworkTaskExecutor().findItemUploadTask(itemId, syncSource);
    }
    
    /**
     * Scans every executor task and returns true at the first SaveItemsTask still pending a
     * download of this item for this plugin; an empty task list gives false.
     */
    private boolean getSaveItemScheduled(Long itemId) {
        for (Task t : controller.getNetworkTaskExecutor().getTasks()) {
            if (t instanceof SaveItemsTask) {
                SaveItemsTask saveItemsTask = (SaveItemsTask) t;
                if (saveItemsTask.isItemDownloadPending(itemId, refreshablePlugin)) {
                    return true;
                }
            }
        }
        return false;
    }
}
