package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.concurrent.ResumableTask;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.sapisync.SapiSyncManager;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.SyncConfig;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncManagerI;
import com.gallavio.sync.SyncSource;
import com.gallavio.syncml.protocol.DevInf;
import com.gallavio.syncml.spds.DeviceConfig;
import com.gallavio.syncml.spds.SyncMLAnchor;
import com.gallavio.syncml.spds.SyncManager;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

/**
 * Runs one sync for a RefreshablePlugin, using a SAPI manager for media and a SyncML manager
 * otherwise, and announces each lifecycle step on the bus.
 */
public class SyncTask extends BasicTask implements CancellableTask, ResumableTask {

    public final static String MANUAL    = "manual";
    public final static String SCHEDULED = "scheduled";
    public final static String PUSH      = "push";

    public final static int REFRESH_FROM_SERVER = 0;
    public final static int REFRESH_TO_SERVER = 1;

    private final static String TAG_LOG = "SyncTask";

    private SyncThread syncThread;
    /**
     * Set by cancel() and cleared when a run ends or on resume; isCancelled() also reports
     * permanent sync errors.
     */
    private boolean isCancelled;

    private String syncType;
    private RefreshablePlugin refreshablePlugin;
    private SyncContext syncContext;

    private final Customization customization;
    private final Configuration configuration;

    private boolean reset;

    private int resetDirection;

    /**
     * Never cleared in this class, so once it is set isFailed() stays true for later runs.
     */
    private SyncException syncException = null;

    public SyncTask(final Customization customization, final Configuration configuration) {
        this.customization = customization;
        this.configuration = configuration;
        this.isCancelled   = false;
    }

    public SyncSource getSyncSource() {
        return (refreshablePlugin != null)?refreshablePlugin.getSyncSource():null;
    }

