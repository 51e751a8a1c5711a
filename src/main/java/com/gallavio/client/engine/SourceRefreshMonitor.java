/*
 * Turns SyncTaskMessage bus events for one plugin's sync source into RefreshMessage broadcasts,
 * keeping a running flag and a per-refresh report. The constructor registers the monitor as the
 * source's listener and as a bus handler. Scheduled or started messages begin a refresh,
 * endSession attaches metadata reports while it runs, and completion saves the last sync status to
 * the plugin config before sending the final message.
 */
package com.gallavio.client.engine;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginMonitor;
import com.gallavio.sync.SyncListener;
import com.gallavio.sync.SyncReport;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

public class SourceRefreshMonitor implements RefreshablePluginMonitor, SyncListener, BusMessageHandler {
    private static final String TAG_LOG = SourceRefreshMonitor.class.getSimpleName();

    /**
     * Volatile so isRunning sees the latest value without taking the lock that receiveMessage
     * holds.
     */
    private volatile boolean running;

    protected GallavioSourceReport sourceReport;
    protected RefreshablePlugin refreshablePlugin;

    public SourceRefreshMonitor(RefreshablePlugin refreshablePlugin) {
        this.refreshablePlugin = refreshablePlugin;
        if (refreshablePlugin.getSyncSource() != null) {
            refreshablePlugin.getSyncSource().setListener(this);
        }

        BusService.registerMessageHandler(SyncTaskMessage.class, this);
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void receiveMessage(BusMessage message) {
        if (message instanceof SyncTaskMessage) {
            SyncTaskMessage syncTaskMessage = (SyncTaskMessage) message;
            if (isMessageForThisSource(syncTaskMessage)) {
                // A task that is scheduled and then started passes here twice, so two start
                // messages go out and the report created at scheduling is replaced at start.
                // Restarted messages match neither branch and are ignored.
                if (syncTaskMessage.isScheduledMessage() || syncTaskMessage.isStartMessage()) {
                    running = true;
                    refreshStarted(syncTaskMessage.getSyncType());
                } else if (syncTaskMessage.isCompletedMessage()) {
                    running = false;
                    refreshCompleted(syncTaskMessage.getSyncType(), syncTaskMessage.isFailed(), syncTaskMessage.isCancelled());
                }
            }
        }
    }

    /**
     * @return true if run() must be called in its own threads
     */
    public boolean runOnSeparateThread() {
        return false;
    }

    protected void refreshStarted(String syncType) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshStarted: " + syncType);
        }

        // 0: refresh started
        RefreshMessage rm = new RefreshMessage(syncType, refreshablePlugin, 0);
        BusService.sendMessage(rm);
        // A fresh report for each refresh, so endSession calls from an earlier refresh don't carry
        // over into this one.
        sourceReport = new GallavioSourceReport(refreshablePlugin);

    }

    protected void refreshCompleted(String syncType, boolean failed, boolean cancelled) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshCompleted");
        }

        // Covers a completion with no start seen by this monitor, so the report below is never
        // null.
        if (sourceReport == null) {
            sourceReport = new GallavioSourceReport(refreshablePlugin);
        }

        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, sourceReport.toString());
        }

        sourceReport.setSuccess(!failed);

        // The fallback status depends only on failed; when a metadata report was attached, its
        // status code wins whatever failed says.
        int syncStatus = (failed) ? 149 : 128;
        if (sourceReport.getMetadataReport() != null) {
            syncStatus = sourceReport.getMetadataReport().getStatusCode();
        }
        // Saved before the final message is sent, so handlers of that message find the updated
        // status in the config.
        refreshablePlugin.getConfig().setLastSyncStatus(syncStatus);
        refreshablePlugin.getConfig().save();

        // 2: completed with error, 1: completed successfully
        int refreshStatus = (failed) ? 2 : 1;
        RefreshMessage rm = new RefreshMessage(syncType, refreshablePlugin, refreshStatus);
        rm.setCancelled(cancelled);
        rm.setReport(sourceReport);
        BusService.sendMessage(rm);
    }

    private boolean isMessageForThisSource(SyncTaskMessage syncTaskMessage) {
        // If either side has no sync source, the message is treated as not for this monitor.
        if (refreshablePlugin.getSyncSource() != null &&
            syncTaskMessage.getSyncSource() != null) {
            return refreshablePlugin.getSyncSource().equals(syncTaskMessage.getSyncSource());
        } else {
            return false;
        }
    }

    /**
     * Ignored until the first refresh starts, because sourceReport is still null then.
     */
    public void endSession(SyncReport report) {
        if (sourceReport != null) {
            sourceReport.addMetadataReport(report);
        }
    }
}
