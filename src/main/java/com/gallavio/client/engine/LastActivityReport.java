package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.sync.SyncReport;
import com.gallavio.util.Log;

import java.util.Enumeration;

/**
 * Sums up one refresh (from its start to its end): how long it took, how many sources it synced
 * and how many items it received. At the end it logs the summary and reports it to the analytics
 * monitor, if the user allows it.
 */
public class LastActivityReport {

    private static final String TAG_LOG = LastActivityReport.class.getSimpleName();

    private final Controller controller;
    private long startTime;
    private int sources;
    private int receivedItems;

    public LastActivityReport(Controller controller) {
        this.controller = controller;
    }

    public void activityStarted() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Adds the result of one synced source.
     */
    public void processSyncReport(GallavioSourceReport report) {
        if (report == null) {
            return;
        }
        sources++;
        SyncReport metadataReport = report.getMetadataReport();
        if (metadataReport != null) {
            for (Enumeration<String> ids = metadataReport.getReceivedItemsIds(); ids.hasMoreElements(); ids.nextElement()) {
                receivedItems++;
            }
        }
    }

    public void activityCompleted() {
        long duration = System.currentTimeMillis() - startTime;
        Log.info(TAG_LOG, "Refresh completed in " + duration + " ms: " + sources + " sources, "
                + receivedItems + " items received");
        if (controller != null && controller.getMonitor() != null
                && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            controller.getMonitor().sendAppInfo("last_activity_duration", duration);
            controller.getMonitor().sendAppInfo("last_activity_received_items", receivedItems);
        }
    }
}
