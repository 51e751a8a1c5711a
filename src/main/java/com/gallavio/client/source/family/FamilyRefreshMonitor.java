/*
 * Decides, after each refresh of the family source, whether to show a native notification for
 * items received from other users. refreshStarted flags a refresh as the first one when the sync
 * anchor has no download time yet, and refreshCompleted skips the check for that refresh and
 * clears the flag. Otherwise it scans the received item ids in the inherited sourceReport. Both
 * overrides call the base class from a finally block, so its bookkeeping runs even if the checks
 * here throw.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.engine.GallavioSourceReport;
import com.gallavio.client.engine.SourceRefreshMonitor;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.sync.SyncReport;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.util.Enumeration;

public class FamilyRefreshMonitor extends SourceRefreshMonitor {

    private static final String TAG_LOG = FamilyRefreshMonitor.class.getSimpleName();
    /**
     * Set when a first refresh starts and cleared when it completes; while it is true, the
     * completion callback returns before any notification check.
     */
    private boolean ignoreRefresh = false;
    private final Configuration configuration;
    private final NotificationController notificationController;

    public FamilyRefreshMonitor(RefreshablePlugin refreshablePlugin, Configuration configuration,
            NotificationController notificationController) {
        super(refreshablePlugin);
        this.configuration = configuration;
        this.notificationController = notificationController;
    }

    @Override
    protected void refreshStarted(String syncType) {
        try {
            if(isFirstRefresh()) {
                ignoreRefresh = true;
            }
        } finally {
            super.refreshStarted(syncType);
        }
    }

    @Override
    protected void refreshCompleted(String syncType, boolean failed, boolean cancelled) {
        try {
            // Returning inside the try still runs the finally, so the base class also sees the
            // completion of the ignored refresh.
            if(ignoreRefresh) {
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "This was the first refresh, ignoring it");
                }
                ignoreRefresh = false;
                return;
            }
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Refresh completed, checking if I received new stuff in family hub");
            }
            if(sourceReport != null && doIReceivedNewStuffInFamilyHub(sourceReport)) {
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "I received new stuff from other users, showing native notification");
                }
                showNativeNotification();
            } else {
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "I don't received any item from other users");
                }
            }
        } finally {
            super.refreshCompleted(syncType, failed, cancelled);
        }
    }

    /**
     * Stops at the first id that qualifies. The empty catch skips ids that Long.parseLong rejects:
     * for ids "12", "x", "15", the "x" is passed over and 12 and 15 are looked up.
     */
    private boolean doIReceivedNewStuffInFamilyHub(GallavioSourceReport report) {
        boolean newStuffReceived = false;
        if(report != null) {
            SyncReport syncReport = report.getMetadataReport();
            if(syncReport != null) {
                Enumeration<String> itemIds = syncReport.getReceivedItemsIds();
                if(itemIds != null) {
                    while(itemIds.hasMoreElements()) {
                        String itemId = itemIds.nextElement();
                        try {
                            Long lItemId = Long.parseLong(itemId);
                            if(isNewOrUpdatedItem(lItemId)) {
                                newStuffReceived = true;
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        return newStuffReceived;
    }

    private void showNativeNotification() {
        notificationController.showNotificationNewItemIntoFamilyWall();
    }

    /**
     * A download anchor of 0 or less means no download has been recorded yet. The cast relies on
     * the anchor being a SapiSyncAnchor, which FamilyPlugin sets when it builds its sync source.
     */
    private boolean isFirstRefresh() {
        SapiSyncAnchor syncAnchor = (SapiSyncAnchor)getFamilySyncSource().getConfig().getSyncAnchor();
        long downloadTime = syncAnchor.getDownloadAnchor();
        return downloadTime<=0;
    }

    private boolean isNewOrUpdatedItem(Long lItemId) {
        FamilyItemsMetadata familyItemsMetadata = getFamilyMetadata();
        // An item counts only if it is stored locally and its owner differs from the configured
        // user id, so the user's own uploads never raise a notification.
        return familyItemsMetadata.exists(lItemId) && !familyItemsMetadata.isOwnedBy(lItemId, configuration.getUserId());
    }

    private FamilyItemsMetadata getFamilyMetadata() {
        return getFamilyPlugin().getFamilyItemsMetadata();
    }

    private SyncSource getFamilySyncSource() {
        return getFamilyPlugin().getSyncSource();
    }

    /**
     * Valid only when the monitor was built with a FamilyPlugin, as FamilyPlugin's constructor
     * does.
     */
    private FamilyPlugin getFamilyPlugin() {
        return (FamilyPlugin)refreshablePlugin;
    }
}
