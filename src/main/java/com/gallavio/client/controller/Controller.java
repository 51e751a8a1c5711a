package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.Monitor;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.client.source.MediaContentResolver;
import com.gallavio.client.source.WatchFolderController;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.MediaUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * The application's central object. It holds the configuration, the customization, the
 * localization, the display manager and every manager the screens and the engine share. There is
 * one controller per process: the platform start creates it, and {@link #getInstance()} hands it
 * back through the platform factory.
 */
public abstract class Controller {

    /**
     * The screens of the application. The ordinal is also used as request code when a screen is
     * started for a result.
     */
    public enum ScreenID {
        UNDEFINED_SCREEN_ID,
        SETTINGS_SCREEN_ID,
        SPLASH_SCREEN_ID,
        INTRO_SCREEN_ID,
        LOGIN_SCREEN_ID,
        SIGNUP_SCREEN_ID,
        EMAIL_REQUEST_SCREEN_ID,
        TERMS_OF_SERVICE_SCREEN_ID,
        ABOUT_SCREEN_ID,
        SEND_ITEM_SCREEN_ID,
        SELECTIVE_UPLOAD_SCREEN_ID,
        SERVICE_AUTHENTICATOR_SCREEN_ID,
        HOME_SCREEN_ID,
        WELCOME_SCREEN_ID,
        ACCOUNT_SETTINGS_SCREEN_ID,
        CHOOSE_SUBSCRIPTION_SCREEN_ID,
        SETUP_SCREEN_ID,
        RECEIVE_SHARE_SCREEN_ID,
        OAUTH2_WEBVIEW_SCREEN_ID,
        OPEN_ITEM_SCREEN_ID,
        LABEL_PICKER_SCREEN_ID,
        SAVE_TO_SCREEN_ID,
        TRACK_PLAYBACK_QUESTION_SCREEN_ID,
        WEB_VIEW_SCREEN_ID,
        SERVICE_SETTINGS_SCREEN_ID,
        SERVICE_VIEW_CONNECTION_SCREEN_ID,
        SECURE_STUFF_SCREEN_ID,
        DEBUG_TOOL_ID,
        WEBVIEW_ERROR_SCREEN_ID,
        MY_CONNECTIONS_SCREEN_ID,
        SHOW_FAMILY_MEMBERS_SCREEN_ID,
        INVITE_FAMILY_MEMBERS_SCREEN_ID,
        INTRODUCE_YOURSELF_SCREEN_ID,
        BASIC_EDIT_PROFILE_SCREEN_ID,
        EXPAND_PHONE_SCREEN_ID,
        THIS_DEVICE_SELECTION_SCREEN_ID,
        WATCHFOLDER_SELECTION_SCREEN_ID,
        CONTACTS_SCREEN_ID,
        CALENDARS_SCREEN_ID,
        CONFIGURATION_SCREEN_ID,
        SEARCH_SCREEN_ID,
        SOURCE_FILTERED_VIEW_SCREEN_ID,
        LABELS_SCREEN,
        COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID,
        COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID,
        ALBUM_COLLECTION_SCREEN_ID,
        SET_COLLECTION_SCREEN_ID,
        MONTAGE_SCREEN_ID,
        SHARED_SCREEN_ID,
        LABEL_MEMBERS_SCREEN_ID,
        OAUTH2_NATIVE_SCREEN_ID,
        PIC_OF_THE_DAY_PREVIEW_SCREEN_ID,
        SMS_BACKUP_SCREEN,
        PICK_ITEMS_FROM_SOURCE_SCREEN_ID,
        CALL_LOG_BACKUP_SCREEN,
        APP_LIST_BACKUP_SCREEN,
        APP_LIST_RESTORE_SCREEN,
        EXIT_FROM_OLD_CLIENT_SCREEN_ID,
        GET_CONTENT_FROM_SCREEN_ID,
        RESET_SCREEN_ID,
        ACCOUNT_SETTINGS_SCREEN_EDIT_PICTURE_ID
    }

    /**
     * Keys of values shared by screens for the life of the process (see {@link #getGlobalProperties()}).
     */
    public enum GlobalProperty {
        CLOSE_MAIN_SCREEN_ON_RESUME,
        JOIN_LABEL,
        JOIN_LABEL_NAME,
        JOIN_LABEL_SOURCE_TYPES,
        JOIN_LABEL_TOKEN,
        PENDING_FAMILY_INVITE_TOKEN
    }

    private static final Hashtable<GlobalProperty, Object> globalProperties = new Hashtable<GlobalProperty, Object>();

    protected final Configuration configuration;
    protected final Customization customization;
    protected final Localization localization;
    protected final RefreshablePluginManager refreshablePluginManager;
    protected final DisplayManager displayManager;
    protected final NetworkTaskExecutor networkTaskExecutor;
    protected final DownloadMonitor downloadMonitor;
    protected final NetworkOperationsReporter networkOperationsReporter;
    protected final MediaContentResolver contentResolver;
    protected final WatchFolderController watchFolderController;
    protected final Store store;
    protected final Labels labels;

    protected AppFlowNavigator appFlowNavigator;
    protected Monitor monitor;

    private ExternalServices externalServices;
    private Devices devices;
    private LogoutHandler logoutHandler;
    private SendItemScreenController sendItemScreenController;
    private ServicesImportMonitor servicesImportMonitor;
    private MainScreenController mainScreenController;

    // Created on first use: their constructors read the controller back (some through
    // getInstance()), so they cannot be built while the controller itself is being built.
    private ServiceAuthenticatorScreenController serviceAuthenticatorScreenController;
    private NotificationController notificationController;
    private RefreshTrigger refreshTrigger;
    private LabelsSyncManager labelsSyncManager;
    private DialogController dialogController;
    private BandwidthSaverController bandwidthSaverController;
    private MediaUtils mediaUtils;

    private final Hashtable<String, Object> cache = new Hashtable<String, Object>();
    private final Set<Long> faceHintDisplayedSet = Collections.synchronizedSet(new HashSet<Long>());

    public Controller(Configuration configuration, Customization customization,
            Localization localization, RefreshablePluginManager refreshablePluginManager,
            DisplayManager displayManager, NetworkTaskExecutor networkTaskExecutor,
            DownloadMonitor downloadMonitor, NetworkOperationsReporter networkOperationsReporter,
            MediaContentResolver contentResolver, WatchFolderController watchFolderController,
            Store store) {
        this.configuration = configuration;
        this.customization = customization;
        this.localization = localization;
        this.refreshablePluginManager = refreshablePluginManager;
        this.displayManager = displayManager;
        this.networkTaskExecutor = networkTaskExecutor;
        this.downloadMonitor = downloadMonitor;
        this.networkOperationsReporter = networkOperationsReporter;
        this.contentResolver = contentResolver;
        this.watchFolderController = watchFolderController;
        this.store = store;
        this.labels = new Labels();
    }

    /**
     * Returns the controller the program's start created (on Android the one AppInitializer
     * builds). It must not be called while that controller is being created.
     */
    public static Controller getInstance() {
        return PlatformFactory.getController();
    }

    /**
     * Values shared between screens for the life of the process.
     */
    public static Hashtable<GlobalProperty, Object> getGlobalProperties() {
        return globalProperties;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Customization getCustomization() {
        return customization;
    }

    public Localization getLocalization() {
        return localization;
    }

    public DisplayManager getDisplayManager() {
        return displayManager;
    }

    public RefreshablePluginManager getRefreshablePluginManager() {
        return refreshablePluginManager;
    }

    public NetworkTaskExecutor getNetworkTaskExecutor() {
        return networkTaskExecutor;
    }

    public DownloadMonitor getDownloadMonitor() {
        return downloadMonitor;
    }

    public NetworkOperationsReporter getNetworkOperationsReporter() {
        return networkOperationsReporter;
    }

    public MediaContentResolver getContentResolver() {
        return contentResolver;
    }

    public WatchFolderController getWatchFolderController() {
        return watchFolderController;
    }

    public Store getStore() {
        return store;
    }

    public Labels getLabels() {
        return labels;
    }

    public Monitor getMonitor() {
        return monitor;
    }

    public AppFlowNavigator getAppFlowNavigator() {
        return appFlowNavigator;
    }

    public void setAppFlowNavigator(AppFlowNavigator appFlowNavigator) {
        this.appFlowNavigator = appFlowNavigator;
    }

    public ExternalServices getExternalServices() {
        return externalServices;
    }

    public void setExternalServices(ExternalServices externalServices) {
        this.externalServices = externalServices;
    }

    public Devices getDevices() {
        return devices;
    }

    public void setDevices(Devices devices) {
        this.devices = devices;
    }

    public LogoutHandler getLogoutHandler() {
        return logoutHandler;
    }

    public void setLogoutHandler(LogoutHandler logoutHandler) {
        this.logoutHandler = logoutHandler;
    }

    public SendItemScreenController getSendItemScreenController() {
        return sendItemScreenController;
    }

    public void setSendItemScreenController(SendItemScreenController sendItemScreenController) {
        this.sendItemScreenController = sendItemScreenController;
    }

    public ServicesImportMonitor getServicesImportMonitor() {
        return servicesImportMonitor;
    }

    public void setServicesImportMonitor(ServicesImportMonitor servicesImportMonitor) {
        this.servicesImportMonitor = servicesImportMonitor;
    }

    /**
     * The controller of the main screen while it exists, else null.
     */
    public MainScreenController getMainScreenController() {
        return mainScreenController;
    }

    /**
     * Set by the main screen when it creates its controller (and back to null when it goes).
     */
    public void setMainScreenController(MainScreenController mainScreenController) {
        this.mainScreenController = mainScreenController;
    }

    public synchronized ServiceAuthenticatorScreenController getServiceAuthenticatorScreenController() {
        if (serviceAuthenticatorScreenController == null) {
            serviceAuthenticatorScreenController = new ServiceAuthenticatorScreenController(this);
        }
        return serviceAuthenticatorScreenController;
    }

    public synchronized NotificationController getNotificationController() {
        if (notificationController == null) {
            notificationController = new NotificationController(this);
        }
        return notificationController;
    }

    public synchronized RefreshTrigger getRefreshTrigger() {
        if (refreshTrigger == null) {
            refreshTrigger = new RefreshTrigger(this);
        }
        return refreshTrigger;
    }

    public synchronized LabelsSyncManager getLabelsSyncManager() {
        if (labelsSyncManager == null) {
            labelsSyncManager = new LabelsSyncManager();
        }
        return labelsSyncManager;
    }

    public synchronized DialogController getDialogController() {
        if (dialogController == null) {
            dialogController = new DialogController(displayManager, this);
        }
        return dialogController;
    }

    public synchronized BandwidthSaverController getBandwidthSaverController() {
        if (bandwidthSaverController == null) {
            bandwidthSaverController = new BandwidthSaverController(configuration, customization,
                    getDialogController(), localization);
        }
        return bandwidthSaverController;
    }

    public synchronized MediaUtils getMediaUtils() {
        if (mediaUtils == null) {
            mediaUtils = PlatformFactory.createMediaUtils();
        }
        return mediaUtils;
    }

    /**
     * A cache of values kept for the life of the process.
     */
    public Hashtable<String, Object> getCache() {
        return cache;
    }

    /**
     * The ids of the items for which the "faces detected" hint was already shown in this run.
     */
    public Set<Long> getFaceHintDisplayedSet() {
        return faceHintDisplayedSet;
    }

    /**
     * True when the monitor framework is on in the customization and the user allows sending
     * usage information.
     */
    public boolean isMonitorFrameworkEnabledAndAllowedByUserToSentInformation() {
        return customization.isMonitorFrameworkEnabled() && configuration.getMonitorStatus() == 1;
    }

    /**
     * Tells the user that the device has no more room for the items being stored, with the
     * notification that leads to freeing up space.
     */
    public void notifyClientFull() {
        getNotificationController().showNotificationSpaceSaverCritical();
    }
}
