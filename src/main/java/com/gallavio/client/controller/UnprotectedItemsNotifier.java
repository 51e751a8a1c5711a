/*
 * Looks for media that enabled sources have left unprotected. trigger starts a media scan over the
 * sources that opt in, using options that exclude new items and check the integrity of excluded
 * metadata. When the scan completes, each source's excluded-metadata table is counted; the first
 * source with a positive count fires the callback once. The default callback shows the
 * notification and records the flag in configuration. isEnabled runs the same count without
 * scanning first. A protected count is also taken from the metadata table, filtered on the item
 * path.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class UnprotectedItemsNotifier extends NotificationTrigger {

    private static final String TAG_LOG = UnprotectedItemsNotifier.class.getSimpleName();

    /**
     * Fetched once at construction, so every source lookup goes through the manager the controller
     * held at that time.
     */
    private final RefreshablePluginManager refreshablePluginManager;

    public UnprotectedItemsNotifier(Controller controller) {
        this(controller, new NotificationTriggerCallback(() -> {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Showing unprotected items notification");
            }
            NotificationController notificationController = controller.getNotificationController();
            notificationController.showNotificationThisDeviceUnprotectedItems();
            controller.getConfiguration().setSecureStuffHasUnprotectedItem(true);
        }, true));
    }

    public UnprotectedItemsNotifier(Controller controller, NotificationTriggerCallback callback) {
        super(controller, callback);
        this.refreshablePluginManager = controller.getRefreshablePluginManager();
    }

    /**
     * With the argument false the scan and the counts still run, but checkUnprotectedItems never
     * fires the callback.
     */
    public void triggerMediaScan(boolean breakAndShowNotificationIfRequirementAreSatisfy) {

        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Triggering media scan for all sources to check");
        }

        MediaScannerOptions options = new MediaScannerOptions();
        options.scanFromMediaProvider = true;
        options.fallbackToFileSystem = true;
        options.excludeAllNewItems = true;
        options.checkExcludedMetadataIntegrity = true;

        // Computed before the scan and captured by the completion callback, so the counts run on
        // the same sources that were scanned.
        List<SourcePlugin> sourcesToCheck = computeSourcesToCheck();

        MultipleSourcesMediaScanner multipleSourcesMediaScanner = new MultipleSourcesMediaScanner(sourcesToCheck);
        multipleSourcesMediaScanner.scan(options, new MultipleSourcesMediaScanner.ScanCompletedCallback() {
            @Override
            public void onScanCompleted() {
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Scan completed");
                }
                // The check runs only from the scanner's completion callback, so the counts
                // reflect excluded-metadata rows written by the scan.
                checkUnprotectedItems(sourcesToCheck, breakAndShowNotificationIfRequirementAreSatisfy);
            }
        });
    }

    private List<SourcePlugin> computeSourcesToCheck() {
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Computing sources to check");
        }
        List<SourcePlugin> sourcesToCheck = new ArrayList<SourcePlugin>();
        Enumeration<SourcePlugin> enabledSources = refreshablePluginManager.getEnabledAndWorkingSources();
        while(enabledSources.hasMoreElements()) {
            SourcePlugin sourcePlugin = enabledSources.nextElement();
            // A source must be both enabled and working, and must also opt in through
            // shallCheckForUnprotectedItems.
            if(sourcePlugin.shallCheckForUnprotectedItems()) {
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Adding source: " + sourcePlugin.getTag());
                }
                sourcesToCheck.add(sourcePlugin);
            }
        }
        return sourcesToCheck;
    }

    private void checkUnprotectedItems(List<SourcePlugin> sourcesToCheck, boolean showNotification) {
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Checking for unprotected and protected items");
        }
        // Guards against repeated notifications: with three sources that all have unprotected
        // items, the callback still fires only once.
        boolean notificationAlreadyShown = false;
        for(SourcePlugin sourcePlugin: sourcesToCheck) {

            if(hasUnprotectedItems(sourcePlugin)) {
                if(showNotification && !notificationAlreadyShown) {
                    triggerCallback();
                    notificationAlreadyShown = true;
                }
            }

            if(hasProtectedItems(sourcePlugin)) {
                // For the moment there is nothing to do if there are protecred items
            }
        }

    }

    public boolean hasUnprotectedItems(SourcePlugin sourcePlugin) {
        boolean result = true;
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Checking for unprotected items for source: " + sourcePlugin.getTag());
        }
        int unprotectedItemsCount = computeUnprotectedItemsCount(sourcePlugin);
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Source " + sourcePlugin.getTag() + " has " + unprotectedItemsCount + " unprotected items");
        }
        // A count of zero gives false. A negative count also gives false, although
        // computeUnprotectedItemsCount only returns zero or a table size.
        if(unprotectedItemsCount <= 0) {
            result = false;
        }
        return result;
    }

    public boolean hasProtectedItems(SourcePlugin sourcePlugin) {
        boolean result = true;
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Checking for protected items for source: " + sourcePlugin.getTag());
        }
        int protectedItemsCount = computeProtectedItemsCount(sourcePlugin);
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Source " + sourcePlugin.getTag() + " has " + protectedItemsCount + " protecred items");
        }
        if(protectedItemsCount <= 0) {
            result = false;
        }
        return result;
    }

    /**
     * The unprotected count is the number of rows in the excluded-metadata table. It stays 0 when
     * the table is null or when opening or sizing it throws.
     */
    public int computeUnprotectedItemsCount(SourcePlugin sourcePlugin) {
        int count = 0;
        Table excludedMetadata = sourcePlugin.getExcludedMetadataTable();
        if(excludedMetadata != null) {
            try {
                excludedMetadata.open();
                count = excludedMetadata.getSize();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to compute unprotected items count", ex);
            } finally {
                try {
                    excludedMetadata.close();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        }
        return count;
    }

    /**
     * Counts metadata rows whose item_path matches the pattern built below. Any exception leaves
     * the count at 0, and the query result and the table are both closed afterwards.
     */
    public int computeProtectedItemsCount(SourcePlugin sourcePlugin) {
        int count = 0;
        Table metadata = sourcePlugin.getMetadataTable();
        if(metadata != null) {
            QueryResult qr = null;
            try {
                metadata.open();
                QueryFilter filter = metadata.createQueryFilter();
                StringBuffer expectedFilePathPattern = new StringBuffer();
                expectedFilePathPattern.append("file://").append("%");
                filter.setValueFilter(metadata.getColIndexOrThrow("item_path"), true, 6, expectedFilePathPattern.toString());
                qr = metadata.query(filter);
                count = qr.getCount();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to compute protected items count", ex);
            } finally {
                if(qr != null) {
                    try {
                        qr.close();
                    } catch (Exception ex) {
                        // Ignore
                    }
                }
                try {
                    metadata.close();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        }
        return count;
    }

    @Override
    public void trigger() { triggerMediaScan(true);}

    @Override
    public boolean isEnabled() {
        // The configuration flag is tested before the tables, so with the alert checkbox off no
        // table is opened.
        return controller.getConfiguration().isSecureStuffAlertCheckBoxEnabled() &&
                isAtLeastOneUnprotectedItem();
    }

    /**
     * Reads the current excluded-metadata tables without scanning first, so the result depends on
     * the last scan that ran.
     */
    private boolean isAtLeastOneUnprotectedItem() {

        boolean result = false;
        List<SourcePlugin> sourcesToCheck = computeSourcesToCheck();
        for(SourcePlugin sourcePlugin: sourcesToCheck) {

            if(hasUnprotectedItems(sourcePlugin)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
