/*
 * Builds and wires the app's core objects once per process, then starts background work. A static
 * accessor, synchronized on a lock object, creates the single AppInitializer and runs init. init
 * first calls initObjects, which constructs customization, the storage environment, logging,
 * configuration, the plugin managers and the controller, and then wires the back-references among
 * them. init then sets up timers, the HTTP connection factory and an optional Wi-Fi lock, may
 * start a scheduled sync, and runs a fixed sequence of data upgraders. After that it sets up
 * analytics, registers broadcast receivers and schedules a recurring snapshot backup job. The
 * getters return null for any object that has not been built yet.
 */
package com.gallavio.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.view.AndroidDocsFamilyView;
import com.gallavio.android.activities.view.AndroidGalleryFamilyView;
import com.gallavio.android.controller.AndroidController;
import com.gallavio.android.controller.AndroidSendItemScreenController;
import com.gallavio.android.controller.AndroidServiceDisconnectionHandler;
import com.gallavio.android.jobs.SnapshotsBackupJob;
import com.gallavio.android.mediatype.audio.AndroidAudioMediaTypePlugin;
import com.gallavio.android.mediatype.file.AndroidFileMediaTypePlugin;
import com.gallavio.android.mediatype.picture.AndroidPictureMediaTypePlugin;
import com.gallavio.android.mediatype.video.AndroidVideoMediaTypePlugin;
import com.gallavio.android.monitor.azure.AzureMonitor;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.services.ContactsSyncAdapterService;
import com.gallavio.android.source.AndroidSourcePluginFactory;
import com.gallavio.android.source.media.AndroidMediaContentResolver;
import com.gallavio.client.configuration.ConfigurationBasedHttpConnectionFactory;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.LogoutHandler;
import com.gallavio.client.controller.NetworkOperationsReporter;
import com.gallavio.client.controller.ServicesImportMonitor;
import com.gallavio.client.engine.CastMessageHandler;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.FamilyModelMessageHandler;
import com.gallavio.client.engine.IllicitItemMessage;
import com.gallavio.client.engine.IllicitItemMessageHandler;
import com.gallavio.client.engine.InfectedItemMessage;
import com.gallavio.client.engine.InfectedItemMessageHandler;
import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.RefreshMessageHandler;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.monitor.Monitor;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.LabelMembershipBusProxy;
import com.gallavio.client.source.WatchFolderController;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.upgrade.AmaroneUpgrader;
import com.gallavio.client.upgrade.BarberaUpgrader;
import com.gallavio.client.upgrade.BrunelloUpgrader;
import com.gallavio.client.upgrade.CannonauUpgrader;
import com.gallavio.client.upgrade.DolcettoUpgrader;
import com.gallavio.client.upgrade.ProseccoUpgrader;
import com.gallavio.client.upgrade.SoaveUpgrader;
import com.gallavio.client.upgrade.TranscodingUpgrader;
import com.gallavio.client.upgrade.easy.EasyUpgradersController;
import com.gallavio.client.watchfolders.AndroidWatchFolderController;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.storage.SQLiteTable;
import com.gallavio.platform.timer.AndroidTimerHandler;
import com.gallavio.storage.Table;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.FileAppender;
import com.gallavio.util.Log;
import com.gallavio.util.MultipleAppender;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Holds every long-lived object created at startup, so the rest of the app reaches them through
 * one shared instance instead of building its own.
 */
