package com.gallavio.client.controller;

import com.gallavio.client.account.AccountInformationHandler;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.DefaultRescheduleStrategyProvider;
import com.gallavio.client.engine.FolderSyncTask;
import com.gallavio.client.engine.GallavioSourceReport;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.engine.SyncTask;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.BaseMonitor;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.GallavioSyncContext;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.TaskType;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.TimerHandler;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncReport;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.TupleUtils;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The RefreshTrigger controls the refresh of data performed by the
 * application. Refresh requests are queued and executed one after the
 * other by a background thread; failed scheduled or push refreshes are
 * retried later.
 */
public class RefreshTrigger implements BusMessageHandler {

    private static final String TAG_LOG = RefreshTrigger.class.getSimpleName();

    /**
     * Only SCHEDULED and PUSH failures are retried. Only MANUAL skips the deep change check and
     * may show the bandwidth saver dialog.
     */
    public static final String MANUAL    = "manual";
    public static final String PUSH      = "push";
    public static final String SCHEDULED = "scheduled";

    /**
     * Several of these strings are sent as type names in the profile/changes query and matched in
     * its response, so they must keep those values.
     */
    private static final String QUOTA_CHANGED_FLAG         = "quota";
    private static final String PROFILE_INFO_CHANGED_FLAG  = "profile";
    private static final String PROFILE_PICTURE_CHANGED_FLAG  = "profilephoto";
    private static final String LABELS_CHANGED_FLAG        = "label";
    
    private static final String SUBSCRIPTIONS_CHANGED_FLAG = "subscription";
    private static final String FAMILY_STATUS_CHANGED_FLAG = "familystatus";
    
    private RefreshablePluginManager refreshablePluginManager;

    private boolean refreshInProgress = false;

    private boolean refreshIsCancelling = false;

    /**
     * Guarded by sourceStatusLock.
     */
    private int numRefreshingSources = 0;
    private final Object sourceStatusLock = new Object();

    private Screen notificationScreen = null;

    /**
     * Set by SyncDaemon to the request being run; retries are built from it.
     */
    private RefreshRequest lastRequest;
    private Vector<RefreshRequest> pendingRequests;

    private final Controller controller;

    private final Configuration configuration;

    // Used to manage delayed requests
    private final TimerHandler timerHandler;

    // Timer of the currently programmed delayed request
    private RequestTimer delayedRequestTimer = null;

    // Used to reschedule a refresh when it fails
    private final RescheduleStrategyProvider rescheduleStrategyProvider;
    /**
     * Non-null while a retry is wanted or programmed; cancelDelayedRequests clears it.
     */
    private RetryRequest retryRequest = null;
    /**
     * Counts the retries since the last fresh request and is passed to the reschedule strategy.
     */
    private int retryAttempt = 0;

    private final FolderSyncTask folderSyncTask;
    private boolean isMediaSync = false;

    private final SyncDaemon syncDaemon;
    
    /**
     * Construct a new RefreshTrigger object.
     * @param controller the controller object
     */
    public RefreshTrigger(Controller controller) {
        this.controller = controller;
        pendingRequests = new Vector<RefreshRequest>();
        Bus.getInstance().registerMessageHandler(RefreshMessage.class, this);
        refreshablePluginManager = this.controller.getRefreshablePluginManager();
        configuration = this.controller.getConfiguration();
        timerHandler = PlatformFactory.getTimerHandler();
        rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
        folderSyncTask = new FolderSyncTask(refreshablePluginManager.getFoldersSource(), controller);
        
        // Start a separate thread which waits for incoming sync requests and
        // execute them one after the other
        syncDaemon = new SyncDaemon();
        // A daemon thread does not keep the JVM running on exit.
        syncDaemon.setDaemon(true);
        syncDaemon.start();
        // The constructor blocks, polling every 50 ms, until the thread is alive; interrupts are
        // swallowed.
        while (!syncDaemon.isAlive()) {
            try {
                Thread.sleep(50);
            } catch(Exception e) {}
        }
    }

    /**
     * Set the notification screen. This is the screen used to ask the user
     * about bandwidth usage when a manual refresh is started.
     * @param screen the notification screen
     */
    public void setNotificationScreen(Screen screen) {
        notificationScreen = screen;
    }

