/*
 * Runs as a started Android service. onStartCommand receives operation intents, and
 * handleOperation dispatches them either to start refreshes or to add and remove content
 * observers, which are kept in three tables keyed by URI or directory path. startSync turns plugin
 * ids into RefreshablePlugin objects and passes them to the controller's refresh trigger; the URI
 * observers call it again with a "push" mode when provider content changes. On Android 8 and
 * later, onCreate puts the service in the foreground with the notification from
 * createForegroundNotification. onDestroy unregisters and stops every observer held in the tables.
 */
package com.gallavio.android.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.file.AndroidFileObserver;
import com.gallavio.android.source.media.file.AndroidFolderObserver;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PimChangedMessage;
import com.gallavio.client.controller.RoamingController;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The background service that starts the synchronizations and keeps the observers of the
 * content the app backs up (provider URIs, directories, subfolders). Each request is a
 * startService intent sent by AutoSyncServiceHandler, whose OPERATION extra names what to do; an
 * intent without OPERATION only keeps the service running.
 */
public class AutoSyncService extends Service {

    private static final String TAG_LOG = AutoSyncService.class.getSimpleName();

    private static final int FOREGROUND_NOTIFICATION_ID = 1000;
    private static final String NOTIFICATION_CHANNEL_ID = "autosync";

    /**
     * Content observers by URI string; there is at most one per URI, because startMonitoringUri
     * returns early for a URI already present.
     */
    private final Hashtable<String, ContentObserver> uriObservers = new Hashtable<String, ContentObserver>();
    /**
     * One file observer per directory path, shared by every plugin that asks to monitor that
     * directory.
     */
    private final Hashtable<String, AndroidFileObserver> directoryObservers = new Hashtable<String, AndroidFileObserver>();
    /**
     * Folder observers by directory path; only the first request for a directory creates one.
     */
    private final Hashtable<String, AndroidFolderObserver> subfolderObservers = new Hashtable<String, AndroidFolderObserver>();

    /**
     * True when the service runs in the foreground, which Android 8 and later require of a
     * service started while the app is in the background.
     */
    public static boolean useForegroundNotification() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static int getForegroundNotificationId() {
        return FOREGROUND_NOTIFICATION_ID;
    }