    /**
     * Cancels the sync task
     */
    public void cancel() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Cancelling sync");
        }
        if (syncThread != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cancelling sync on sync thread");
            }
            // The running manager is told first and the flag is set afterwards; synchronize() also
            // checks the flag before the sync starts.
            syncThread.cancelSync();
        }
        isCancelled = true;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    public String getSyncType() {
        return this.syncType;
    }

    public void setRefreshablePlugin(RefreshablePlugin refreshablePlugin) {
        this.refreshablePlugin = refreshablePlugin;
    }

    public void setSyncContext(SyncContext syncContext) {
        this.syncContext = syncContext;
    }

    public void setResetMode(boolean reset, int resetDirection) {
        this.reset = reset;
        this.resetDirection = resetDirection;
    }

    public void run() {

        // Uses isCancelled(), so a task that failed with code 5 or 418 never syncs again, even
        // after resume.
        if (isCancelled()) {
            Log.error(TAG_LOG, "Sync has been cancelled");
        } else {
            // The sync runs synchronously on the calling thread.
            syncThread = new SyncThread(refreshablePlugin);
            syncThread.sync();
        }
    }

    public boolean isCancelled() {
        /*
         * Most SyncExceptions denote a temporary problem that should allow the SyncTask to be
         * reattempted later.
         * There are however two exceptions (codes 5 and 418) that we want to consider "permanent".
         */
        return (syncException != null &&
                (syncException.getCode() == 5 ||
                 syncException.getCode() == 418)) ||
                isCancelled;
    }

    /**
     * Any recorded exception counts, including the permanent ones that also make isCancelled()
     * true.
     */
    public boolean isFailed() {
        return (syncException != null);
    }

    /**
     * Cancels the task and returns true, we don't want to suspend ever.
     * @return true
     */
    public boolean suspend() {
        cancel();
        // Don't wait for cancellation
        return true;
    }

    public void resume() {
        // Clears only the manual cancel flag; a recorded permanent error still blocks run().
        isCancelled = false;
        run();
    }

    public String toString() {
        return getId();
    }

    public String getId() {
        return "SyncTask [" + refreshablePlugin + "]";
    }

    private void syncEnded() {

        // We have to save config after the sync has ended
        if (configuration != null) {
            SyncConfig config = configuration.getSyncConfig();
            if (config != null) {
                // Copies the client nonce from the sync config into the app configuration before
                // saving it.
                configuration.setClientNonce(config.clientNonce);
            }
            configuration.save();
        }

        // A cancel issued during a run does not outlast it; afterwards only codes 5 and 418 keep
        // isCancelled() true.
        isCancelled = false;

        // Drops the thread so that a later cancel() does not reach a finished manager.
        syncThread  = null;
    }

    protected SyncManagerI createManager(final RefreshablePlugin plugin,
                                         SyncConfig syncConfig,
                                         DeviceConfig deviceConfig) {
        SyncManagerI manager = null;
        if (plugin.isMedia()) {
            manager = new SapiSyncManager(syncConfig, deviceConfig, configuration);
        } else {
            DevInf serverDevInf = configuration.getServerDevInf();

            // At this point we could adapt the syncConfig (e.g. by setting the useWbxml flag in the deviceConfig)
            adaptSyncConfig(syncConfig, deviceConfig, serverDevInf);

            manager = new SyncManager(syncConfig, deviceConfig);
        }

        return manager;
    }

    /**
     * Get the timestamp when the last sync for this PIM source has ended. If
     * there is no last sync available returns -1. This usually happens if the
     * PIM source has never been synced with the server.
     */
    protected long getPIMSourceServerLastSyncEndTimestamp(final RefreshablePlugin plugin) {
        // Stays -1 on any failure, including a null response, and when no entry matches.
        long timestamp  = -1;
        JSONObject last = null;
        SapiHandler handler = new SapiHandler(configuration, configuration.getCredentialsProvider());

        try {
            last = handler.query("profile", "get-last-sync", null, null, null, "GET");

            if (last.has("data")) {
                JSONObject data = last.getJSONObject("data");
                if (data.has("lastsynchronizations")) {
                    JSONArray lasts = data.getJSONArray("lastsynchronizations");
                    for (int i=0;i<lasts.length();++i) {
                        JSONObject sync = lasts.getJSONObject(i);
                        String deviceId = sync.getString("deviceid");
                        // An entry counts only if both the device ID and the remote URI match; the
                        // first such entry wins.
                        if (configuration.getDeviceConfig().getDevID().equals(deviceId)) {
                            String uri      = sync.getString("syncsource");
                            if (plugin.getSyncSource().getConfig().getRemoteUri().equals(uri)) {
                                timestamp = sync.getLong("endsync");
                                if (Log.isLoggable(Log.DEBUG)) {
                                    Log.debug(TAG_LOG, "Found PIM source last sync end time " + timestamp);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot get PIM source last sync timestamp", e);
        }
        return timestamp;
    }

    /**
     * Change the syncConfig and/or deviceConfig as needed
     */
    protected void adaptSyncConfig(SyncConfig syncConfig, DeviceConfig deviceConfig, DevInf serverDevInf) {
        // serverDevInf is not consulted; WBXML follows the customization setting alone.
        if (customization.getUseWbxml()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "WBXML usage is forced by Customization");
            }
            deviceConfig.setWBXML(true);
        } else {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "WBXML disabled");
            }
            deviceConfig.setWBXML(false);
        }
    }

    /**
     * @param attempt the number of retries made on this instance, starting at 0.
     * @param exception the error of the last attempt, if any
     * @return -1 if the task doesn't need to be rescheduled or the time in millis from System.currentTimeMillis() when it should be resubmitted.
     */
    @Override
    public long getNextSuggestedRescheduleTime(int attempt, Throwable exception) {
        // The exception is not used; rescheduling depends only on the attempt count and the
        // plugin's strategy, and stops while isCancelled() is true.
        if (!isCancelled() && refreshablePlugin != null && refreshablePlugin.getSyncTaskRescheduleStrategy() != null) {
            return refreshablePlugin.getSyncTaskRescheduleStrategy().computeNextRescheduleTime(attempt);
        } else {
            return -1;
        }
    }

    /**
     * Called just after the task has been scheduled for execution in the queue.
     */
    public void onTaskScheduled() {
        SyncTaskMessage sm = new SyncTaskMessage(SyncTaskMessage.MESSAGE_SCHEDULED, this);
        BusService.sendMessage(sm);
    }

    /**
     * Called just after the internal run method entry point.
     */
    public void onTaskStarted() {
        SyncTaskMessage sm = new SyncTaskMessage(SyncTaskMessage.MESSAGE_STARTED, this);
        BusService.sendMessage(sm);
    }

    @Override
    public void onTaskRestarted() {
        SyncTaskMessage sm = new SyncTaskMessage(SyncTaskMessage.MESSAGE_RESTARTED, this);
        BusService.sendMessage(sm);
    }

    /**
     * Called just before the internal run() method entry point terminates.
     */
    public void onTaskCompleted() {
        SyncTaskMessage sm = new SyncTaskMessage(SyncTaskMessage.MESSAGE_COMPLETED, this);
        BusService.sendMessage(sm);
    }

    private class SyncThread {

        private DeviceConfig deviceConfig;
        private SyncConfig syncConfig;
        private SyncManagerI manager;
        private final RefreshablePlugin plugin;

        public SyncThread(final RefreshablePlugin plugin) {
            this.plugin = plugin;
        }

        public void cancelSync() {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cancelling sync");
            }
            if (manager != null) {
                manager.cancel();
            }
        }

        /**
         * The lock belongs to this SyncThread, and run() creates a new one for every run.
         */
        public synchronized void sync() {

            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "SyncThread.run " + plugin.getTag());
            }

            syncConfig = configuration.getSyncConfig();
            deviceConfig = configuration.getDeviceConfig();
            try {
                synchronize();
            } catch (Throwable e) {
                Log.error(TAG_LOG, "Exception caught during synchronization", e);
            } finally {
                // Always runs, so the configuration is saved and the cancel flag cleared even
                // after an error.
                syncEnded();
            }
        }

        private void synchronize() throws SyncException {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "synchronize");
            }
            // Reads the field, so only a manual cancel is checked here and a recorded permanent
            // error is not.
            if(isCancelled) {
                return;
            }

            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Firing sync for source " + plugin.getTag());
            }

            // Created before the second check, so a cancel() from here on can reach
            // manager.cancel().
            manager = createManager(plugin, syncConfig, deviceConfig);

            SyncSource source = plugin.getSyncSource();
            try {
                if(!isCancelled) {

                    // Check if last sync was pending for origins (status 159). Only in that case
                    // the pending origins are restored and reused
                    boolean originsSyncPending = plugin.getConfig().getLastSyncStatus() == 159;
                    source.setPendingOrigins(originsSyncPending ? plugin.getConfig().getPendingOrigins() : null);
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "originsSyncPending=" + originsSyncPending);
                    }

                    // Check if this is the first sync with the server
                    boolean askServerCaps = configuration.isCredentialsCheckPending()
                                          || configuration.getForceServerCapsRequest()
                                          || (configuration.getServerDevInf() == null);

                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Asking for server caps: " + askServerCaps);
                    }

                    int syncMode;
                    if(reset) {
                        syncMode = plugin.prepareRefresh(resetDirection);
                    } else {
                        syncMode = source.getConfig().getSyncMode();
                    }

                    // For PIM sources, if the anchor is 0 a full sync (mode 201) is forced
                    if(!plugin.isMedia()) {
                        // The cast assumes PIM sources carry a SyncMLAnchor; a mismatch ends up
                        // below as a SyncException with code 400.
                        SyncMLAnchor anchor = (SyncMLAnchor)source.getConfig().getSyncAnchor();
                        // Also applies in reset mode, so a zero anchor overrides the mode returned
                        // by prepareRefresh.
                        if(anchor.getLast()==0) {
                            if (Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Forcing a full sync because the anchor is zero");
                            }
                            syncMode = 201;
                        }
                    }

                    // Start sync
                    manager.sync(source, syncMode, askServerCaps, syncContext);
                }

                // Runs even when the sync was skipped because of a cancel, so the stored end time
                // is refreshed either way.
                long lastServerEndSyncTs = -1;
                if(plugin.isMedia()) {
                    // Media plugins keep the last sync end time in the download anchor of the source
                    SapiSyncAnchor anchor = (SapiSyncAnchor)plugin.getSyncSource().getConfig().getSyncAnchor();
                    lastServerEndSyncTs = anchor.getDownloadAnchor();
                } else {
                    // In case of PIM sources we need to query the server to obtain this value
                    lastServerEndSyncTs = getPIMSourceServerLastSyncEndTimestamp(plugin);
                }
                plugin.getConfig().setServerLastSyncEndTime(lastServerEndSyncTs);

                plugin.getConfig().save();

            } catch (Exception e) {
                if (e instanceof SyncException) {
                    syncException = (SyncException) e;
                } else {
                    // Other exceptions are wrapped with code 400, which marks the task failed but
                    // not permanently cancelled, so it can still be rescheduled.
                    syncException = new SyncException(400, e.toString());
                }
            }
        }
    }
}