public class AppInitializer {
    private static final String TAG_LOG = AppInitializer.class.getSimpleName();
    /**
     * The shared instance; it is read and replaced only inside the block synchronized on
     * mSyncObject.
     */
    private static AppInitializer instance = null;
    /**
     * Static lock guarding creation of the shared instance. It is separate from the instance
     * monitor that init and initObjects synchronize on.
     */
    private static final Object mSyncObject = new Object();
    private ExternalAccountManager externalAccountManager;
    private IllicitItemMessageHandler illicitItemMessageHandler;
    private InfectedItemMessageHandler infectedItemMessageHandler;
    private RefreshMessageHandler refreshMessageHandler;
    private AndroidController controller;
    private AndroidConfiguration configuration;
    private AndroidCustomization customization;
    private AndroidLocalization localization;
    private SyncLock syncLock;
    private AndroidDisplayManager displayManager;
    /**
     * Created lazily on the first acquire and then reused. It stays null when bandwidth saver is
     * off and nothing else acquires it.
     */
    private WifiManager.WifiLock wifiLock = null;
    private NetworkTaskExecutor networkTaskExecutor;
    private NetworkOperationsReporter operationsReporter;
    private DownloadMonitor downloadMonitor;
    private RefreshablePluginManager refreshablePluginManager;
    /**
     * Set once init has finished its core setup, so a second init call on the same instance
     * returns at once and repeats nothing.
     */
    private boolean initialized = false;
    private AndroidMediaContentResolver contentResolver;
    /**
     * Kept in a field so the observer registered on the label membership table stays referenced
     * for as long as this initializer lives.
     */
    private LabelMembershipBusProxy labelMembershipBusProxy;
    private WatchFolderController watchFolderController;
    /**
     * Kept in a field so the log file watcher stays referenced after initLog returns.
     */
    private LogFileObserver logFileObserver;
    private AndroidStore store;
    private FamilyModelMessageHandler familyModelMessageHandler;
    private CastMessageHandler castMessageHandler;

    /**
     * Creates and initializes the instance on first use. Later calls return it unchanged, unless
     * its controller is still null. Java monitors are reentrant, so a call made on the same thread
     * while init is still running passes the lock, finds a non-null instance with no controller,
     * and takes the logged branch. That branch discards the half-built instance and starts a fresh
     * one.
     */
    public static AppInitializer i(Context context) {
        synchronized(mSyncObject) {
            if (instance == null) {
                instance = new AppInitializer();
                instance.init(context);
            } else if (instance != null && instance.getController() == null) {
                Log.error("Controller loop", () ->
                        "You cannot get the controller via Controller.getInstance() while you are creating it.");
                instance = new AppInitializer();
                instance.init(context);
            }
        }
        return instance;
    }

    /**
     * Alias for i, with identical behaviour.
     */
    public static AppInitializer getInstance(Context context) {
        return i(context);
    }

    public AndroidController getController() {
        return controller;
    }

    /**
     * Reads the display manager through the controller rather than the displayManager field, so it
     * returns null until the controller exists.
     */
    public AndroidDisplayManager getDisplayManager() {
        return controller !=null ? controller.getAndroidDisplayManager() : null;
    }

    public Localization getLocalization() {
        return localization;
    }

    public AndroidConfiguration getConfiguration() {
        return configuration;
    }

    public AndroidCustomization getCustomization() {
        return customization;
    }

    public SyncLock getSyncLock() {
        return syncLock;
    }

    public RefreshablePluginManager getRefreshablePluginManager() {
        return refreshablePluginManager;
    }

    public TaskExecutor getNetworkTaskExecutor() {
        return networkTaskExecutor;
    }

    /**
     * Built near the end of initObjects; null before that point.
     */
    public ExternalAccountManager getExternalAccountManager() { return externalAccountManager; }

    public DownloadMonitor getDownloadMonitor() { return downloadMonitor; }

    private AppFlowNavigator appFlowNavigator;

    private AppInitializer() { }

