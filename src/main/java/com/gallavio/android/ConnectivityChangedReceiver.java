/*
 * Decides, on each broadcast, whether to start an upload of local changes and how to update
 * roaming state. It gets the controller, plugin manager and configuration from AppInitializer and
 * builds one network status object, which is reused for the upload decision, the roaming check and
 * the bus message. Under an instance lock, it collects plugins whose sync source reports new local
 * items, but only when the bandwidth-saver setting allows the current connection. It hands all of
 * them to AutoSyncServiceHandler in a single "push" call. It then shows or hides the roaming-saver
 * notification and posts a ConnectivityChangeMessage.
 */
package com.gallavio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.net.AndroidNetworkStatus;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This receiver will get notified when network connection is established (3 or wiFi)
 * or lost (network connection not available at all) and starts the autoupload process
 * when connectivity is detected and there's actually something to upload.
 */
public class ConnectivityChangedReceiver extends BroadcastReceiver {

    /**
     * Matches the platform connectivity broadcast action; onReceive never checks the intent's
     * action, so it behaves the same for any intent delivered to it.
     */
    public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    public static final String ACCOUNT_CHANGE_LISTENER =
            "com.gallavio.android.ACCOUNT_CHANGE_LISTENER";
    
    private static final String TAG_LOG = ConnectivityChangedReceiver.class.getSimpleName();

    /**
     * Per-instance monitor: it serializes the plugin scan and sync start only among calls on this
     * same receiver object.
     */
    private final Object lock = new Object();

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.debug(TAG_LOG, "onReceive " + intent.getAction());
        }

        AppInitializer initializer = AppInitializer.i(context);

        Controller controller = initializer.getController();
        RefreshablePluginManager refreshablePluginManager =
                initializer.getRefreshablePluginManager();
        Configuration configuration = initializer.getConfiguration();

        // Built once per broadcast so that the sync decision, roaming check and bus message all
        // read the same status object.
        NetworkStatus networkStatus = new AndroidNetworkStatus();

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Network status changed to " + networkStatus);
        }

        synchronized (lock) {
            Enumeration<RefreshablePlugin> refreshablePluginsToCheck =
                    refreshablePluginManager.getRefreshablePlugins();
            // Stays empty when the connection may not be used or no plugin has new items, and in
            // that case no sync is started.
            Vector<RefreshablePlugin> refreshablePlugins = new Vector<RefreshablePlugin>();

            // Do not start connections if the user has preffered to save the 
            // bandiwdth
            if (canSafelyUseConnection(networkStatus)) {
                while (refreshablePluginsToCheck.hasMoreElements()) {
                    RefreshablePlugin refreshablePluginToCheck =
                            refreshablePluginsToCheck.nextElement();

                    // Check if there are local changes for the given plugin
                    if (localChangesDetected(refreshablePluginToCheck)) {

                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Local changes detected for " + 
                                    refreshablePluginToCheck.getTag() + ", autoupload (+ refresh) can be started");
                        }
                        refreshablePlugins.addElement(refreshablePluginToCheck);
                        
                    }
                }
            }

            if (!refreshablePlugins.isEmpty()) {
                // start the data sync to upload local changes
                AutoSyncServiceHandler autoSyncHandler = new AutoSyncServiceHandler(context);
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Starting refresh for " + refreshablePlugins.size()
                            + " source(s), triggered by connectivity change");
                }
                // One call covers every collected plugin rather than one sync per plugin.
                autoSyncHandler.startSync("push", refreshablePlugins);
            }
        }

        NotificationController notificationController = new NotificationController(controller);

        // The notification is shown only while data runs over a roaming network with data roaming
        // enabled and no credentials check pending; any other combination hides it.
        if (networkStatus.isDataConnectionOverNetworkRoaming() &&
            networkStatus.isDataRoamingEnable() &&
            !configuration.isCredentialsCheckPending())
        {
            // For a saver status other than 1 or 2 nothing is done here, so a notification that is
            // already shown stays visible.
            switch (configuration.getRoamingSaverStatus())
            {
                case 1:
                case 2:
                    notificationController.showNotificationRoamingSaver(configuration.getRoamingSaverStatus());
                    break;
            }
        }
        else
        {
            // Hide the notification correspondent to the roaming
            notificationController.hideNotification(NotificationController.NOTIFICATION_ID_ROAMING_SAVER);
        }

        // Sent network change message to bus
        Bus.getInstance().sendMessage(new ConnectivityChangeMessage(networkStatus));
    }

    /**
     * Reads the saver status from the Controller singleton, not from the controller obtained in
     * onReceive. Example: status 1 on mobile data only gives false; any other status on mobile
     * data gives isConnected(), so true.
     */
    private boolean canSafelyUseConnection(NetworkStatus networkStatus) {
        Controller controller = Controller.getInstance();
        boolean canUseConnection = false;
        int bandwidthsaverstatus = controller.getBandwidthSaverController().getBandwidthSaverStatus();
        switch (bandwidthsaverstatus) {
            case 1:
                // Connect only on Wi-Fi
                canUseConnection = networkStatus.isWiFiConnected();
                break;
            default:
                canUseConnection = networkStatus.isConnected();
                break;
        }
        return canUseConnection;
    }
    
    /**
     * Returns true only when the tracker counts more than zero new items; other change kinds are
     * not examined. A source that is not trackable, a null tracker, or any exception during the
     * check all give false, and the exception is only logged.
     */
    private boolean localChangesDetected(RefreshablePlugin refreshablePlugin) {
        boolean localChangesDetected = false;
        
        SyncSource source = refreshablePlugin.getSyncSource();
        if (source instanceof TrackableSyncSource) {
            TrackableSyncSource trackableSource = (TrackableSyncSource) source;
            ChangesTracker tracker = trackableSource.getTracker();
            if (tracker != null) {
                try {
                    tracker.begin(202, false);
                    if (tracker.getNewItemsCount() > 0) {
                        localChangesDetected = true;
                    }
                    tracker.end();
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Failed to compute changes", ex);
                }                            
            }          
        }
        
        return localChangesDetected;
    }
}