    /**
     * Cancel all the delayed requests which are pending. This could have been
     * planned by the retry and recurring mechanism.
     */
    private void cancelDelayedRequests() {
        if (delayedRequestTimer != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cancelling delayed requests");
            }
            timerHandler.cancelTimer(delayedRequestTimer);
            delayedRequestTimer = null;
        }
        retryRequest = null;
    }

    private void resetRetryInfo() {
        retryAttempt = 0;
    }

    /**
     * Set up a delayed retry request
     * @param delay the delay expressed in msec
     */
    protected void programRetry(long delay) {
        // Precondition: retryRequest is set. programRetryIfNeeded checks this before calling.
        RefreshRequest lastReq = retryRequest.getLastRequest();
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Programming retry refresh in " + delay);
        }
        if (lastReq != null) {
            // This uses the six-argument start with isRetry true, so retryRequest and retryAttempt
            // are not cleared here. They survive until the timer fires and fireRefreshRequest
            // clears retryRequest, which lets the attempt counter keep growing across retries.
            start(lastReq.getSyncMode(), lastReq.getRefreshablePlugins(), delay,
                  lastReq.getIsReset(), lastReq.getResetDirection(), true);
        } else {
            Log.error(TAG_LOG, "Cannot program retry: request is null");
        }
    }

    /**
     * Handles the source failure and source termination messages. A retry
     * is programmed when a scheduled or push sync fails.
     * @param message the bus message containing information about the events
     */
    public void receiveMessage(BusMessage message) {
        // The handler is registered for every RefreshMessage, including those this class sends
        // itself (codes 3, 4, 5 and the others below). Only codes 1 and 2 are acted on; all other
        // codes pass through the switch unhandled.
        RefreshMessage rm = (RefreshMessage)message;
        switch (rm.getCode()) {
            // Source failure
            case RefreshMessage.SOURCE_FAILURE: {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Source failure message received for "
                            + rm.getSyncType() + " sync of "
                            + rm.getRefreshablePlugin().getTag());
                }

                boolean ignoreFailure = false;

                GallavioSourceReport report = rm.getReport();
                if (report != null) {

                    SyncReport syncReport = report.getMetadataReport();
                    if (syncReport != null) {
                        // These two errors cannot be recovered by a retry,
                        // so we ignore these sources
                        if (syncReport.getStatusCode() == 153 ||
                            syncReport.getStatusCode() == 154) {

                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "Do not retry for client/server full errors");
                            }
                            ignoreFailure = true;
                        }
                        
                        if(syncReport.getStatusCode() == 157) {
                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "Do not retry for payment required error");
                            }
                            ignoreFailure = true;
                        }
                    }
                }

                if (rm.isCancelled()) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG,"Ignoring failure since the sync got cancelled");
                    }
                    // No need to schedule a retry
                    ignoreFailure = true;
                }

                // No need to re-program a sync if the sync was manual
                if (!ignoreFailure && !SCHEDULED.equals(rm.getSyncType()) && !PUSH.equals(rm.getSyncType())) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Not going to retry because the failed sync was manual");
                    }
                    ignoreFailure = true;
                }

                // Only the first failure of a refresh creates a retry, and later failures keep it.
                // lastRequest is the request the SyncDaemon took most recently, so the retry
                // repeats that request's mode, plugins and reset settings.
                if (!ignoreFailure && retryRequest == null) {
                    if(Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "A source has failed, programming refresh retry");
                    }
                    retryRequest = new RetryRequest(lastRequest);
                }
            }
            // Source refresh terminated
            case RefreshMessage.SOURCE_SUCCESS: {
                // Decrease the number of sources which are refreshing and
                // wake up the thread waiting for their completion
                synchronized (sourceStatusLock) {
                    // Case 2 has no break, so a source failure message also falls through to here
                    // and decrements the counter. Every started source must therefore send exactly
                    // one termination (code 1) or failure (code 2) message. A missing message
                    // leaves the waits in fireSynchronization blocked, and a second message lets
                    // the counter go below zero.
                    numRefreshingSources--;
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG,"Received message for source refresh termination " + numRefreshingSources);
                    }
                    sourceStatusLock.notify();
                }
                break;
            }
        }
    }

    /**
     * Execute this message handler on the same thread that sent the message
     */
    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * Returns true if a refresh is in progress, false otherwise
     */
    public boolean isRefreshInProgress() {
        return refreshInProgress;
    }

    /**
     * Returns true if a refresh is in progress and it is executing a media source sync, false otherwise.
     */
    public boolean isMediaRefreshInProgress() {
        return isRefreshInProgress() && isMediaSync;
    }

    /**
     * Returns true if a refresh cancel is in progress, false otherwise
     */
    public boolean isRefreshCancelling() {
        return refreshIsCancelling;
    }

    /**
     * Start a refresh of the application now. If a refresh is in progress
     * the request is ignored. <br>
     * The request is queued among the others to be performed immediately.
     * @param syncMode
     * @param refreshablePlugins
     */
    public void start(String syncMode, List<RefreshablePlugin> refreshablePlugins) {
        start(syncMode, refreshablePlugins, 0);
    }

    /**
     * Start a refresh of the application with a delay. If a refresh is in
     * progress when the delay is 0 the request is ignored. <br>
     * The request is queued among the others to be performed at the expire
     * time.
     * @param syncMode
     * @param refreshablePlugins
     * @param delay the delay expressed in msec
     */
    public void start(String syncMode, List<RefreshablePlugin> refreshablePlugins, long delay) {
        start(syncMode, refreshablePlugins, delay, false, 0);
    }

    public void reset(int sourceIds, int direction) {
        Vector<RefreshablePlugin> foundRefreshablePlugins = new Vector<RefreshablePlugin>();
        Enumeration<SourcePlugin> sources = refreshablePluginManager.getEnabledAndWorkingSources();
        while (sources.hasMoreElements()) {
            final SourcePlugin sourcePlugin = sources.nextElement();
            // Ids are tested as bit flags, and a source is picked if it shares any bit with
            // sourceIds. For example, 6 selects enabled, working sources with id 2 or 4. If
            // nothing matches, a manual reset with an empty list is still started.
            if ((sourcePlugin.getId() & sourceIds) != 0) {
                foundRefreshablePlugins.addElement(sourcePlugin);
            }
        }
        start(MANUAL, foundRefreshablePlugins, 0, true, direction);
    }

    /**
     * Perform a reset of the data
     */
    public void reset(Vector<RefreshablePlugin> sources, int direction) {
        start(MANUAL, sources, 0, true, direction);
    }

    private void start(String syncMode, List<RefreshablePlugin> refreshablePlugins, long delay,
                       boolean reset, int direction) {
        // Every fresh request, as opposed to a retry, discards the pending delayed or retry
        // request and restarts the retry counter from zero.
        cancelDelayedRequests();
        resetRetryInfo();
        start(syncMode, refreshablePlugins, delay, reset, direction, false);
    }

    private void start(String syncMode, List<RefreshablePlugin> refreshablePlugins, long delay,
            boolean reset, int direction, boolean isRetry)
    {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Received refresh request");
        }
        if (refreshablePlugins == null) {
            Log.error(TAG_LOG, "refreshablePlugins is null");
            return;
        }

        // Immediate requests are dropped while a refresh runs. Delayed ones are still programmed,
        // and if a refresh is running when their timer fires, RequestTimer postpones them.
        if (delay == 0 && isRefreshInProgress()) {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Ignoring request to start a refresh as there is one running");
            }
            return;
        }

        // The expire time is absolute. With delay 5000 and now T, the request fires at T + 5000.
        long now = System.currentTimeMillis();
        RefreshRequest request = new RefreshRequest(
            syncMode, refreshablePlugins, now + delay, reset, direction, isRetry, retryAttempt);

        if (delay == 0) {
            enqueueRequest(request);
        } else {
            programDelayedRequest(request);
        }
    }

    /**
     * Push a refresh request in the pending list and notify all the threads
     * waiting on the pendingRequests monitor.
     * This method can be executed on the main thread and in a background
     * thread as well.
     * @param request
     */
    private void enqueueRequest(RefreshRequest request) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Enqueue refresh request: " + request);
        }
        // Check if the same request is already present
        synchronized (pendingRequests) {
            // Duplicates are found with RefreshRequest.equals, which ignores expire time and retry
            // data. A retry equal to a request already queued is therefore dropped.
            for(int i=0;i<pendingRequests.size();++i) {
                if (pendingRequests.get(i).equals(request)) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "The same request has been already queued, abort it");
                    }
                    return;
                }
            }
            // add request at the end and notify a thread to pick it up
            pendingRequests.add(request);            
            // The SyncDaemon is the only thread that waits on this monitor, so notify is enough to
            // wake it.
            pendingRequests.notify();
        }
    }

    /**
     * Computes which media types and extra flags have changes, either locally
     * or on the server since the oldest last sync time, and marks them in res.
     * @return the server response time, or -1 if the server did not return it
     */
    private long computeDeepSyncSources(List<RefreshablePlugin> refreshablePlugins,
            LinkedHashMap<String, Boolean> res) {
        // oldestTs starts at Long.MAX_VALUE so the first eligible timestamp replaces it.
        // responseTime stays -1 unless the server returns one.
        long responseTime = -1, oldestTs = Long.MAX_VALUE;
        SapiHandler sapiHandler = createSapiHandler();
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Checking if there are local changes");
        }
        @SuppressWarnings("unchecked")
        Vector<String> origins = new Vector();
        try {
            StringBuilder sourcesList = new StringBuilder();
            int i;
            for (i=0;i<refreshablePlugins.size();++i) {
                final RefreshablePlugin refreshablePlugin = refreshablePlugins.get(i);
                final SyncSource syncSource = refreshablePlugin.getSyncSource();
                // Only sources whose last sync status is 128 get the incremental check. Any other
                // status marks all their media types as changed without asking the server.
                if (refreshablePlugin.getConfig().getLastSyncStatus() == 128) {
                    // Get the local changes flag; if no local changes are present
                    // the server is asked for its changes
                    boolean hasLocalChanges = false;
                    if (syncSource instanceof TrackableSyncSource) {
                        TrackableSyncSource trackableSyncSource = (TrackableSyncSource)syncSource;
                        ChangesTracker tracker = trackableSyncSource.getTracker();
                        hasLocalChanges = tracker.hasChanges();
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG,"Source " + refreshablePlugin.getTag() + " local changes=" + hasLocalChanges);
                        }
                        // For a non-trackable source, its media types keep the caller's preset
                        // value (false in checkIfSyncsAreRequired) and are then checked with the
                        // server.
                        for (String sapiMediaType : refreshablePlugin.getSapiMediaTypes()) {
                            res.put(sapiMediaType, hasLocalChanges);                            
                        }
                    }
                    // Only sources without local changes are added to the server query and to the
                    // oldest timestamp.
                    if (!hasLocalChanges) {
                        long ts = refreshablePlugin.getConfig().getServerLastSyncEndTime();
                        if (ts < oldestTs) {
                            oldestTs = ts;
                        }
                        // Get supported origins
                        if (refreshablePlugin.getSyncSource() instanceof SapiSyncSource) {
                            Vector<String> sourceOrigins = (((SapiSyncSource)refreshablePlugin.getSyncSource()).getSupportedOrigins());
                            if (sourceOrigins != null && !sourceOrigins.isEmpty()) {
                                for (String sourceOrigin : sourceOrigins) {
                                    if (!origins.contains(sourceOrigin)) {
                                        origins.add(sourceOrigin);
                                    }
                                }
                            }
                        }
                        // Add source name to the query
                        for (String sapiMediaType : refreshablePlugin.getSapiMediaTypes()) {
                            if (sourcesList.indexOf(sapiMediaType) < 0) {
                                if (sourcesList.length() > 0) {
                                    sourcesList.append(",");
                                }
                                sourcesList.append(sapiMediaType);
                            }
                        }                        
                    }
                } else {
                    // Otherwise mark the source as changed
                    for (String sapiMediaType : refreshablePlugin.getSapiMediaTypes()) {
                        res.put(sapiMediaType, true);
                    }
                }
            }
            
            // The labels flag is taken from the local labels manager first. The server response
            // can only turn it on.
            res.put(LABELS_CHANGED_FLAG, Controller.getInstance().getLabelsSyncManager().isSyncNeeded());
            
            // The separator is added only if a media type was listed. An empty list therefore
            // becomes "profile,subscription,family,familystatus,label".
            if (sourcesList.length() > 0) {
                sourcesList.append(",");
            }
            // Always check for user profile info, subscription, family and labels
            sourcesList.append(PROFILE_INFO_CHANGED_FLAG).append(","); // Profile
            sourcesList.append(SUBSCRIPTIONS_CHANGED_FLAG).append(",");  // Subscriptions
            // "family" is appended only if it is not already listed. For example, with media type
            // "x" the list becomes "x,profile,subscription,family,familystatus,label".
            if(!sourcesList.toString().contains("family" + ",")) {
                sourcesList.append("family").append(",");  // Family
            }
            sourcesList.append(FAMILY_STATUS_CHANGED_FLAG).append(",");  // Family status
            sourcesList.append(LABELS_CHANGED_FLAG); // Labels
            
            if (oldestTs == Long.MAX_VALUE || oldestTs < 0) {
                // This is needed in case all the sources are incomplete or not present
                oldestTs = 0;
            }
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Checking if there are remote changes");
            }
            // With no usable timestamp, the server is not queried and every entry, including the
            // extra flags, is marked changed. responseTime stays -1 in that case.
            if (oldestTs == 0) {
                for (String mediaType : res.keySet()) {
                    res.put(mediaType, true);
                }
                
            } else {
                // Call the query API to retrieve the changes from the server
                Vector<String> params = new Vector<String>();
                // "from" is the oldest last sync end time among the queried sources, so the server
                // reports changes newer than the least recent of them.
                params.addElement("from="+oldestTs);
                params.addElement("type="+sourcesList.toString());
                if(!origins.isEmpty()) {
                    params.addElement("origin="+StringUtil.toCommaSeparatedList(origins));    
                }                
                // A null response leaves every entry at the value it already had.
                JSONObject response = sapiHandler.query("profile/changes", "get", params, null, null, "GET");
                if (response != null) {
                    if (response.has("responsetime")) {
                        // Set result time only if it has been confirmed by the server
                        responseTime = response.getLong("responsetime");
                    }
                    if(response.has("data")){
                        JSONObject data = response.getJSONObject("data");
                        for(RefreshablePlugin refreshablePlugin : refreshablePlugins){
                            for (String sapiMediaType : refreshablePlugin.getSapiMediaTypes()) {
                                // Any media type key present in data also raises the quota flag,
                                // even when its nested object is null.
                                if (data.has(sapiMediaType)){
                                    JSONObject items = data.getJSONObject(sapiMediaType);
                                    if(items != null){
                                        res.put(sapiMediaType, true);
                                    }
                                    
                                    // If any of the change lists has changed, it means that
                                    // the quota information changed as well
                                    res.put(QUOTA_CHANGED_FLAG, true);
                                }
                            }
                        }

                        if (data.has(LABELS_CHANGED_FLAG)) {
                            res.put(LABELS_CHANGED_FLAG, true);
                        }
                        
                        if (data.has("changes")) {
                            JSONArray items = data.getJSONArray("changes");
                            for (i=0;i<items.length();++i) {
                            	JSONObject item = items.getJSONObject(i);
                            	// Only these four change types are recognised; any other type in
                            	// the list is ignored.
                            	if(item.getString("type").equals(PROFILE_PICTURE_CHANGED_FLAG)){
                            	    // Profile photo changed
                            	    res.put(PROFILE_PICTURE_CHANGED_FLAG, true);
                            	} else if (item.getString("type").equals(PROFILE_INFO_CHANGED_FLAG)){
                            	    // Profile info has changed (eg. first_name, last_name ...)
                            	    res.put(PROFILE_INFO_CHANGED_FLAG, true);
                            	} else if (item.getString("type").equals(SUBSCRIPTIONS_CHANGED_FLAG)){
                            	    // Subscriptions has changed
                            	    res.put(SUBSCRIPTIONS_CHANGED_FLAG, true);
                            	} else if (item.getString("type").equals(FAMILY_STATUS_CHANGED_FLAG)){
                            	    // Family status has changed
                            	    res.put(FAMILY_STATUS_CHANGED_FLAG, true);
                            	}
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On any error, including one from the server query or from reading the JSON, every
            // entry is marked changed so the refresh still runs. A responseTime read before the
            // error is still returned.
            Log.error(TAG_LOG, "Cannot get list of incremental changes", e);
            
            // Mark everything as changed
            for (String mediaType : res.keySet()) {
                res.put(mediaType, true);
            }
        }
        return responseTime;
    }

    /**
     * Program a delayed request and cancel the ones which have been programmed
     * before.<br>
     * This method can be executed on the main thread and in a background
     * thread as well.
     * @param request
     */
    private void programDelayedRequest(RefreshRequest request) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Program delayed request: " + request);
        }
        // Only one delayed request exists at a time. A new one replaces the previous timer,
        // including a programmed retry.
        if (delayedRequestTimer != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cancelling previous timer");
            }
            timerHandler.cancelTimer(delayedRequestTimer);
        }
        long startTime = request.getExpireTime();
        delayedRequestTimer = new RequestTimer(request);
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Timer set at: " + new Date(startTime));
        }
        try {
            timerHandler.setTimer(startTime, delayedRequestTimer);
        } catch (Exception ex) {
            // A failure to set the timer is only logged.
            Log.error(TAG_LOG, "Cannot schedule timer", ex);
        }
    }

    /**
     * This method must be called just before the refresh is completed
     * for any reason
     */
    protected void syncEnded(String syncType) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Refresh ended, syncType was: " + syncType);
        }
        
        // The retry is programmed before the end message is built, so willBeRetried reflects it.
        programRetryIfNeeded();
        
        RefreshMessage rm = new RefreshMessage(syncType, RefreshMessage.END);
        rm.setWillBeRetried(retryRequest != null);
        Bus.getInstance().sendMessage(rm);
    }

    /**
     * This method must be called after each sync request (either if failed, refused because already in progress or succeeded)
     */
    public void onPostSyncRequest() {
    	Log.debug(TAG_LOG, "OnpostSyncRequest");
    	// Notification errors are caught here, but an exception from the token or analytics step
    	// reaches the caller.
    	checkNotifications();
    	checkGCMToken();
    	sendAnalytics();
    }
    
    private void checkGCMToken() {
    	if(StringUtil.isNullOrEmpty(Controller.getInstance().getConfiguration().getGoogleCloudMessagingToken())) {
    		Log.info(TAG_LOG, "Missing GCM token in configuration, updating it");
    		GCMController.updateTokenAndSendToServer();
    	} else {
    		Log.info(TAG_LOG, "we have GCM token in configuration, no need to get it");
    	}
	}

	/**
     * Checks for any notifications that need to be sent to user
     */
	private void checkNotifications() {
		try {
            RoundRobinNativeNotificationHandler roundRobinNativeNotificationHandler = new RoundRobinNativeNotificationHandler(controller);
            roundRobinNativeNotificationHandler.checkAndNotifyIfNeeded();
		} catch( Exception e ) {
			Log.error(TAG_LOG, "error checking notifications", e);
		}
    }

    /** 
     * Sends the total and used quota and the used percentage to the monitor
     */
    private void sendAnalytics() {
		Controller controller = Controller.getInstance();
		BaseMonitor baseMonitor = controller.getMonitor();
		Configuration configuration = controller.getConfiguration();
		Localization localization = controller.getLocalization();
		  
		long totalSpace;
		// -1 stands for unlimited and passes unchanged through the megabyte conversion and the
		// percentage.
		if(configuration.isOldSpaceIsUnlimited()) {
			totalSpace = -1;
		} else {
			totalSpace = configuration.getOldSpaceQuota();
		}
		long totalSpaceMegabytes = bytesToMegabytes(totalSpace);
		String totalSpaceKey = localization.getLanguage("monitor_appinfo_total_quota");
		baseMonitor.sendAppInfo(totalSpaceKey, totalSpaceMegabytes);

		long usedSpace = configuration.getOldSpaceUsed();
		long usedSpaceMegabytes = bytesToMegabytes(usedSpace);
		String usedSpaceKey = localization.getLanguage("monitor_appinfo_used_quota");
		baseMonitor.sendAppInfo(usedSpaceKey, usedSpaceMegabytes);

		long usedPercentage;
		if(totalSpace == -1) {
			usedPercentage = -1;
		} else {
			usedPercentage = computePercentage(usedSpace, totalSpace);
		}
		
		String usedPercentageKey = localization.getLanguage("monitor_app_info_used_percentage");
		baseMonitor.sendAppInfo(usedPercentageKey, usedPercentage);
	}

	private long bytesToMegabytes(long bytes) {
		// Integer division truncates: 5,242,880 bytes gives 5, and 1,048,575 gives 0. Only -1 is
		// passed through; other negative values are divided.
		return bytes != -1 ? bytes / (1024 * 1024) : -1; 
	}
	  
	private long computePercentage(long usedSpace, long totalSpace) {
	    double used = (double) usedSpace;
	    double total = (double) totalSpace;
	    // For example, 1,500 used of 4,000 gives 37.5, rounded to 38. A total of 0 gives NaN,
	    // rounded to 0, when used is 0, and infinity, rounded to Long.MAX_VALUE, when used is
	    // positive.
	    double percentage = used/total * 100.0;
	    long roundedPercentage = Math.round(percentage);
	    return roundedPercentage;
	}

    /**
     * Returns true when pim sync is allowed.
     * In order for a pim sync to be allowed at least one media source has to be completed first
     * (enabled and very first sync complete).
     *
     * Possible scenarios:
     * 1) Media source completed, non-media sources pending. Allowed
     * 2) Media source completed, first finished. Allowed
     * 3) Media source pending. Non-media completed First. Not allowed
     * 4) Media source pending. Non media pending. Not allowed
     * 5) No media available. All non-media completed. Allowed
     */
    protected boolean isPimSyncAllowed() {

        // Check to see if any of the enabled media sources has completed
        Enumeration<SourcePlugin> sourcePluginEnum = refreshablePluginManager.getEnabledAndWorkingSources();
        return hasOneMediaSourceSynced(sourcePluginEnum);
    }

    protected boolean hasOneMediaSourceSynced(Enumeration<SourcePlugin> enabledSources) {

        boolean noEnabledMediaSources = true;
        boolean oneSourceSynced = false;

        // Go through all the sources to make sure one media source has completed
        while(enabledSources.hasMoreElements()) {
            SourcePlugin plugin = enabledSources.nextElement();
            // A media source counts as synced once its sync anchor is non-empty.
            if (plugin.isMedia() && !plugin.getSyncSource().getSyncAnchor().isEmpty()) {
                oneSourceSynced = true;
            }

            if (plugin.isMedia()) {
                noEnabledMediaSources = false;
            }
        }

        // True when any media source has synced, or when there is no enabled media source, which
        // includes an empty enumeration.
        return noEnabledMediaSources || oneSourceSynced;
    }

    protected void programRetryIfNeeded() {
        if (retryRequest != null && rescheduleStrategyProvider != null) {
            // retryAttempt is passed and then incremented, so the first retry uses attempt 0, the
            // next one 1, and so on. A returned delay of -1 means no reschedule.
            long delay = rescheduleStrategyProvider.computeNextRescheduleDelay(retryAttempt++);
            if (delay != -1) {
                // Never reschedule in less than a second
                if (delay < 1000L) {
                    // For example, a computed delay of 200 ms, or of 0, becomes 1000 ms.
                    delay = 1000L;
                }
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Rescheduling failed refresh in " + delay);
                }
                programRetry(delay);
            }
        }
    }

    private boolean changeIsRefreshablePlugin(final String mediaType) {
        // Extra flags such as quota or profile match no plugin media type; this is how they are
        // told apart from media types.
        return !getRefreshablePlugins(mediaType).isEmpty();
    }
    
    private Vector<RefreshablePlugin> getRefreshablePlugins(final String mediaType) {
        Vector<RefreshablePlugin> result = new Vector<RefreshablePlugin>();
        // This searches all refreshable plugins, not only the ones in the current request, and
        // returns every plugin that lists the media type.
        Enumeration<RefreshablePlugin> plugins = refreshablePluginManager.getRefreshablePlugins();
        while (plugins.hasMoreElements()) {
            final RefreshablePlugin refreshablePlugin = plugins.nextElement();                            
            if (refreshablePlugin.getSapiMediaTypes().contains(mediaType)) {
                result.add(refreshablePlugin);
            }
        }
        return result;
    }
    
    private boolean shallBeRefreshed(RefreshablePlugin refreshablePlugin,
            Vector<String> refreshableChanges)
    {
        // See if at least one of the plugin media types is contained in the
        // refreshable changes: one change detected triggers the sync
        // of the plugin
        for (String mediaType : refreshablePlugin.getSapiMediaTypes()) {
            if (refreshableChanges.contains(mediaType)) {
                return true;
            }
        }
        return false;
    }
    
    private HashMap<String, Boolean> getExtraChangeFlags() {
        // Change flags not directly related to a refreshable plugin.
        // These changes could trigger events.
        HashMap<String, Boolean> changeFlags = new HashMap<String, Boolean>();
        // All flags start false. The deep check turns them on, while the manual path takes every
        // key regardless of value. A new flag must also be handled in computeDeepSyncSources and
        // fireSynchronization.
        changeFlags.put(PROFILE_PICTURE_CHANGED_FLAG, false);
        changeFlags.put(PROFILE_INFO_CHANGED_FLAG, false);
        changeFlags.put(QUOTA_CHANGED_FLAG, false);
        changeFlags.put(SUBSCRIPTIONS_CHANGED_FLAG, false);
        changeFlags.put(FAMILY_STATUS_CHANGED_FLAG, false);
        changeFlags.put(LABELS_CHANGED_FLAG, false);        
        return changeFlags;
    }           
    
    /**
     * Checks if the synchronization is required for the sources
     * @param syncType  - The type of the refresh. Manual, PUSH or SCHEDULED
     * @param refreshablePlugins- The refreshable plugins to check
     * @param reset - true if it is a refresh reset, false otherwise
     * @return the media types and change flags which need to be refreshed
     */
    public Vector<String> checkIfSyncsAreRequired(String syncType, List<RefreshablePlugin> refreshablePlugins, boolean reset) {
        
        final Vector<String> res;
        // Manual and reset refreshes skip the server check and return every media type plus every
        // extra flag.
        if(!MANUAL.equals(syncType) && !reset) {            
            // Do a deep check if the refresh is scheduled or it was triggered by a push notification
            LinkedHashMap<String, Boolean> deepSyncChanges = new LinkedHashMap<String, Boolean>();
            for (RefreshablePlugin plugin : refreshablePlugins) {
               for (String sapiMediaType : plugin.getSapiMediaTypes()) {
                   deepSyncChanges.put(sapiMediaType, false);
               }    
            }       
            // Media types are inserted first, so in the result they come before the extra flags.
            deepSyncChanges.putAll(getExtraChangeFlags());   
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Performing quick sync check");
            }
            final long responseTs = computeDeepSyncSources(refreshablePlugins, deepSyncChanges);
            res = new Vector<String>();
            
            // Keep the changed entries; for unchanged refreshable plugins
            // store the server response time as the last sync time
            for (Map.Entry<String, Boolean> entry : deepSyncChanges.entrySet()) {
                String mediaType = entry.getKey();
                Boolean returned = entry.getValue();
                if (returned) {
                    res.add(mediaType);
                } else {
                    // need to store timestamp here for sources and mediatypes which have no changes on server
                    // otherwise server will always return the whole list since timestamp is always 0
                    if(responseTs != -1 && changeIsRefreshablePlugin(mediaType)) {
                        for (RefreshablePlugin refreshablePlugin : getRefreshablePlugins(mediaType)) {
                            if (refreshablePlugin != null) {
                                refreshablePlugin.getConfig().setServerLastSyncEndTime(responseTs);
                                refreshablePlugin.getConfig().save();
                            }
                        }
                    }
                }
            }

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Number of sources to be deep synced " + res.size());
            }
        } else {
            // A manual or reset refresh is requested: refresh everything available
            res = new Vector<String>();
            // Plugins that share a media type add it more than once; the contains checks
            // downstream are unaffected.
            for (RefreshablePlugin plugin : refreshablePlugins) {
               for (String sapiMediaType : plugin.getSapiMediaTypes()) {
                   res.add(sapiMediaType);
               }
            }
            HashMap<String, Boolean> otherStuff = getExtraChangeFlags();            
            for (Map.Entry<String, Boolean> entry : otherStuff.entrySet()) {
                res.add(entry.getKey());
            }
        }
        
        return res;
    }

    /**
     * Fires the synchronization of all the needed sources
     * @param syncType - The type of the refresh. Manual, push or scheduled
     * @param refreshableChanges - The refreshable changes of the sources to synchronize
     * @param reset - true if it is a refresh reset, false otherwise
     */
    private void fireSynchronization(String syncType, Vector<String> refreshableChanges, boolean reset,
                                            int direction, GallavioSyncContext syncContext) {

        BusService.sendMessage(new RefreshMessage(syncType, RefreshMessage.START));
        markMediaSyncStart(syncType);
        // Update the devices list as soon as the sync is started
        Devices devices = controller.getDevices();
        if (devices != null) {        	
        	devices.refreshDevices();
        }
        // The counter is reset for each refresh. It counts sources started in this refresh that
        // have not yet reported termination or failure.
        numRefreshingSources = 0;           
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Refresh started of " + refreshableChanges.size() + " source(s)");
        }

        boolean foldersSyncPerformed = false;
        
        // Optimization: we don't need to check quota if we also check subscription
        if(refreshableChanges.contains(QUOTA_CHANGED_FLAG) &&
        		refreshableChanges.contains(SUBSCRIPTIONS_CHANGED_FLAG)) {
        	refreshableChanges.remove(QUOTA_CHANGED_FLAG);
        }

        // Handle the changes which are not related to a refreshable plugin
        boolean gotGenericChanges = false;
        boolean forceFamilyRefresh = false;
        // Only entries that match no plugin media type are handled here. The picture, profile and
        // quota steps catch their own errors, so a failed fetch does not stop the media and PIM
        // syncs.
        for (String refreshableChangeName : refreshableChanges) {
        	if(!changeIsRefreshablePlugin(refreshableChangeName)){
        		if(refreshableChangeName.equals(PROFILE_PICTURE_CHANGED_FLAG)){
        			AccountInformationHandler handler = new AccountInformationHandler(controller.getConfiguration());
        			try {
        				handler.getAccountProfilePicture();
						Bus.getInstance().sendMessage(new AccountSettingsScreenController.ProfileUpdatedMessage());
						gotGenericChanges = true;
					} catch (Exception e) {
						Log.error(TAG_LOG, "Failed to retrieve account picture profile" + e.getLocalizedMessage());
					}
        		} else if (refreshableChangeName.equals(PROFILE_INFO_CHANGED_FLAG)) {
        		    try {
        		        new ProfileHelper(controller).getUserProfile();
        		        Bus.getInstance().sendMessage(new AccountSettingsScreenController.ProfileUpdatedMessage());
        		        gotGenericChanges = true;
        		    } catch (Exception e) {
        		        Log.error(TAG_LOG, "Failed to retrieve user profile", e);
        		    }
                } else if (refreshableChangeName.equals(QUOTA_CHANGED_FLAG) 
                		|| refreshableChangeName.equals(SUBSCRIPTIONS_CHANGED_FLAG)) {
        			AccountQuotaHandler quotaHandler = new AccountQuotaHandler(controller.getConfiguration());
        			try {
        				quotaHandler.saveAccountQuota(quotaHandler.getAccountQuota());
						Bus.getInstance().sendMessage(new AccountSettingsScreenController.ProfileUpdatedMessage());
						gotGenericChanges = true;
					} catch (Exception e) {
						Log.error(TAG_LOG, "Failed to retrieve account quota", e);
					}
        		} else if (refreshableChangeName.equals(FAMILY_STATUS_CHANGED_FLAG)) {
        		    boolean familyExisted = FamilyHelper.getInstance().familyExists();
                    new FamilyHubActionHandler(controller).updateFamilyMembersAndEnabledStatus();
                    boolean familyExists = FamilyHelper.getInstance().familyExists();
        		    // A family refresh is forced only when a family did not exist before the
        		    // update and exists after it.
        		    if (!familyExisted && familyExists) {
        		        forceFamilyRefresh = true;
        		    } else {
                        forceFamilyRefresh = false;
                    }
                    gotGenericChanges = true;
        		}
        	}
        }
        
        // This message is sent even when nothing changed: code 10 if any generic step succeeded,
        // code 11 otherwise.
        BusService.sendMessage(new RefreshMessage("", gotGenericChanges ? RefreshMessage.GENERIC_CHANGES_HAPPEN : RefreshMessage.GENERIC_CHANGES_DIDNT_HAPPEN));

        if(forceFamilyRefresh) {
            // Adding "family" makes the plugins whose media types include it pass shallBeRefreshed
            // below.
            refreshableChanges.add("family");
        }
        
        Enumeration<RefreshablePlugin> mediaPassPlugins = refreshablePluginManager.getRefreshablePlugins();
        while (mediaPassPlugins.hasMoreElements()) {
            final RefreshablePlugin refreshablePlugin = mediaPassPlugins.nextElement();

            // Media plugins are all started before any waiting, so they sync concurrently. PIM
            // plugins run only after every media plugin has reported.
            if(shallBeRefreshed(refreshablePlugin, refreshableChanges) && refreshablePlugin.isMedia()) {
                
                // Folders are synced just once and before the first media sync
                if (!foldersSyncPerformed) {
                    foldersSyncPerformed = true;

                    BusService.sendMessage(new RefreshMessage(RefreshMessage.FOLDERS_START));
                    
                    // update sync context for task
                    folderSyncTask.setSyncContext(syncContext);

                    int status = folderSyncTask.sync();
                    if (status == FolderSyncTask.STATUS_CODE_FAILURE) {
                        int errorCode = folderSyncTask.getLastErrorCode();
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Folders sync failed [errorCode=" + errorCode + "]");
                        }

                        // A failed folders sync programs a retry only for non-manual refreshes,
                        // only for error code 1001, and only when no retry is pending. The media
                        // syncs still go on afterwards.
                        boolean willBeRetried = (retryRequest == null && !MANUAL.equals(syncType) &&
                            errorCode == FolderSyncTask.ERROR_CODE_NETWORK);

                        if (willBeRetried) {
                            if (Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Programming retry request");
                            }
                            retryRequest = new RetryRequest(lastRequest);
                        }

                        RefreshMessage frm = new RefreshMessage(RefreshMessage.FOLDERS_FAILURE);
                        frm.setErrorCode(errorCode);
                        frm.setWillBeRetried(willBeRetried);
                        BusService.sendMessage(frm);
                    } else {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Folders sync succeeded");
                        }

                        BusService.sendMessage(
                            new RefreshMessage(RefreshMessage.FOLDERS_SUCCESS));
                    }
                }

                // When cancelling, no further sources are started, and the method returns without
                // waiting for sources already running. The caller's finally block still resets the
                // state and calls syncEnded.
                if (!isRefreshCancelling()) {
                    if(refreshablePlugin.getSyncSource() != null
                            && refreshablePlugin.getSyncSource().syncContextDeniesTheSync(syncContext)) {
                        // The current sync context does not allow this source to sync
                        if(Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Skipping media source " + refreshablePlugin.getTag() + 
                                    " because of bandwidth saver settings and current sync context");
                        }
                        continue;
                    }

                    synchronized(sourceStatusLock) {
                        // The counter is raised before the task is scheduled. A termination
                        // message that arrives right away therefore cannot push it below zero.
                        numRefreshingSources++;
                    }
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Sending bus message to start sync for "
                                    + refreshablePlugin.getTag());
                    }
                    startSource(syncType, refreshablePlugin, reset, direction, syncContext);
                } else {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Refresh is cancelling, giving up");
                    }
                    return;
                }
            }
        }

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Waiting for all changes to complete");
        }
        // Wait for all the sources to be refreshed
        synchronized(sourceStatusLock) {
            // An interrupt ends this wait even if sources are still running.
            while (numRefreshingSources > 0) {
                try {
                    sourceStatusLock.wait();
                } catch(Exception e) { break; }
            }
        }

        // Labels are synced after all media sources finish and before any PIM source starts.
        if (refreshableChanges.contains(LABELS_CHANGED_FLAG)) {
            Controller.getInstance().getLabelsSyncManager().sync();
        }
        
        markMediaSyncEnd(syncType);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "All changes have now completed, Starting PIM sources");
        }
        if (!isRefreshCancelling()) {
            // PIM sources run only if some enabled media source has completed a sync, or if no
            // media source is enabled.
            if (isPimSyncAllowed()) {
                Enumeration<RefreshablePlugin> pimPassPlugins = refreshablePluginManager.getRefreshablePlugins();
                while(pimPassPlugins.hasMoreElements()) {
                    final RefreshablePlugin refreshablePlugin = pimPassPlugins.nextElement();
                    if(shallBeRefreshed(refreshablePlugin, refreshableChanges) && !refreshablePlugin.isMedia()) {
                        if (isRefreshCancelling()) {
                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "Refresh is cancelling, giving up");
                            }
                            return;
                        }
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Analyzing if source " +
                                     refreshablePlugin.getTag() + " can trigger a sync");
                        }                        
                        if(refreshablePlugin.getSyncSource() != null
                                && refreshablePlugin.getSyncSource()
                                    .syncContextDeniesTheSync(syncContext))
                        {
                            // The current sync context does not allow this source to sync
                            if(Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Skipping PIM source " + refreshablePlugin.getTag() + 
                                        " because of bandwidth saver settings and current sync context");
                            }
                            continue;
                        }
                        
                        synchronized(sourceStatusLock) {
                            numRefreshingSources++;    
                        }
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Sending bus message to start sync for "
                                        + refreshablePlugin.getTag());
                        }
                        startSource(syncType, refreshablePlugin, reset, direction, 
                                syncContext);
                        // PIM sources are synced one at a time
                        synchronized(sourceStatusLock) {
                            // Interrupts are swallowed here and the loop keeps waiting, so the
                            // next PIM source starts only after this one has reported.
                            while (numRefreshingSources > 0) {
                                try {
                                    if (Log.isLoggable(Log.TRACE)) {
                                        Log.trace(TAG_LOG, "Waiting for PIM sync to complete");
                                    }
                                    sourceStatusLock.wait();
                                    if (Log.isLoggable(Log.TRACE)) {
                                        Log.trace(TAG_LOG, "One pim sync completed " + numRefreshingSources);
                                    }
                                } catch(Exception e) {}
                            }
                        }
                    }
                }

                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "All PIM sources have now completed");
                }
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "PIM Sync prevented because no media source has completed.");
                }
            }
        }
    }

    /**
     * Marks the start of a batch of media syncs
     */
    protected void markMediaSyncStart(final String syncType) {
        isMediaSync = true;
        BusService.sendMessage(new RefreshMessage(syncType, RefreshMessage.MEDIA_START));
    }
    
    /**
     * Marks the end of a batch of media syncs
     */
    protected void markMediaSyncEnd(final String syncType) {
        isMediaSync = false;
        BusService.sendMessage(new RefreshMessage(syncType, RefreshMessage.MEDIA_END));
    }

    /**
     * Schedules the sync task of an enabled source. The refresh must end with
     * a source refresh terminated message, either for complete or errors.
     * @param syncType          push, manual, scheduled, ...
     * @param refreshablePlugin the plugin to refresh
     * @param reset             true if this refresh is a reset
     * @param direction         the reset direction
     */
    private void startSource(String syncType, RefreshablePlugin refreshablePlugin,
                                    boolean reset, int direction, GallavioSyncContext syncContext) {

        // The caller has already counted this plugin. Every task scheduled here must end with
        // exactly one code 1 or code 2 message.
        if (refreshablePlugin.getConfig().getEnabled()) {
            SyncTask syncTask = new SyncTask(controller.getCustomization(), configuration);
            syncTask.setRefreshablePlugin(refreshablePlugin);
            syncTask.setResetMode(reset, direction);
            // Pass the sync context and the sync type
            syncTask.setSyncContext(syncContext);
            syncTask.setSyncType(syncType);
            controller.getNetworkTaskExecutor().scheduleTaskWithPriority(syncTask, 120, TaskType.TYPE_REFRESH);
        } else {
            synchronized (sourceStatusLock) {
                numRefreshingSources--;
                sourceStatusLock.notify();
            }
        }
    }

    /**
     * Cancel a refresh which is in progress. This will result in sending a
     * cancel message to all the refreshing sources.
     */
    public void cancelRefresh() {
        if (folderSyncTask != null) {
            folderSyncTask.cancel();
        }
        // The flag is read between source starts in fireSynchronization and cleared when the
        // refresh ends. Sources already running learn of the cancel only through the code 5
        // message.
        refreshIsCancelling = true;
        RefreshMessage rm = new RefreshMessage(null, RefreshMessage.USER_CANCEL);
        Bus.getInstance().sendMessage(rm);
    }
    
	/**
     * Creates an instance of the sapi handler
     */
    protected SapiHandler createSapiHandler() {    	
    	return new SapiHandler(configuration, configuration.getCredentialsProvider());   	
    }

    private void fireRefreshRequest(RefreshRequest request) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Fire refresh request: " + request);
        }
        // Running any request, including the retry that produced it, drops the pending delayed
        // timer and retryRequest. retryAttempt is kept, so the next failure computes a longer
        // delay.
        cancelDelayedRequests();
        refresh(request.getSyncMode(), request.getRefreshablePlugins(),
                request.getIsReset(), request.getResetDirection());
    }

    /**
     * Triggers a refresh process. Gives up if the credentials check is
     * pending. A manual refresh with a notification screen is performed
     * under the bandwidth saver control, any other refresh continues
     * directly.
     *
     * @param syncType
     * @param sources
     * @param reset             true if this refresh is a reset
     * @param direction         ignored if reset isn't true
     */
     private void refresh(final String syncType,
                          final List<RefreshablePlugin> sources,
                          final boolean reset,
                          final int direction)
    {
        // Nothing runs while credentials are being checked. No retry is programmed and
        // onPostSyncRequest is not called.
        if (Controller.getInstance().getConfiguration().isCredentialsCheckPending())
        {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "User is not logged in, giving up");
            }
            return;
        }
        // Scheduled and push refreshes never ask the user, and they keep the bandwidth saver rules
        // (override false).
        if (!MANUAL.equals(syncType)) {
            continueSyncAfterNetworkUsage(syncType, sources, reset, direction, false);
        } else {
            if (notificationScreen == null) {
                // With no screen to ask on, a manual refresh overrides the bandwidth saver.
                continueSyncAfterNetworkUsage(syncType, sources, reset, direction, true);
            } else {
                BandwidthSaverController.ContinueTask doContinueTask =
                        new BandwidthSaverController.ContinueTask() {
                    @Override
                    public void run(boolean bwsCheckWasNeeded) {
                        continueSyncAfterNetworkUsage(syncType, sources, reset, direction, bwsCheckWasNeeded);
                    }
                    @Override
                    public boolean transfersItemsBiggerThan(long size) {
                        // The size is compared with the largest not-yet-uploaded item among the
                        // media plugins.
                        return computeMaxItemSizeToBeTransferred(sources) > size;
                    }
                };
                BandwidthSaverController.CancelTask doCancelTask =
                        new BandwidthSaverController.CancelTask() {
                    @Override
                    public void run() {
                        // If the user declines, the refresh still runs, but under the bandwidth
                        // saver rules.
                        continueSyncAfterNetworkUsage(syncType, sources, reset, direction, false);
                    }
                };
                BandwidthSaverController bwsc = controller.getBandwidthSaverController();
                bwsc.performTaskUnderBandwidthSaverControl(notificationScreen, doContinueTask,
                        doCancelTask, false, true, true);
            }
        }
    }

    private long computeMaxItemSizeToBeTransferred(List<RefreshablePlugin> sources) {
        long maxItemSize = 0;
        // An error stops the scan and returns the largest size found so far. The result is 0 when
        // there are no media plugins.
        try {
            for (RefreshablePlugin refreshablePlugin : sources) {
                if (refreshablePlugin.isMedia()) {
                    long maxItemSizeForSource = getMaxItemSizeForPlugin(refreshablePlugin);
                    if (maxItemSizeForSource > maxItemSize) {
                        maxItemSize = maxItemSizeForSource;
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to compute max transferred item size", ex);
        }
        return maxItemSize;
    }

    /**
     * Computes the size of the biggest, not yet completely uploaded, item to be transferred.
     */
    private long getMaxItemSizeForPlugin(RefreshablePlugin refreshablePlugin) {
        return getMaxItemSizeForPluginIncludingUploadContentStatusField(refreshablePlugin.getMetadataTable());
    }

    protected long getMaxItemSizeForPluginIncludingUploadContentStatusField(Table metadata) {
        long maxSize = 0;
        try {
            metadata.open();
            
            int uploadContentStatusIndex = metadata.getColIndexOrThrow("upload_content_status");
            int dirtyContentIndex = metadata.getColIndexOrThrow("dirty_content");
            int sizeIndex = metadata.getColIndexOrThrow("size");

            QueryFilter filter = metadata.createQueryFilter();
            filter.setProjection(new String[] { "deleted", "size" });
            filter.setValueFilter(dirtyContentIndex, false, 0, 1);

            long[] uncompleteUploadStates = new long[] { MediaMetadata.ITEM_PARTIALLY_UPLOADED, MediaMetadata.ITEM_UPLOAD_PENDING, MediaMetadata.ITEM_NOT_UPLOADED };
            // Each listed upload status is queried separately. The first non-deleted row of each
            // is compared, and the largest size wins.
            for (long uploadState : uncompleteUploadStates) {
                filter.setValueFilter(uploadContentStatusIndex, false, 0, uploadState);
                // Results are ordered by size: only the first non deleted item is considered
                QueryResult result = metadata.query(filter, sizeIndex, false);
                try {
                	Tuple t;
                    while(result.hasMoreElements()) {
                        t = result.nextElement();
                        if(TupleUtils.isDeleted(t)) {
                            // Skips deleted items
                        	continue;
                        }
                        int projectionSizeIndex = t.getColIndexOrThrow("size");
                        long thisSize = t.getLongField(projectionSizeIndex);
                        if (thisSize > maxSize) {
                            maxSize = thisSize;
                        }
                        break;
                    }
                } finally {
                    if (result != null) {
                        result.close();
                    }
                }
            }
        } catch (Exception e) {
            // On any error, the largest size found before it is returned, or 0 if none was found.
            Log.error(TAG_LOG, "exception getting the max size of not completely uploaded items", e);
        }
        return maxSize;
    }

    /**
     * Continues the sync after eventually asking the user for permission to use network resources
     */
    private void continueSyncAfterNetworkUsage(String syncType, List<RefreshablePlugin> sources,
                                               boolean reset, int direction,
                                               boolean overrideBandwidthSaverBehavior ) {
        try {

            NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
            // Only non-manual refreshes are turned into a retry when offline; a manual refresh
            // continues.
            if(!MANUAL.equals(syncType) && !networkStatus.isConnected()) {
                programRetryOnNoConnection();
                return;
            }

            GallavioSyncContext syncContext = new GallavioSyncContext()
                    .setOverrideBandwidthSaverBehavior(overrideBandwidthSaverBehavior)
                    .setSyncType(syncType);

            // Checks if bandwidth-saver is satisfied about this type of sync on the created context
            sources = checkIfBandwidthSaverAllowsSyncs(sources, syncContext);
            Vector<String> refreshableChanges = new Vector<String>();
            if (sources != null) {
                try {
                    // An empty plugin list still yields the extra flags on both paths. On the deep
                    // path no timestamp is found, so they are all marked changed.
                    refreshableChanges = checkIfSyncsAreRequired(syncType, sources, reset);
                } catch(Throwable e) {
                    // if we are already in progress, we should simply return, otherwise
                    // the error is thrown again
                    if(isRefreshInProgress()) {
                        return;
                    } else {
                        throw e;
                    }
                }
            }

            if (refreshableChanges != null && refreshableChanges.isEmpty()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "No changes to deep sync");
                }
                return;
            }
            if (refreshableChanges != null && Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Number of changes to deep sync " + refreshableChanges.size());
            }
            // Redundant check in case the sync was in progress and we didn't
            // know at the very beginning
            if (isRefreshInProgress()) {
                return;
            }

            try {
                // refreshInProgress is set only here, for the span of fireSynchronization. The
                // finally block clears it and calls syncEnded, even on an exception or an early
                // return after a cancel.
                refreshInProgress = true;
                refreshIsCancelling = false;
                isMediaSync = false;
                // start sync
                fireSynchronization(syncType, refreshableChanges, reset, direction, syncContext);
            } finally {
                refreshInProgress = false;
                refreshIsCancelling = false;
                isMediaSync = false;
                syncEnded(syncType);
            }

        } finally {
            // call the post sync request used for notification and analytics
            this.onPostSyncRequest();
        }
    }

    private void programRetryOnNoConnection() {
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "No signal, reschedule a refresh");
        }
        // If a retry is already pending, nothing new is programmed, so repeated offline attempts
        // keep the earlier timer.
        if (retryRequest == null) {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Creating a new retry request");
            }
            retryRequest = new RetryRequest(lastRequest);
            programRetryIfNeeded();
        }
    }

    /**
     * Check if bandwidth saver settings allow the sync to run
     */
    private List<RefreshablePlugin> checkIfBandwidthSaverAllowsSyncs(List<RefreshablePlugin> refreshablePlugins, SyncContext syncContext) {

        List<RefreshablePlugin> clearedRefreshablePlugins = refreshablePlugins;
        // A null or empty list is returned as it is. Otherwise a new list keeps only plugins that
        // have a sync source which the context does not deny.
        if(refreshablePlugins != null && !refreshablePlugins.isEmpty()) {
            clearedRefreshablePlugins = new Vector<RefreshablePlugin>();

            // Analyze list of plugins one by one according to the sync context
            for (int i=0; i < refreshablePlugins.size(); i++) {
                RefreshablePlugin refreshablePlugin = refreshablePlugins.get(i);

                // Plugins without a sync source are left out
                if (refreshablePlugin.getSyncSource() != null) {
                    // run the check on bandwidth saver settings
                    if (!refreshablePlugin.getSyncSource().syncContextDeniesTheSync(syncContext)) {
                        clearedRefreshablePlugins.add(refreshablePlugin);
                    }
                }
            }
        }
        return clearedRefreshablePlugins;
    }

    /**
     * Class representing a refresh request. All the information needed to
     * eventually plan a retry after a refresh fails are also stored here.
     */
    private class RefreshRequest {

        private String syncMode;
        private List<RefreshablePlugin> refreshablePlugins;
        private long expireTime;
        private boolean isReset;
        private int  resetDirection;
        private boolean isRetry;
        private int retryAttempt;

        public RefreshRequest(String syncMode, List<RefreshablePlugin> refreshablePlugins,
                              long expireTime, boolean isReset, int resetDirection,
                              boolean isRetry, int retryAttempt) {
            this.syncMode          = syncMode;
            this.refreshablePlugins     = refreshablePlugins;
            this.expireTime        = expireTime;
            this.isReset = isReset;
            this.resetDirection = resetDirection;
            this.isRetry = isRetry;
            this.retryAttempt = retryAttempt;
        }

        public long getExpireTime() {
            return expireTime;
        }

        /**
         * RequestTimer uses this to postpone the request. It does not affect equality.
         */
        public void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }

        public String getSyncMode() {
            return syncMode;
        }

        public List<RefreshablePlugin> getRefreshablePlugins() {
            return refreshablePlugins;
        }

        public boolean getIsReset() {
            return isReset;
        }

        public int getResetDirection() {
            return resetDirection;
        }

        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append(RefreshRequest.class.getSimpleName()).append(" { ");
            result.append("syncMode:").append(syncMode).append(", ");
            result.append("sources:[");
            if (refreshablePlugins != null) {
                for (int i = 0; i < refreshablePlugins.size(); i++) {
                    final RefreshablePlugin plugin = refreshablePlugins.get(i);
                    if (i > 0) {
                        result.append(", ");
                    }
                    result.append(plugin.getTag());
                }
            }
            result.append("]").append(", ");
            result.append("isReset:").append(isReset).append(", ");
            result.append("resetDirection:").append(resetDirection).append(", ");
            result.append("isRetry:").append(isRetry).append(", ");
            result.append("retryAttempt:").append(retryAttempt).append(", ");
            result.append("expireTime:").append(new Date(expireTime));
            result.append("}");
            return result.toString();
        }

        /**
         * Expire time, isRetry and retryAttempt are not compared. Requests are equal when they
         * have the same mode, the same reset settings and the same plugins. hashCode is not
         * overridden, so requests are only compared by linear scan.
         */
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof RefreshRequest) {
                RefreshRequest request = (RefreshRequest)o;
                if (getSyncMode().equals(request.getSyncMode()) &&
                        (getIsReset() == request.getIsReset()) &&
                        (getResetDirection() == request.getResetDirection()) &&
                        refreshablePluginsEquals(request.getRefreshablePlugins()))
                {
                    result = true;
                }
            }
            return result;
        }

        /**
         * Order is ignored: the lists must be the same size and each of the other list's plugins
         * must be in this one. Two null lists are equal; a null list and a non-null list are not.
         */
        private boolean refreshablePluginsEquals(List<RefreshablePlugin> refreshablePlugins) {
            boolean equals = false;
            if (getRefreshablePlugins() != null && refreshablePlugins != null) {
                if (getRefreshablePlugins().size() == refreshablePlugins.size()) {
                    equals = true;
                    for(int i=0;i<refreshablePlugins.size();++i) {
                        equals &= getRefreshablePlugins().contains(refreshablePlugins.get(i));
                    }
                }
            } else if (getRefreshablePlugins() == refreshablePlugins) {
                equals = true;
            }
            return equals;
        }
    }

    /**
     * Class representing a retry request. The information needed to
     * try a retry is the last RefreshRequest object.
     */
    private class RetryRequest {

        private RefreshRequest lastRequest;

        public RetryRequest(RefreshRequest lastRequest) {
            this.lastRequest = lastRequest;
        }

        public RefreshRequest getLastRequest() {
            return lastRequest;
        }
    }

    /**
     * This class is used whenever a refresh is triggered by a timer event.
     */
    private class RequestTimer implements Runnable {
        private RefreshRequest request;
        public RequestTimer(RefreshRequest request) {
            this.request = request;
        }

        public void run() {
            // If a refresh is running when the timer fires, the request is postponed instead of
            // being queued.
            if(isRefreshInProgress()) {
                reprogramDelayedRequest(request);
            } else {
                enqueueRequest(request);
            }
        }

        private void reprogramDelayedRequest(RefreshRequest request) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Reprogram delayed request: " + request);
            }
            // Postpone the request by 30 seconds
            long newExpireTime = request.getExpireTime() + 30000L;
            request.setExpireTime(newExpireTime);
            // This replaces delayedRequestTimer, since this timer has already fired.
            programDelayedRequest(request);
        }
    }

    /**
     * This is the single consumer of pendingRequests. It runs queued refresh requests one at a
     * time for the life of the process.
     */
    private class SyncDaemon extends Thread {
        public void run() {    
            while (true) {
                RefreshRequest currentRequest = null;
                synchronized (pendingRequests) {
                    // After waking, the loop checks the queue again. This also covers spurious
                    // wakeups and interrupts.
                    if (pendingRequests.isEmpty()) {
                        try {
                            pendingRequests.wait();
                        } catch (Exception ex) {}
                        continue;
                    }
                    // Requests run in FIFO order. lastRequest is set under the queue lock before
                    // the request runs, and a later retry repeats it.
                    currentRequest = pendingRequests.elementAt(0);
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "SyncDaemon received a request: " +
                                currentRequest);
                    }
                    // Save the last request
                    lastRequest = currentRequest;
                    pendingRequests.removeElementAt(0);
                }
                // The refresh runs outside the lock, so enqueueRequest never blocks while a
                // refresh is in progress.
                try {
                    fireRefreshRequest(currentRequest);
                } catch (Throwable t) {
                    // The SyncDaemon must not get killed
                    Log.error(TAG_LOG, "Error while performing a refresh", t);
                }
            }
        }
    }
}