    /**
     * Builds the notification shown while the service runs in the foreground; a tap opens the
     * app.
     */
    public static Notification createForegroundNotification(Context context) {
        AndroidLocalization localization = AndroidLocalization.from(context);
        // The channel is created only where notification channels exist; creating it again with
        // the same id on later calls does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    localization.getLanguage("app_name"), NotificationManager.IMPORTANCE_LOW));
        }
        // Null when the package has no launch activity; the notification is then shown without a
        // tap action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo_notify)
                .setContentTitle(localization.getLanguage("app_name"))
                .setContentText(localization.getLanguage("autosync_notification_text"))
                .setOngoing(true);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, so it happens once per service instance and before onStartCommand
        // handles any intent.
        if (useForegroundNotification()) {
            startForeground(FOREGROUND_NOTIFICATION_ID, createForegroundNotification(this));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as the system can pass when it restarts a sticky service, and an intent
        // without OPERATION both just leave the service running.
        String operation = intent != null ? intent.getStringExtra("OPERATION") : null;
        if (operation != null) {
            Log.debug(TAG_LOG, "Operation " + operation);
            // An exception from an operation, such as a missing DIRECTORIES array or a plugin that
            // is not a MediaSourcePlugin, is logged, and the service stays up.
            try {
                handleOperation(operation, intent);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot perform " + operation, e);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the
        // recreated service starts with empty observer tables.
        return START_STICKY;
    }

    private void handleOperation(String operation, Intent intent) {
        Controller controller = AppInitializer.i(this).getController();
        // Read for every operation; it is -1 when the extra is absent, and only the monitoring
        // operations use it.
        int pluginId = intent.getIntExtra("REFRSHABLE_PLUGIN_ID", -1);
        if ("com.gallavio.android.START_SYNC".equals(operation)) {
            startSync(controller, intent.getStringExtra("SYNC_MODE"),
                    intent.getIntArrayExtra("REFRESHABLE_PLUGINS_ID"), intent.getIntExtra("DELAY", 0));
        } else if ("com.gallavio.android.START_MONITORING_URI".equals(operation)) {
            startMonitoringUri(controller, intent.getStringExtra("URI"), pluginId);
        } else if ("com.gallavio.android.START_MONITORING_DIRECTORIES".equals(operation)) {
            MediaSourcePlugin plugin = (MediaSourcePlugin) controller.getRefreshablePluginManager().getSourcePlugin(pluginId);
            // For example, DIRECTORIES {"/a", "/b"} with "/a" already watched adds the plugin to
            // the "/a" observer, and creates and starts a new observer for "/b".
            for (String directory : intent.getStringArrayExtra("DIRECTORIES")) {
                AndroidFileObserver observer = directoryObservers.get(directory);
                if (observer == null) {
                    observer = new AndroidFileObserver(plugin, directory, getApplicationContext(), controller);
                    directoryObservers.put(directory, observer);
                    observer.startWatching();
                } else {
                    observer.add(plugin);
                }
            }
        } else if ("com.gallavio.android.STOP_MONITORING_DIRECTORIES".equals(operation)) {
            for (String directory : intent.getStringArrayExtra("DIRECTORIES")) {
                // Removing a directory stops its observer for all the plugins that were added to
                // it.
                AndroidFileObserver observer = directoryObservers.remove(directory);
                if (observer != null) {
                    observer.stopWatching();
                }
            }
        } else if ("com.gallavio.android.START_MONITORING_SUBFOLDERS".equals(operation)) {
            String directory = intent.getStringExtra("DIRECTORY");
            MediaSourcePlugin plugin = (MediaSourcePlugin) controller.getRefreshablePluginManager().getSourcePlugin(pluginId);
            // A directory already in the table keeps its existing observer and the storage handler
            // of the plugin that created it; the later plugin is not attached.
            if (!subfolderObservers.containsKey(directory)) {
                AndroidFolderObserver observer = new AndroidFolderObserver(directory, plugin.getMediaStorageHandler());
                subfolderObservers.put(directory, observer);
                observer.startWatching();
            }
        } else if ("com.gallavio.android.STOP_MONITORING_SUBFOLDERS".equals(operation)) {
            AndroidFolderObserver observer = subfolderObservers.remove(intent.getStringExtra("DIRECTORY"));
            if (observer != null) {
                observer.stopWatching();
            }
        } else if ("com.gallavio.android.LOG_MONITORED_DIRECTORIES".equals(operation)) {
            for (AndroidFileObserver observer : directoryObservers.values()) {
                observer.logDebugInformation();
            }
            // Only the directories of the subfolder observers are logged; the file observers log
            // their own details above.
            for (String directory : subfolderObservers.keySet()) {
                Log.info(TAG_LOG, "Monitored subfolders of: " + directory);
            }
        } else if ("com.gallavio.android.LOG_MONITORED_URIS".equals(operation)) {
            for (String uri : uriObservers.keySet()) {
                Log.info(TAG_LOG, "Monitored uri: " + uri);
            }
        } else {
            Log.error(TAG_LOG, "Unknown operation " + operation);
        }
    }

    /**
     * Starts the refresh of the plugins with the given ids, after delay milliseconds, unless the
     * roaming saver blocks data connections while roaming.
     */
    private void startSync(Controller controller, String syncMode, int[] pluginIds, int delay) {
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        // Ids with no plugin in the manager are skipped: ids {3, 99}, where only 3 is known, give
        // a list of one plugin.
        if (pluginIds != null) {
            for (int id : pluginIds) {
                RefreshablePlugin plugin = controller.getRefreshablePluginManager().getRefreshablePlugin(id);
                if (plugin != null) {
                    plugins.add(plugin);
                }
            }
        }
        // The empty check comes before the roaming check, so an empty request logs only "No plugin
        // to sync".
        if (plugins.isEmpty()) {
            Log.debug(TAG_LOG, "No plugin to sync");
            return;
        }
        if (RoamingController.isRoamingBlocking()) {
            Log.info(TAG_LOG, "No sync: the roaming saver blocks data connections while roaming");
            return;
        }
        // For START_SYNC the delay is 0 when the DELAY extra is missing; it is passed to the
        // trigger unchanged.
        controller.getRefreshTrigger().start(syncMode, plugins, delay);
    }

    /**
     * Watches the content of the URI: on a change the views are told and, when auto sync is on,
     * a push sync of the plugin starts.
     */
    private void startMonitoringUri(final Controller controller, String uri, final int pluginId) {
        // A null URI or one already watched is ignored, so repeated requests do not register
        // duplicate observers.
        if (uri == null || uriObservers.containsKey(uri)) {
            return;
        }
        // A handler on the main looper makes onChange run on the main thread, the same thread on
        // which onStartCommand changes the tables.
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // The plugin is looked up again on each change; when the manager no longer returns
                // it, the change is ignored.
                SourcePlugin plugin = controller.getRefreshablePluginManager().getSourcePlugin(pluginId);
                if (plugin == null) {
                    return;
                }
                // Views are told about every change, whether or not a sync follows.
                BusService.sendMessage(new PimChangedMessage(plugin));
                Configuration configuration = controller.getConfiguration();
                // A push sync starts only when no credentials check is pending, the sync mode is 0
                // and the plugin is enabled. It still goes through startSync, and so through the
                // roaming check.
                if (!configuration.isCredentialsCheckPending() && configuration.getSyncMode() == 0
                        && plugin.getConfig().getEnabled()) {
                    startSync(controller, "push", new int[]{pluginId}, controller.getCustomization().getC2SPushDelay());
                }
            }
        };
        // Passing true also reports changes to URIs below this one.
        getContentResolver().registerContentObserver(Uri.parse(uri), true, observer);
        uriObservers.put(uri, observer);
    }

    @Override
    public void onDestroy() {
        // Observers are unregistered and stopped before the tables are cleared; a content observer
        // left registered would keep receiving changes after the service is gone.
        for (ContentObserver observer : uriObservers.values()) {
            getContentResolver().unregisterContentObserver(observer);
        }
        uriObservers.clear();
        for (AndroidFileObserver observer : directoryObservers.values()) {
            observer.stopWatching();
        }
        directoryObservers.clear();
        for (AndroidFolderObserver observer : subfolderObservers.values()) {
            observer.stopWatching();
        }
        subfolderObservers.clear();
        super.onDestroy();
    }
}