    /**
     * Initializes the application
     *
     * @param context the initializing context
     */
    private synchronized void init(Context context) {
        // Guards against running the whole startup sequence twice on the same instance, since init
        // is private and synchronized on the instance.
        if (initialized) {
            return;
        }

        // Check whether the given context is valid or not
        if (context == null) {
            /*
             * If the context is invalid the initialization process cannot work,
             * so the app process is killed
             */
            android.os.Process.killProcess(android.os.Process.myPid());
            // Reached only if the kill call returns before the process ends; it skips every later
            // step, which would dereference the context.
            return;
        }

        // Use the application context
        Context appContext = context.getApplicationContext();

        // Init the application objects
        initObjects(appContext);

        // Initialize the timer handler
        AndroidTimerHandler.initialize(appContext, customization.isWakeLockEnabled());

        //Initialize the sync lock to prevent multiple sync to run
        syncLock = new SyncLock();

        //Set the log level
        Log.setLogLevel(configuration.getLogLevel());

        // Initialize the ConnectionManager in order to set the HttpConnectionFactory
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        // Installed after configuration and customization exist, because the factory reads
        // connection settings from both.
        connectionManager.setHttpConnectionFactory(
                new ConfigurationBasedHttpConnectionFactory(configuration,
                        customization));

        //Initialize wifi lock
        initWifiLock(appContext);

        // Marked here, before the sync start, upgraders and receivers, so a re-entrant init on
        // this instance stops at the guard instead of repeating them.
        initialized = true;

        // Automatic sync is skipped while a credentials check is pending, so no sync runs with
        // unverified user information.
        if(!configuration.isCredentialsCheckPending()){
            // If there are refreshable plugins that need to be synced and no
            // user information check is needed, then start a sync.
            if (configuration.getSyncMode() == 0) {
                // Copies every registered refreshable plugin into a Vector, so the sync receives a
                // snapshot of all plugins rather than a live enumeration.
                Enumeration<RefreshablePlugin> refreshablePlugins = refreshablePluginManager.getRefreshablePlugins();
                Vector<RefreshablePlugin> refreshablePluginsToSync = new Vector<RefreshablePlugin>();
                while(refreshablePlugins.hasMoreElements()){
                    refreshablePluginsToSync.addElement(refreshablePlugins.nextElement());
                }

                AutoSyncServiceHandler serviceHandler = new AutoSyncServiceHandler(appContext);
                // Requests a sync labelled "scheduled" over all plugins, with 60 * 1000 = 60000
                // passed as the delay argument.
                serviceHandler.startSync("scheduled",
                        refreshablePluginsToSync, 60 * 1000);
            }
        }

        //Start the account normalization if necessary
        AccountNormalizationThread accountNormalizationTh = new AccountNormalizationThread(appContext);
        // Account normalization runs on its own thread, so the rest of init continues without
        // waiting for it.
        accountNormalizationTh.start();

        // Check if the chianti specific upgrade is needed
        ChiantiUpgrader upgrader1 = new ChiantiUpgrader(configuration, customization);
        // The upgraders below run one after another, in a fixed order, on the calling thread. Most
        // take the controller or configuration built in initObjects, which is why they come after
        // it.
        upgrader1.upgradeIfNeeded();

        // Check if the morellino specific upgrade is needed
        MorellinoUpgrader upgrader2 = new MorellinoUpgrader(controller, configuration, appContext);
        upgrader2.upgradeIfNeeded();

        // Upgrade for Brunello specific upgrade is needed
        BrunelloUpgrader brunelloUpgrader = new BrunelloUpgrader(controller);
        // The Brunello result is kept because the Prosecco upgrader takes it as input, so Brunello
        // must run first.
        boolean isBrunelloUpgraded = brunelloUpgrader.upgradeIfNeeded();

        // Upgrade for Prosecco specific upgrade is needed
        ProseccoUpgrader proseccoUpgrader = new ProseccoUpgrader(controller);
        proseccoUpgrader.upgradeIfNeeded(isBrunelloUpgraded);

        // Upgrade for Soave specific upgrade is needed
        SoaveUpgrader soaveUpgrader = new SoaveUpgrader();
        soaveUpgrader.upgradeIfNeeded();

        // Upgrade for Amarone specific upgrade is needed
        AmaroneUpgrader amaroneUpgrader = new AmaroneUpgrader(controller);
        amaroneUpgrader.upgradeIfNeeded();

        // Upgrade for Barbera specific
        BarberaUpgrader barberaUpgrader = new BarberaUpgrader();
        barberaUpgrader.upgradeIfNeeded();

        // Upgrade for Cannonau specific
        CannonauUpgrader cannonauUpgrader = new CannonauUpgrader(controller);
        cannonauUpgrader.upgradeIfNeeded();

        // Upgrade for Dolcetto specific
        DolcettoUpgrader dolcettoUpgrader = new DolcettoUpgrader(controller);
        dolcettoUpgrader.upgradeIfNeeded();

        // Upgrade for latest transcoding updates
        TranscodingUpgrader transcoderUpgrader = new TranscodingUpgrader();
        transcoderUpgrader.upgradeIfNeeded();

        // Execute the easy upgraders
        EasyUpgradersController.upgradeAll();

        // Register label membership observer
        Table labelMembershipTable = controller.getLabels().getLabelsMemberShipTable();
        labelMembershipBusProxy = new LabelMembershipBusProxy();
        // From here on, changes to the label membership table are forwarded through the bus proxy.
        labelMembershipTable.registerObserver(labelMembershipBusProxy);

        // Lets go of the Wi-Fi lock taken in initWifiLock when bandwidth saver is on. The lock is
        // therefore held across the upgraders and released before analytics setup.
        releaseWiFiLock();

        //initialize analytics,
        Monitor monitor = controller.getMonitor();
        //initialize analytics monitor
        monitor.init();

        //update analytics SDK MD5 token
        if (monitor.getMonitorId().equals("CAPPTAIN")) {
            // The stored token is rewritten only when it is missing or different, so repeated
            // starts do not rewrite an unchanged value.
            if(configuration.getAnalyticsSDKMD5() == null || !configuration.getAnalyticsSDKMD5().equals("-1"))
                configuration.setAnalyticsSDKMD5("-1");
        } else if (monitor.getMonitorId().equals("AZURE")) {
            if(configuration.getAnalyticsSDKMD5() == null || !configuration.getAnalyticsSDKMD5().equals("4D04A8EC53E3DDC0B9A7275221498B74"))
                configuration.setAnalyticsSDKMD5("4D04A8EC53E3DDC0B9A7275221498B74");
            // Migration runs once: only while the done flag is false and an Azure endpoint is
            // configured. The flag is set right after, so later starts skip it.
            if(!configuration.isAzureMigrationDone() && StringUtil.isNotNullNorEmpty(customization.getAzureEndpoint())){
                // The cast relies on a monitor whose id is "AZURE" being an AzureMonitor.
                AzureMonitor azureMonitor = (AzureMonitor)monitor;
                azureMonitor.migrateFromCapptainToAzure(context);

                configuration.setAzureMigrationDone(true);
            }
            // Persists the token and the migration flag changed above.
            configuration.save();

        }
        // The receivers are registered on the application context, so they are tied to the process
        // rather than to any single activity.
        registerLowStorageReceiver(appContext);
        registerConnectivityChangedReceiver(appContext);
        initializeRecurringJobs(appContext);
    }

    private void initializeRecurringJobs(Context context) {
        initializeSnapshotsBackupJob(context);
    }

    private void initializeSnapshotsBackupJob(Context context) {
        // Converts the customized period from hours to seconds. For a period of 24 hours: 24 *
        // 3600 = 86400 seconds.
        int periodicity = (int) TimeUnit.HOURS.toSeconds(customization.getSnapshotAutoBackupPeriod());
        // Tolerance is 10% of the period, rounded. For 86400 seconds it is 8640, so the job may
        // run anywhere from 86400 to 95040 seconds after scheduling.
        int tolerance = (int) Math.round(periodicity * 0.1);

        GooglePlayDriver driver = new GooglePlayDriver(context);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);
        // The job is tagged with the service's simple class name. Together with
        // setReplaceCurrent(true), each start replaces the previously scheduled backup job instead
        // of adding another.
        Job myJob = dispatcher.newJobBuilder()
                .setService(SnapshotsBackupJob.class) // the JobService that will be called
                .setTag(SnapshotsBackupJob.class.getSimpleName())        // uniquely identifies the job
                .setRecurring(true)
                .setLifetime(2)
                .setTrigger(Trigger.executionWindow(periodicity, periodicity + tolerance))
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .build();
        // mustSchedule throws when scheduling fails instead of returning a result code, so a
        // failure here propagates out of init.
        dispatcher.mustSchedule(myJob);
    }

    private void registerLowStorageReceiver(Context appContext) {
        // One receiver instance handles both the storage-low and the storage-ok broadcasts.
        IntentFilter iLow = new IntentFilter("android.intent.action.DEVICE_STORAGE_LOW");
        IntentFilter iOk = new IntentFilter("android.intent.action.DEVICE_STORAGE_OK");
        StorageBroadcastReceiver receiver = new StorageBroadcastReceiver();
        Log.debug(TAG_LOG, "Registering StorageBroadcastReceiver");
        appContext.registerReceiver(receiver, iLow);
        appContext.registerReceiver(receiver, iOk);
    }

    private void registerConnectivityChangedReceiver(Context appContext) {
        ConnectivityChangedReceiver mConnectivityChangedReceiver = new ConnectivityChangedReceiver();
        Log.debug(TAG_LOG, "Registering ConnectivityChangedReceiver");
        // Registered on the connectivity change action, so the receiver is notified whenever
        // network connectivity changes.
        appContext.registerReceiver(mConnectivityChangedReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Runs native account normalization off the thread that called init. It holds only the
     * application context.
     */
    private class AccountNormalizationThread extends Thread {
        private final Context appContext;

        public AccountNormalizationThread(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        public void run() {
            // Normalizes the native account only when needed, passing false as the flag argument.
            AndroidAccountManager.normalizeNativeAccountIfNeeded(appContext, false);
        }
    }

    /**
     * Initializes the tasks executor.
     */
    private void initTasksExecutor(){
        // We use a single thread to perform tasks, so we will be sure to have only one task at the
        // same time.
        networkTaskExecutor = new NetworkTaskExecutor(1);
    }

    /**
     * Initializes the network operation reporter.
     */
    private void initOperationsReporter(){
        // Constructed empty here; it is wired to the controller, download monitor and task
        // executor later in initObjects, once the controller exists.
        operationsReporter = new NetworkOperationsReporter();
    }

    /**
     * Initializes the download monitor.
     */
    private void initDownloadMonitor(){
        downloadMonitor = new DownloadMonitor();
    }

    /**
     * Initializes the application objects
     */
    private synchronized void initObjects(Context appContext) {
        // Customization comes first because the database name, DB directory, available sources and
        // other settings read below all come from it.
        customization = new AndroidCustomization(appContext);

        String dbName = customization.getGallavioSQLiteDbName();
        PlatformEnvironmentImpl pe = (PlatformEnvironmentImpl)PlatformEnvironment.getInstance();
        // The platform environment is initialized with the database name before anything that
        // touches storage or the log.
        pe.init(appContext, dbName);

        initTasksExecutor();

        // Logging is set up early so the errors caught in the remaining steps are written to the
        // log file.
        initLog(appContext);

        // The handler is installed now and given the configuration later, once the configuration
        // has been loaded.
        AppDefaultUncaughtExceptionHandler uncaughtExceptionHandler =
                AppDefaultUncaughtExceptionHandler.installHandler();

        initDownloadMonitor();

        initOperationsReporter();

        try {
            // A failure to create the data directory is only logged; initialization carries on
            // without it.
            initPrivateDataDirectory(appContext);
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot initialize private directory", ioe);
        }

        // The SQLite table path is overridden only when customization supplies a directory;
        // otherwise the table's default path is kept.
        if (customization.getDBDirectory() != null) {
            SQLiteTable.setDBPath(customization.getDBDirectory());
        }

        localization = new AndroidLocalization(appContext);
        // Any failure while reading or applying the locale is logged and ignored, so a bad locale
        // cannot stop startup.
        try {
            // Set the default locale explicitly, but only if the resources provide one.
            Locale locale = localization.getLocaleFromResources();
            if (locale != null) {
                Locale.setDefault(locale);
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to set default locale", t);
        }

        AndroidSourcePluginFactory sourcePluginFactory = new AndroidSourcePluginFactory(appContext);
        refreshablePluginManager = new RefreshablePluginManager(sourcePluginFactory);

        configuration = new AndroidConfiguration(appContext, customization, refreshablePluginManager);
        // load reports whether this is the first load. The result is used further down, after the
        // controller is wired.
        boolean firstLoad = configuration.load();

        displayManager= new AndroidDisplayManager(appContext);
        contentResolver = new AndroidMediaContentResolver(appContext);
        watchFolderController = new AndroidWatchFolderController(appContext);

        store = new AndroidStore(appContext);

        // The controller receives most of the objects built so far. The objects it depends on must
        // therefore exist before this call.
        controller = new AndroidController(configuration, customization,
                localization, refreshablePluginManager, displayManager,
                networkTaskExecutor, downloadMonitor, operationsReporter,
                contentResolver, watchFolderController, store, appContext);

        // Objects that need the controller receive it only after it is built. This two-step setup
        // resolves their mutual dependencies.
        operationsReporter.init(controller, controller.getDownloadMonitor(),
                controller.getNetworkTaskExecutor());

        configuration.setController(controller);
        refreshablePluginManager.setController(controller);

        uncaughtExceptionHandler.setConfiguration(configuration);

        if (firstLoad) {
            // Configuration info goes to the monitor only on the first load, and only after the
            // configuration knows its controller.
            configuration.sendConfigurationInfoToMonitor(true);
        }

        appFlowNavigator = new AppFlowNavigator(configuration, customization);
        controller.setAppFlowNavigator(appFlowNavigator);

        externalAccountManager = new ExternalAccountManager(appContext, configuration, customization);

        // Registers the picture, video, audio and file media types; only the file plugin needs the
        // context.
        MediaTypePluginManager.registerPlugin(new AndroidPictureMediaTypePlugin());
        MediaTypePluginManager.registerPlugin(new AndroidVideoMediaTypePlugin());
        MediaTypePluginManager.registerPlugin(new AndroidAudioMediaTypePlugin());
        MediaTypePluginManager.registerPlugin(new AndroidFileMediaTypePlugin(appContext));

        ServicesImportMonitor servicesImportMonitor = new ServicesImportMonitor(controller);
        controller.setServicesImportMonitor(servicesImportMonitor);

        try {
            // Folder and family plugin setup are each guarded separately, so one failing does not
            // prevent the other.
            refreshablePluginManager.setupFoldersPlugin();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to setup folders plugin", ex);
        }

        try {
            FamilyPlugin plugin = refreshablePluginManager.setupFamilyPlugin();
            // The family plugin is given the Android view classes for its docs and gallery tabs.
            plugin.setDocsTabViewClass(AndroidDocsFamilyView.class);
            plugin.setGalleryTabViewClass(AndroidGalleryFamilyView.class);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to setup family plugin", ex);
        }

        initSourcePlugins();

        // Source id 1 is the contacts source
        if (!refreshablePluginManager.isSourceAvailable(1)) {
            // When the contacts source is unavailable, the contacts sync adapter service component
            // is disabled. This hides it from the system.
            disableCustomContactsEditor(appContext);
        }

        // Initialize AndroidSendItemScreenController
        AndroidSendItemScreenController sendItemScreenController =
                new AndroidSendItemScreenController(networkTaskExecutor, 10, 3);
        controller.setSendItemScreenController(sendItemScreenController);

        // Initialize the logout handler
        LogoutHandler logoutHandler = new LogoutHandler(controller);
        controller.setLogoutHandler(logoutHandler);

        // The remaining steps each attach another collaborator to the controller or the bus, so
        // they must run after the controller is fully configured.
        initExternalServices(appContext);

        initDevices();

        initWatchFolderController(appContext);

        initNotificationHandlers();

        tintNativeResources(appContext);

    }

    private void initWatchFolderController(Context appContext) {
        // Watch folders are initialized only when write-external-storage permission is granted at
        // this moment; otherwise initialization is skipped and not retried here.
        if (ContextCompat.checkSelfPermission(appContext, "android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED) {
            watchFolderController.initialize();
        } else {
            Log.info(TAG_LOG, "Write external storage permission not granted, skipping watchfolder controller initialization");
        }
    }

    /**
     * Sets up one plugin for each source id the customization makes available. A failure is logged
     * with its id and the loop continues with the next source.
     */
    private void initSourcePlugins() {
        Set<Integer> availableSourceIds = customization.getAvailableSources();
        for (Integer sourceId: availableSourceIds) {
            try {
                refreshablePluginManager.setupSourcePlugin(sourceId);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to setup plugin for source: "+sourceId, ex);
            }
        }
    }

    /**
     * Tints the platform overscroll glow and edge drawables with the app's accent color filter.
     */
    private void tintNativeResources(final Context appContext) {

        Thread t = new Thread( new Runnable () {
            @Override
            public void run() {
                try {
                    // getIdentifier returns 0 when a name is not found, and the following
                    // getDrawable call then throws. That exception is caught below and the tint is
                    // skipped.
                    int glowDrawableId = appContext.getResources().getIdentifier("overscroll_glow", "drawable", "android");
                    int edgeDrawableId = appContext.getResources().getIdentifier("overscroll_edge", "drawable", "android");
                    Drawable androidGlow = appContext.getResources().getDrawable(glowDrawableId);
                    Drawable androidEdge = appContext.getResources().getDrawable(edgeDrawableId);
                    androidGlow.setColorFilter(ColorFilters.getInstance(appContext).getAccentColorFilter());
                    androidEdge.setColorFilter(ColorFilters.getInstance(appContext).getAccentColorFilter());
                } catch (Exception e) {
                    // Any failure just abandons the tint; the platform drawables stay as they
                    // were.
                    return;
                }
            }
        });

        t.run();
    }

    /**
     * Initialized the directory used by the application.
     *
     * @param appContext
     *
     * @throws IOException if there is an error in initializing the directory.
     */
    private void initPrivateDataDirectory(Context appContext) throws IOException {
        // The path comes from the same SD card check used by initLog. As long as SD card
        // availability does not change between the two calls, logs and data share the same base
        // directory.
        String directory = getApplicationDataDirectory(appContext);
        FileAdapter fa = new FileAdapter(directory);
        // Creates the full directory chain only when it is missing, so repeated starts leave an
        // existing directory alone.
        if (!fa.exists()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Creating directory " + directory);
            }
            fa.mkdirs();
        }
    }

    /**
     * Public so callers outside startup can also disable the component. Any Throwable is swallowed
     * and traced, so this never fails its caller.
     */
    public void disableCustomContactsEditor(Context appContext) {
        try {
            PackageManager pm = appContext.getPackageManager();
            // DONT_KILL_APP asks the package manager to change the component state without
            // stopping the running app.
            pm.setComponentEnabledSetting(new ComponentName(appContext, ContactsSyncAdapterService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Throwable e) {
            Log.trace(TAG_LOG, "Failed to disable custom contacts editor and contacts syncadapter ");
        }
    }

    private String getApplicationDataDirectory(Context appContext) {
        /*
         * When there is a SD card available the private data directory on it is used,
         * otherwise the application files directory.
         */
        String directory;
        // Picks the private data directory when the file system reports an SD card, and the app
        // files directory otherwise.
        if (PlatformFactory.createFileSystemInfo().isSDCardAvailable()) {
            directory = AndroidUtils.getPrivateDataDirectory();
        } else {
            directory = appContext.getFilesDir().getAbsolutePath();
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Required data directory is "+directory);
        }
        return directory;
    }


    private void initExternalServices(Context appContext) {
        // Save-service disconnections are routed to a handler that works with the refreshable
        // plugin manager.
        ExternalServices externalServices = new ExternalServices(controller);
        externalServices.setSaveServiceListener(new AndroidServiceDisconnectionHandler(controller.getRefreshablePluginManager(), appContext));
        controller.setExternalServices(externalServices);
    }

    private void initDevices() {
        Devices devices = new Devices(controller);
        controller.setDevices(devices);
    }

    private void initNotificationHandlers() {
        refreshMessageHandler = new RefreshMessageHandler(controller);
        // Each handler is registered with the bus for the message class it processes. A message of
        // that class posted later is delivered to the matching handler.
        BusService.registerMessageHandler(RefreshMessage.class, refreshMessageHandler);

        illicitItemMessageHandler = new IllicitItemMessageHandler(controller);
        BusService.registerMessageHandler(IllicitItemMessage.class, illicitItemMessageHandler);

        infectedItemMessageHandler = new InfectedItemMessageHandler(controller);
        BusService.registerMessageHandler(InfectedItemMessage.class, infectedItemMessageHandler);

        familyModelMessageHandler = new FamilyModelMessageHandler(controller);
        BusService.registerMessageHandler(FamilyModelChangeBusMessage.class, familyModelMessageHandler);

        castMessageHandler = new CastMessageHandler(controller);
        // The cast handler is registered twice, once for crouton bar toggles and once for cast
        // disconnects.
        BusService.registerMessageHandler(Cast.ToggleCroutonBarMessage.class, castMessageHandler);
        BusService.registerMessageHandler(Cast.DisconnectCastMessage.class, castMessageHandler);
    }

    private void initLog(Context appContext) {
        /*
         * Initialize the log with default properties: The content of the log will
         * be stored in the memory card if available.
         */
        MultipleAppender ma = new MultipleAppender();
        String logFileName = "synclog.txt";
        StringBuffer logsDir = new StringBuffer();
        // Builds "<data dir><sep>logs<sep>", ending in a separator so the file name can be
        // appended directly.
        logsDir.append(getApplicationDataDirectory(appContext));
        logsDir.append(FileAdapter.getFileSeparator());
        logsDir.append("logs");
        logsDir.append(FileAdapter.getFileSeparator());
        try {
            // Create log directory if necessary
            FileAdapter dir = new FileAdapter(logsDir.toString());
            // A failure to create the logs directory is reported only through the platform log,
            // because the app log does not exist yet.
            if (!dir.exists()) {
                android.util.Log.v(TAG_LOG, "Creating logs directory " + logsDir.toString());
                dir.mkdirs();
            }
        } catch (IOException ex) {
            android.util.Log.e(TAG_LOG, "Cannot create logs directory: " + ex);
        }

        boolean isSDCardAvailable =
                PlatformFactory.createFileSystemInfo().isSDCardAvailable();
        FileAppender fileAppender = new FileAppender(logsDir.toString(), logFileName);
        // Passes true when no SD card is available and false when one is.
        fileAppender.setLogContentType(!isSDCardAvailable);
        // Caps the log file at 256 * 1024 = 262144 bytes.
        fileAppender.setMaxFileSize(256 * 1024);
        ma.addAppender(fileAppender);

        logFileObserver = new LogFileObserver(logsDir.toString(), logFileName);
        // When the log file is deleted from outside, the appender closes its file.
        logFileObserver.setListener(new LogFileObserver.LogFileRemovalListener() {
            @Override
            public void onLogFileRemoved() {
                if(fileAppender != null){
                    fileAppender.closeLogFile();
                }
            }
        });

        logFileObserver.startWatching();

        // Initialize the logger
        Log.initLog(ma, Log.INFO);
        if(customization.forceTraceLog()){
            // When customization forces trace logging, the level is locked at TRACE.
            Log.lockLogLevel(Log.TRACE);
        }

        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Memory card present: " + isSDCardAvailable);
            // logsDir already ends with a separator, so concatenating the file name yields the
            // full log file path.
            Log.info(TAG_LOG, "Log file created into: " + logsDir+logFileName);
        }
    }


    /**
     * Acquires a wiFi lock.
     *
     * @param context the context used to acquire the wiFi lock.
     */
    public void acquireWiFiLock(Context context) {

        // The lock is created only once and then reused.
        if (wifiLock == null) {
            WifiManager wifiMan = (android.net.wifi.WifiManager)
                    context.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiMan.createWifiLock(WifiManager.WIFI_MODE_FULL, "Gallavio sync");
        }
        if(!wifiLock.isHeld()) {
            // The lock is not reference counted, so one release frees it no matter how many
            // acquires came before. The isHeld check also keeps repeated calls from acquiring
            // again.
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "wifi lock=" + wifiLock.toString());
            }
        }
    }

    /**
     * Releases a wiFi lock if it is held.
     */
    public void releaseWiFiLock() {
        // Safe to call when no lock was ever created or the lock is not held; in those cases it
        // does nothing.
        if (wifiLock != null && wifiLock.isHeld()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Releasing wifi lock");
            }
            wifiLock.release();
        }
    }

    /**
     * Initialize the wiFi lock
     * @param context the context used to acquire the wiFi lock.
     */
    private void initWifiLock(Context context) {
        // Wi-Fi is held only when bandwidth saver is on. init releases it after the upgraders.
        if(configuration.isBandwidthSaverEnabled()) {
            acquireWiFiLock(context);
        }
    }

}
