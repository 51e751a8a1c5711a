/*
 * Drives the main screen: it builds the bottom navigation bar, switches the visible widget, and
 * reacts to refresh, error, success and highlight messages from the bus. The constructor takes
 * shared services from the Controller, points the RefreshTrigger at the main screen and registers
 * for six message types. onDestroy removes those registrations, so each instance should be
 * destroyed when it is discarded. Navigation runs from a bottom-bar item's Runnable to
 * showDetailedSourceScreen and then showWidget, which stores the subclass-built widget in
 * currentTab and refreshes the action bar title. Refresh messages feed per-source hooks that
 * collect storage-full sources and show warnings once the whole refresh ends.
 */
package com.gallavio.client.controller;

import android.os.Handler;
import android.os.Looper;

import com.gallavio.client.configuration.BalloonsStatus;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.picoftheday.PicOfTheDayManager;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.Monitor;
import com.gallavio.client.monitor.Monitorable;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.Service;
import com.gallavio.client.services.ServicesUtils;
import com.gallavio.client.source.MediaContentResolver;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.MainScreen;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Scrollable;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.RefreshablePluginView;
import com.gallavio.client.ui.view.SourcePagerView;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.dal.NewHighlightsRepository;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Subclasses provide the platform widgets, the storage permission check and tab closing;
 * everything else here is shared behaviour they can override.
 */
public abstract class MainScreenController implements ScreenController, BusMessageHandler {

    private static final String TAG_LOG = MainScreenController.class.getSimpleName();

    /**
     * Ties a bottom-bar entry to its WidgetId, so getWidgetIdPosition can map a widget back to its
     * index in the bar.
     */
    protected static class WidgetListItem extends ListItem {

        private WidgetId widgetId;

        public WidgetListItem(String label, int imageId, Runnable action, WidgetId widgetId) {
            super(label, imageId, action);
            this.widgetId = widgetId;
        }

        public WidgetId getWidgetId() {
            return widgetId;
        }
    }

    /**
     * Widgets the controller can show. The enum order differs from the bar order built in
     * getBottomBarItems, so use getWidgetIdPosition, not ordinal(), to find a bar index.
     */
    public enum WidgetId {
        GALLERY_WIDGET,
        MUSIC_WIDGET,
        DOCS_WIDGET,
        HIGHLIGHT_WIDGET,
        FAMILY_WIDGET
    }

    public static class ActionBarIds {
        /**
         * Passed as the tab index to mainScreen.showBalloonHelp when the first-usage upload
         * balloon is shown.
         */
        public static final int UPLOADITEM = 3;
    }

    /**
     * Built lazily on the first getBottomBarItems call and reused afterwards; an item's index here
     * is the value stored in selectedBottomBarItem and passed to onBottomBarPositionChanged.
     */
    private Vector<WidgetListItem> bottomBarItems;

    /**
     * Starts at 0, the gallery entry. Only onBottomBarItemSelected writes it, and
     * isHomeRefreshableView compares it with the home widget's index to decide whether Back closes
     * the screen.
     */
    private int selectedBottomBarItem = 0;

    /**
     * Filled by checkSourcesForStorageError when a failed source reports status 154, emptied on
     * each refresh START message, and read at END by displayEndOfSyncWarnings.
     */
    private final Vector<RefreshablePlugin> localStorageFullSources = new Vector<RefreshablePlugin>();

    /**
     * Reset by prepareRefresh before each refresh and set again if any plugin already had status
     * 154, so the dialog in displayStorageLimitWarning is not repeated for a condition that
     * already existed.
     */
    protected boolean dontDisplayStorageLimitWarning = false;

    /**
     * Set to false after the storage-limit dialog so the next ErrorNotification shows no crouton
     * on top of it; receiveMessage sets it back to true after handling each ErrorNotification.
     */
    protected boolean showCrouton = true;

    /**
     * Widgets created so far. newWidgetCreated adds them without duplicates; the first initScreen
     * and onDestroy replace the vector with an empty one; onPause, onResume and onDestroy iterate
     * it.
     */
    protected Vector<Widget> tabs = new Vector<Widget>();
    /**
     * Widget last returned by showWidgetPlatform. It is null before the first widget is shown and
     * after onDestroy, and backPressed does nothing while it is null.
     */
    protected Widget currentTab = null;
    protected MainScreen mainScreen;

    protected final Configuration configuration;
    protected final DisplayManager displayManager;
    protected final RefreshablePluginManager refreshablePluginManager;
    protected final Localization localization;
    protected final Customization customization;
    protected final NotificationController notificationController;
    protected final Controller controller;

    protected NetworkStatus networkStatus;

    /**
     * Set when a child screen is opened from here so the following onResume skips its automatic
     * "push" refresh; onResume clears it on every call.
     */
    private boolean childScreenShown = false;

    /**
     * Hint of the last balloon help shown.
     */
    private BalloonsStatus.Hint balloonId = BalloonsStatus.Hint.NONE;

    /**
     * Comes from the Controller. Its notification screen is the main screen while this one is
     * active, and null after onPause or onDestroy.
     */
    private final RefreshTrigger refreshTrigger;

    /**
     * A class to save status of the balloons for everyone screen that uses it
     */
    private final BalloonsStatus balloonsStatus;

    /**
     * The final collaborator fields are read from the controller once here. Bus registration is
     * the last step, so receiveMessage can be called as soon as this constructor returns, before
     * any later setup in a subclass constructor.
     */
    public MainScreenController(Controller controller, MainScreen mainScreen, NetworkStatus networkStatus) {
        this.mainScreen = mainScreen;
        this.configuration = controller.getConfiguration();
        this.displayManager = controller.getDisplayManager();
        this.refreshablePluginManager = controller.getRefreshablePluginManager();
        this.localization = controller.getLocalization();
        this.customization = controller.getCustomization();
        this.notificationController = controller.getNotificationController();
        this.controller = controller;
        this.networkStatus = networkStatus;
        this.refreshTrigger = controller.getRefreshTrigger();
        // onPause and onDestroy clear this target again, and onResume restores it.
        refreshTrigger.setNotificationScreen(mainScreen);

        // getClass() passes the concrete subclass, not MainScreenController, to BalloonsStatus.
        balloonsStatus = new BalloonsStatus(getClass());

        registerAsMessageHandler();
    }

    /**
     * Tapping a different item stores its index and runs its action, which ends in
     * showDetailedSourceScreen. Tapping the selected index does nothing here; reselection goes to
     * onBottomBarItemReselected. The position must be below the bar size, or Vector.get throws.
     */
    public void onBottomBarItemSelected(int position) {
        // Run only if the item is not the current selected one
        if (selectedBottomBarItem != position) {
            selectedBottomBarItem = position;
            getBottomBarItems().get(position).getAction().run();
        }
    }

    /**
     * Only widgets that implement Scrollable react; any other current tab, or a null one, is
     * ignored.
     */
    public void onBottomBarItemReselected() {
        if (currentTab instanceof Scrollable) {
            ((Scrollable)currentTab).scrollToTop();
        }
    }

    /**
     * The two checks are independent. If both a family token and a JOIN_LABEL are pending, the
     * family widget is shown first and the shared screen is then opened on top of it.
     */
    public void handleInvites() {
        if (StringUtil.isNotNullNorEmpty(FamilyHelper.getInstance().getPendingFamilyInviteToken())) {
            Log.info(TAG_LOG, () -> "invite found for family, going to family widget");
            showDetailedSourceScreen(WidgetId.FAMILY_WIDGET);
        }

        if(Controller.getGlobalProperties().containsKey(Controller.GlobalProperty.JOIN_LABEL)) {
            Log.info(TAG_LOG, "invite found for label, going to shared screen");
            handleJoinedAlbumInvite();
        }
    }

    /**
     * Parses the JSON kept under JOIN_LABEL and copies three optional fields into separate global
     * properties. For example, {"joinLabelToken":"t","sourceName":"n"} sets JOIN_LABEL_TOKEN and
     * JOIN_LABEL_NAME and leaves JOIN_LABEL_SOURCE_TYPES untouched. If parsing throws, the method
     * only logs, and JOIN_LABEL stays set, so the next handleInvites call parses it again.
     */
    private void handleJoinedAlbumInvite() {

        String joinLabelString =
                (String)Controller.getGlobalProperties().get(
                        Controller.GlobalProperty.JOIN_LABEL);
        try {
            JSONObject joinLabel = new JSONObject(joinLabelString);
            // With null as the fallback, a missing key gives null and nothing is stored for it. A
            // stale value left from an earlier invite is therefore not overwritten.
            String token = joinLabel.optString("joinLabelToken", null);
            if (token != null) {
                Controller.getGlobalProperties().put(
                        Controller.GlobalProperty.JOIN_LABEL_TOKEN, token);
            }
            String name = joinLabel.optString("sourceName", null);
            if (name != null) {
                Controller.getGlobalProperties().put(
                        Controller.GlobalProperty.JOIN_LABEL_NAME, name);
            }
            String sourceTypes = joinLabel.optString("sourceTypes", null);
            if (sourceTypes != null) {
                Controller.getGlobalProperties().put(
                        Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES, sourceTypes);
            }

            // Removing the raw invite only after a successful parse makes the invite run once, and
            // only when it can be read.
            Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL);

            displayManager.showScreen(Controller.ScreenID.SHARED_SCREEN_ID);

        } catch (JSONException e) {
            Log.error(TAG_LOG, () -> "Error while parsing JOIN_LABEL token: " + joinLabelString,
                    e);
        }
    }

    /**
     * The default returns icon id 0 for every widget; createListItem stores the returned value in
     * each WidgetListItem, so subclasses override this to supply real icons.
     */
    public int getIconForWidget(WidgetId widgetId) {
        return 0;
    }

    /**
     * This list must stay the same as the one in unregisterAsMessageHandler, or a type would keep
     * being delivered after onDestroy.
     */
    private void registerAsMessageHandler() {
        // Subscribe to the messages received from the notification objects
        BusService.registerMessageHandler(RefreshMessage.class, this);
        BusService.registerMessageHandler(ErrorNotification.class, this);
        BusService.registerMessageHandler(SuccessNotification.class, this);
        BusService.registerMessageHandler(DownloadTaskMessage.class, this);
        BusService.registerMessageHandler(UploadTaskMessage.class, this);
        BusService.registerMessageHandler(NewHighlightsChangedMessage.class, this);
    }

    /**
     * The order is fixed: gallery 0, highlights 1, docs 2, music 3, family 4. Highlights has no
     * refreshable plugin, so its label comes from localization. The other four need a registered
     * plugin, because createListItemForSource calls getBottomBarLabel on the plugin without a null
     * check.
     */
    public Vector<WidgetListItem> getBottomBarItems() {
        if (bottomBarItems == null) {
            bottomBarItems = new Vector<>();
            bottomBarItems.add(createListItemForSource(RefreshablePluginManager.GALLERY_ID, WidgetId.GALLERY_WIDGET));
            String title = Controller.getInstance().getLocalization().getLanguage("bottom_navigation_highlights");
            bottomBarItems.add(createListItem(title, WidgetId.HIGHLIGHT_WIDGET));
            bottomBarItems.add(createListItemForSource(RefreshablePluginManager.FILES_ID, WidgetId.DOCS_WIDGET));
            bottomBarItems.add(createListItemForSource(RefreshablePluginManager.MUSIC_ID, WidgetId.MUSIC_WIDGET));
            bottomBarItems.add(createListItemForSource(RefreshablePluginManager.FAMILY_ID, WidgetId.FAMILY_WIDGET));
        }
        return bottomBarItems;
    }

    /**
     * Linear search over the bar. For example, FAMILY_WIDGET gives 4; a widget not in the bar
     * gives -1, which callers check before moving the bar selection.
     */
    public int getWidgetIdPosition(WidgetId widgetId) {
        List<WidgetListItem> items = getBottomBarItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getWidgetId().equals(widgetId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The bar label comes from the plugin registered under sourceId, so renaming a source changes
     * its tab text.
     */
    protected WidgetListItem createListItemForSource(int sourceId, final WidgetId widgetId) {
        RefreshablePlugin refreshablePlugin = refreshablePluginManager.getRefreshablePlugin(sourceId);

        String label = refreshablePlugin.getBottomBarLabel();
        return createListItem(label, widgetId);
    }

    /**
     * The lambda captures widgetId, so running the item always navigates to that widget, whatever
     * the bar's current selection is.
     */
    protected WidgetListItem createListItem(String label, final WidgetId widgetId) {
        Runnable action = () -> showDetailedSourceScreen(widgetId);

        return new WidgetListItem(label, getIconForWidget(widgetId), action, widgetId);
    }

    /**
     * On the first start this resets the widget list, may schedule the email check, starts the
     * async popup check, then shows the home view and the upload balloon. Every call also reopens
     * an ongoing music player, looks for service errors and scans for deleted items.
     */
    public void initScreen(boolean firstStartOfScreen) {
        if (firstStartOfScreen) {

            //clear widgets and re-instantiate new ones
            this.currentTab = null;
            this.tabs = new Vector<Widget>();


            // Both the pending flag in the configuration and the customization switch must be true
            // for the check to run.
            if (configuration.getEmailRequestPostUpgradePending()
                    && customization.isEmailRequestScreenEnabled()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Need to check if user set email on server");
                }
                // Start a task to check the email
                TaskExecutor taskExecutor = controller.getNetworkTaskExecutor();
                CheckRemoteEmailTask checkTask = new CheckRemoteEmailTask();
                // The check is scheduled only when findTask returns null, so a check that is still
                // queued or running is not added again.
                if (taskExecutor.findTask(checkTask) == null) {
                    taskExecutor.scheduleTaskWithPriority(checkTask, 0, TaskType.TYPE_GENERIC_NETWORK_OPERATION);
                }
            }

            showFacebookVideosPopupIfNeededAsync();
        }

        // This runs after the tabs were reset above, so the home widget is shown into the fresh,
        // empty widget list.
        if (firstStartOfScreen) {
            showHomeView();
            showBalloonHelp();
        }
        // These three run on every initScreen call, not only on the first start.
        showOpenTrackScreenIfPlayerOngoing();

        showServiceCroutonWarningIfNeeded();

        updateModifiedAndDeletedItems();
    }

    /**
     * Static and read through the Controller singleton, so the singleton must exist before this is
     * called.
     */
    public static WidgetId getHomeViewId() {
        return Controller.getInstance().getCustomization().getHomeWidgetId();
    }

    /**
     * Check for items deleted locally and items modified remotely
     */
    private void updateModifiedAndDeletedItems() {

        // Without storage permission nothing is scanned and the stored modification date is left
        // as it is. Each call otherwise starts a new plain thread.
        if (isStoragePermissionGranted()) {

            // update the deleted items
            Thread checkDeletedItemsThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // This flag is used in getModifiedAndDeletedItems() method
                    // when we check for deleted items to mark all items as
                    // deleted when this flag is false
                    // This prevents marking items as deleted as soon as the user
                    // logs in and into a new device or when an existing user
                    // uninstall and re-install the app
                    if (MainScreenController.this.configuration.getLastItemModificationDate() == 0) {
                        // A zero date means no scan baseline yet, so this run records the current
                        // time and does not scan, as the comment above explains.
                        MainScreenController.this.configuration.setLastItemModificationDate(
                                System.currentTimeMillis());
                        MainScreenController.this.configuration.save();
                    } else {
                        // Otherwise the resolver compares items against the stored date, and the
                        // date is then moved to the current time and saved.
                        MediaContentResolver mediaContentResolver =
                                MainScreenController.this.controller.getContentResolver();
                        mediaContentResolver.getModifiedAndDeletedItems(
                                MainScreenController.this.controller.getRefreshablePluginManager(),
                                MainScreenController.this.controller);
                        MainScreenController.this.configuration.setLastItemModificationDate(
                                System.currentTimeMillis());
                        MainScreenController.this.configuration.save();
                    }
                }
            });

            checkDeletedItemsThread.start();
        }
    }

    /**
     * The service is looked up on an io thread and the result is handled on the Android main
     * thread. Under RxJava 2, Maybe.fromCallable completes empty when the callable returns null,
     * so the popup method is not called in that case.
     */
    private void showFacebookVideosPopupIfNeededAsync() {
        Maybe.fromCallable(() -> ServicesUtils.getFacebookService(controller))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showFacebookVideosPopupFromService,
                        t -> Log.error(TAG_LOG, () -> "error getting facebook service for popup", t));
    }

    /**
     * A prompt appears only for an authorized service whose imported sources are exactly
     * ["picture"]; for example ["picture","video"] or null shows nothing. The continue action
     * starts authentication only if a connection is available, and otherwise shows the
     * no-connection message.
     */
    final void showFacebookVideosPopupFromService(Service facebookService) {
        if (facebookService != null && facebookService.getIsAuthorized()) {
            Vector<String> importedSources = facebookService.getImportedSources();
            if (importedSources != null && importedSources.size() == 1 && importedSources.contains("picture")) { // Picture only
                String message = localization.getLanguage("facebook_videoimport_invitation_text");
                // The template placeholder ${APP_NAME} is replaced with the localized application
                // name before display.
                message = StringUtil.replaceAll(message, "${APP_NAME}", localization.getLanguage("app_name"));
                String continueText = localization.getLanguage("facebook_videoimport_invitation_continue_button");
                String cancelText = localization.getLanguage("facebook_videoimport_invitation_cancel_button");

                displayManager.askGeneralTwoAnswersQuestion(mainScreen, message, new Runnable() {
                    public void run() {
                        if (displayManager.isConnectionAvailableOrDisplayMessage(mainScreen,
                                localization.getLanguage("no_connection_toast"))) {
                            ServiceAuthenticatorScreenController authController = controller.getServiceAuthenticatorScreenController();
                            // RefreshExternalServicesAndClose is given the same service and auth
                            // controller, to run once authentication completes.
                            authController.authenticateService(
                                    facebookService,
                                    new ServiceAuthenticatorScreenController.RefreshExternalServicesAndClose(
                                            facebookService, controller, authController));
                        }
                    }
                }, continueText, null, cancelText, 0);
            }
        }
    }

    /**
     * Check which services generated errors on the last import and show a crouton with the error
     * message if this is the case.
     */
    private void showServiceCroutonWarningIfNeeded() {
        // Same pattern as the popup: the service list is fetched on an io thread and croutons are
        // shown on the main thread. Errors, including one thrown by the callable, are only logged.
        Observable.fromCallable(() -> ServicesUtils.getCloudServices(controller))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                services -> showServiceCroutonWarningIfNeededFromServices(services),
                t -> Log.error(TAG_LOG, () -> "error showing service crouton for services", t));
    }

    /**
     * Each service with a connection error and import enabled gets its own permanent crouton, so
     * two failing services produce two croutons. Clicking one opens a reconnect dialog, hides that
     * crouton and returns true.
     */
    private void showServiceCroutonWarningIfNeededFromServices(final List<Service> cloudServices) {

        for(final Service cloudService : cloudServices) {
            // If import is active and it generated errors during the last import we notify
            // the user.
            if (ServicesUtils.getServiceHasConnectionErrorAndImportEnabled(cloudService)) {
                String message =
                        localization.getLanguage("service_connection_error_crouton_text");
                message = StringUtil
                        .replaceAll(message, "${SERVICE_NAME}", cloudService.getDisplayName());

                CroutonContent croutonContent = new CroutonContent(message,
                        CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
                croutonContent.setImage(CroutonContent.DEFAULT_IMAGE);
                // Because the crouton is permanent, the click listener hides it itself through
                // hideCrouton.
                croutonContent.setPermanent(true);
                croutonContent.setOnClickListener(new CroutonContent.OnClickListener() {
                    public boolean onClick(com.gallavio.client.ui.Screen screen) {

                        Runnable reconnectAction = new Runnable() {
                            public void run() {
                                // A ServiceSettingsScreenController is built with a null first
                                // argument only to run reconnectOptionSelected for this service.
                                ServiceSettingsScreenController sssc
                                        = new ServiceSettingsScreenController(
                                                null, cloudService, controller);
                                sssc.reconnectOptionSelected();
                            }
                        };
                        String message =
                                localization.getLanguage(
                                        "service_connection_error_dialog_text_message");
                        message = StringUtil
                                .replaceAll(message, "${SERVICE_NAME}", cloudService.getDisplayName());
                        message = StringUtil
                                .replaceAll(message, "${APP_NAME}", localization.getLanguage("app_name"));
                        String acceptText = localization.getLanguage(
                                "service_connection_error_dialog_button_text_reconnect");
                        String cancelText = localization.getLanguage(
                                "service_connection_error_dialog_button_text_cancel");

                        displayManager.askGeneralTwoAnswersQuestion(mainScreen, message,
                                reconnectAction, acceptText, null, cancelText, 0);
                        displayManager.hideCrouton(croutonContent);
                        return true;
                    }
                });

                displayManager.showCrouton(croutonContent);
            }
        }
    }

    /**
     * Empty hook; subclasses that hold a Wi-Fi resource override it.
     */
    public void releaseWifi() {
        // By default, there is nothing to do
    }

    /**
     * Reopens the open-item screen for the music plugin when its playback is PENDING or a play was
     * requested. A missing plugin, player or playback makes it return without doing anything.
     */
    private void showOpenTrackScreenIfPlayerOngoing() {
        SourcePlugin musicSource = refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.MUSIC_ID);
        if(musicSource != null) {
            ItemPlayer musicPlayer = musicSource.getItemPlayer();
            if (musicPlayer != null && musicPlayer.getPlayback() != null &&
                    (musicPlayer.getPlayback().getPlaybackMode() == Playback.PlaybackMode.PENDING
                            || musicPlayer.isPlayRequested())) {
                displayManager.showScreen(Controller.ScreenID.OPEN_ITEM_SCREEN_ID, musicSource);
            }
        }
    }

    public MainScreen getMainScreen() {
        return mainScreen;
    }

    /**
     * A RefreshablePluginView may consume Back first. Otherwise, on the home position every tab
     * and the screen are closed; anywhere else the home view is shown. While a tab exists the
     * session is reported in every case; with no current tab nothing happens.
     */
    public void backPressed() {
        if (currentTab != null) {
            boolean handled = false;
            if (currentTab instanceof RefreshablePluginView) {
                RefreshablePluginView refreshablePluginView = (RefreshablePluginView) currentTab;
                handled = refreshablePluginView.onBackPressed();
            }
            if(!handled) {
                if(isHomeRefreshableView()) {
                    closeAllTabsAndMainScreen();
                } else {
                    showHomeView();
                }
            }
            mainScreen.reportSessionToMonitor();
        }
    }

    public boolean isHomeViewFocused() {
        return isHomeRefreshableView();
    }

    /**
     * If the home widget is not in the bar, its position is -1 and never matches, so Back always
     * returns to showHomeView and never closes the screen.
     */
    private boolean isHomeRefreshableView() {
        return selectedBottomBarItem == getWidgetIdPosition(getHomeViewId());
    }

    /**
     * Tabs are closed before the screen so each subclass closeTab still has a live main screen.
     */
    private void closeAllTabsAndMainScreen() {

        closeAllTabs();

        closeMainScreen();

    }

    protected void closeMainScreen() {
        if(mainScreen != null) {
            mainScreen.close();
        }
    }
    
    /**
     * The loop iterates the live tabs vector, so closeTab must not add or remove entries, or the
     * iterator throws ConcurrentModificationException.
     */
    private void closeAllTabs() {
        if(getTabs() != null) {
            for(Widget tab : getTabs()) {
                closeTab(tab);
            }
        }
    }

    /**
     * Walks from the current pager to its visible grid and that grid's controller, returning null
     * at any missing link. The controller is cast to FullSourceViewController, so any other
     * controller type throws ClassCastException.
     */
    public SaveToResultReceiver getSaveToResultReceiver() {
        SaveToResultReceiver srr = null;
        ThumbnailsGridView fsv = getCurrentFullSourceView();
        if (fsv != null) {
            FullSourceViewController controller = (FullSourceViewController)fsv.getController();
            if(controller!=null) {
                srr = controller.getSaveToResultReceiver();
            }
        }
        return srr;
    }

    /**
     * Null when the current tab is not a pager, including when no tab is shown.
     */
    protected SourcePagerView getCurrentSourcePagerView() {
        if (currentTab instanceof SourcePagerView) {
            return (SourcePagerView) currentTab;
        }
        return null;
    }

    /**
     * Returns the pager's visible grid; a plain grid tab that is not inside a pager gives null
     * here and is covered by getCurrentThumbnailsGridView.
     */
    public com.gallavio.client.ui.ThumbnailsGridView getCurrentFullSourceView() {
        SourcePagerView pagerView = getCurrentSourcePagerView();
        if (pagerView != null) {
            return pagerView.getCurrentTabView();
        } else {
            return null;
        }
    }

    public com.gallavio.client.ui.ThumbnailsGridView getCurrentThumbnailsGridView() {
        if (currentTab instanceof com.gallavio.client.ui.ThumbnailsGridView) {
            return (com.gallavio.client.ui.ThumbnailsGridView) currentTab;
        } else {
            return null;
        }
    }

    /**
     * Any exception while reading the FIRST_USAGE_BALLOON flag counts as not displayed. The upload
     * balloon is shown only for a newly created account, and the current balloonId field is passed
     * through unchanged.
     */
    public void showBalloonHelp() {
        boolean firstBalloonDisplayed = false;
        try {
            firstBalloonDisplayed = getBallonStatus().getDisplayed(BalloonsStatus.Hint.FIRST_USAGE_BALLOON);
        } catch (Exception e) {
            //already false
        }

        if (!firstBalloonDisplayed && configuration.getNewAccountCreated()) {
            showBalloonHelp(ActionBarIds.UPLOADITEM, 
                            localization.getLanguage("balloon_media_introduction_upload"),
                            balloonId);
        }
    }

    /**
     * balloonId is updated only when a main screen exists to show the balloon.
     */
    private void showBalloonHelp(int tabIndex, String help, BalloonsStatus.Hint balloonId) {

        if(mainScreen != null) {
            mainScreen.showBalloonHelp(tabIndex, help);
            this.balloonId = balloonId;
        }
    }
    
    /**
     * Records the hint as displayed; NONE is ignored and storage exceptions are swallowed, so a
     * failed save just lets the balloon appear again.
     */
    public void balloonHelpShown(BalloonsStatus.Hint h) {
        if (balloonsStatus != null && h != BalloonsStatus.Hint.NONE) {
            try {
                balloonsStatus.setDisplayed(h,true);
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    public BalloonsStatus getBallonStatus() {
        return balloonsStatus;
    }

    /**
     * Resets every Hint value; the first exception stops the loop, so later hints keep their old
     * status.
     */
    public void resetAllBallonStatus() {
        try {
            for (BalloonsStatus.Hint h : BalloonsStatus.Hint.values()) {
                balloonsStatus.resetBallonStatus(h);
            }

        } catch (Exception e) {
            //nothing to do
        }
    }

    /**
     * childScreenShown stops the automatic refresh when the user comes back from selective upload.
     */
    public void showSelectiveUpload(int sourcePluginId) {
        SourcePlugin sourcePlugin = refreshablePluginManager.getSourcePlugin(sourcePluginId);
        displayManager.showScreen(Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID, sourcePlugin);
        childScreenShown = true;
        mainScreen.hideDrawer();
    }

    /**
     * Displays a screen announcing that one of the synchronized sources is out of space.
     */
    protected void displayStorageLimitWarning() {

        // The dialog needs an attached screen and no suppression from prepareRefresh.
        // notifyClientFull is called in every case, even when no dialog is shown.
        if(isInForeground() && !dontDisplayStorageLimitWarning) {
            String text = localization.getLanguage("message_storage_limit");
            controller.getDialogController().showOkDialog(mainScreen, text);
            // This suppresses one crouton: the next ErrorNotification shows none and turns
            // showCrouton back on.
            showCrouton = false;
        }
        controller.notifyClientFull();
    }
    
    /**
     * Nothing is shown without an attached screen. With subscriptions enabled and the button
     * available, a two-option prompt is shown; otherwise a plain OK dialog.
     */
    public void showOverQuotaDialog() {
        if(isInForeground()) {
            if (configuration.getSubscriptionsEnabled() && controller.getCustomization().isSubscriptionButtonAvailable()) {
                String msg = localization.getLanguage("dialog_server_full_subscriptions_enabled");
                DialogOption[] options = new DialogOption[] {
                        new DialogOption(displayManager, mainScreen, localization.getLanguage("dialog_server_full_upgrade_option"), 0) {
                            @Override
                            public void onClick() {
                                try {
                                    // An external upgrade link goes to account settings; otherwise
                                    // the in-app plan chooser opens with "updatePlan". Failures
                                    // are only logged.
                                    if (customization.isExternalUpgradeLinkUrl()) {
                                        displayManager.showScreen(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID);
                                    } else {
                                        displayManager.showScreen(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, "updatePlan", null);
                                    }
                                } catch (Exception ex) {
                                    Log.error(TAG_LOG, "Cannot show screen", ex);
                                }
                            }
                        },
                        new DialogOption(displayManager, mainScreen, localization.getLanguage("dialog_cancel"), 1) {
                            @Override
                            public void onClick() {
                            }
                        }
                };
                // Set "Cancel" as the default button
                options[1].setDark(true);
                displayManager.promptSelection(mainScreen, msg, options, 1);
            } else {
                String msg = localization.getLanguage("dialog_server_full");
                displayManager.showOkDialog(mainScreen, msg, localization.getLanguage("dialog_ok"));
            }
        }
    }

    public void showSharedScreen() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "showSharedScreen");
        }
        showScreen(Controller.ScreenID.SHARED_SCREEN_ID);
    }

    public void showThisDeviceScreen() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "showThisDeviceScreen");
        }
        showScreen(Controller.ScreenID.THIS_DEVICE_SELECTION_SCREEN_ID);
    }

    public void showMyConnectionsScreen() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "showMyConnectionsScreen");
        }
        Hashtable<String,String> map = new Hashtable<String,String>();
        map.put("MY_CONNECTIONS", "FROM_SIDEMENU");
        showScreen(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID, map);
    }

    /**
     * The drawer is hidden first and the screen change is deferred until the drawer is idle; the
     * display manager is read from the Controller singleton when the runnable runs.
     */
    private void showScreen(Controller.ScreenID screenId) {
        mainScreen.hideDrawer();
        mainScreen.setDrawerIdleRunnable(() -> Controller.getInstance().getDisplayManager().showScreen(screenId));
        childScreenShown = true;
    }

    /**
     * Same deferral as the overload above; the map reaches the target screen as its argument.
     */
    private void showScreen(Controller.ScreenID screenId, Hashtable<String, String> map) {
        mainScreen.hideDrawer();
        mainScreen.setDrawerIdleRunnable(() -> Controller.getInstance().getDisplayManager().showScreen(screenId, map));
        childScreenShown = true;
    }

    /**
     * Copies the manager's enumeration into a vector so the same list goes to prepareRefresh and
     * to the trigger.
     */
    public void refreshAllPlugins(String syncType) {
        Vector<RefreshablePlugin> refreshablePlugins = new Vector<RefreshablePlugin>();
        Enumeration<RefreshablePlugin> refreshablePluginsE = refreshablePluginManager.getRefreshablePlugins();
        while (refreshablePluginsE.hasMoreElements()) {
            refreshablePlugins.addElement(refreshablePluginsE.nextElement());
        }
        refreshAllPlugins(syncType, refreshablePlugins, false, 0, 0, false);
    }

    /**
     * Here prepareRefresh uses only the plugin list, and fireRefresh only syncType and the list.
     * The remaining arguments matter only to subclasses that override those methods.
     */
    public void refreshAllPlugins(String syncType, Vector<RefreshablePlugin> refreshablePlugins, boolean reset, int direction, long delay, boolean fromOutside) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshAllPlugins " + refreshablePlugins.size());
        }
        prepareRefresh(syncType, refreshablePlugins, reset, direction, delay, fromOutside);
        // Fire sync
        fireRefresh(syncType, refreshablePlugins, false, 0);
    }

    /**
     * Starts the refresh of the given plugins
     */
    protected void fireRefresh(String syncType, Vector<RefreshablePlugin> refreshablePlugins, boolean reset, int direction) {
        refreshTrigger.start(syncType, refreshablePlugins);
    }

    /**
     * The flag is cleared first and then set if any plugin's last status is 154. One such plugin
     * in a list of five is enough to suppress the warning.
     */
    public void prepareRefresh(String syncType, Vector<RefreshablePlugin> refreshablePlugins, boolean reset, int direction, long delay, boolean fromOutside) {
        dontDisplayStorageLimitWarning = false;
        for (int i = 0; i < refreshablePlugins.size(); i++) {
            RefreshablePlugin refreshablePlugin = refreshablePlugins.elementAt(i);
            int lastStatus = refreshablePlugin.getConfig().getLastSyncStatus();
            switch (lastStatus) {
                // Local storage full
                case 154:
                    dontDisplayStorageLimitWarning = true;
                    break;
            }
        }
    }

    public void showAccountSettingsScreen() {
        showScreen(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID);
    }

    public void showConfigurationScreen() {
        showScreen(Controller.ScreenID.CONFIGURATION_SCREEN_ID);
    }

    /**
     * Check if screen is in foreground
     * @return true if the screen is visible, false otherwise
     */
    public boolean isInForeground() {

        // True while a screen is attached. onDestroy detaches it; onPause leaves it attached.
        return (mainScreen != null);

    }

    /**
     * Pauses every widget and stops routing refresh notifications to the screen until onResume.
     */
    public void onPause() {
        for (Widget tab : getTabs()) {
            tab.pause();
        }
        refreshTrigger.setNotificationScreen(null);
    }

    public void onResume(Screen screen) {
        // The screen is cast to MainScreen, so any other Screen throws ClassCastException here.
        setMainScreen((MainScreen)screen);
        for (Widget tab : getTabs()) {
            tab.resume();
        }
        refreshTrigger.setNotificationScreen(screen);

        // An automatic refresh runs only when no child screen was just closed, the sync mode is 0
        // and no refresh is already running.
        if (!childScreenShown && configuration.getSyncMode() == 0 && !isSynchronizing()) {
            // Every time that the MainScreen is re-opened we check if there are updates
            // on the server.
            refreshAllPlugins("push");
        }
        // Cleared unconditionally so only the first resume after a child screen skips the refresh.
        childScreenShown = false;
        // Hide any notification
        notificationController.hideAllNotifications();
        notificationController.enableNotifications();

        // Recomputed on each resume because highlights may have arrived while the screen was
        // paused.
        updateHighlightBadge();
        showLastCrouton();
    }

    protected void showLastCrouton() {
        getController().getDisplayManager().showLastCrouton();
    }

    /**
     * Merges the repository's highlight count with 1 or 0 for a new picture of the day, and keeps
     * a running sum with scan. Because scan emits its seed first, the badge is set three times.
     * For example, 3 highlights and a new picture give 0, then 3, then 4.
     */
    void updateHighlightBadge() {

        Single<Integer> countpic = getIsNewPicOfTheDay().map(isNew -> isNew ? 1 : 0);

        // Single.just reads the repository count at call time on the calling thread, not on the io
        // scheduler.
        Observable<Integer> highlightCount = Single.just(NewHighlightsRepository.getInstance().getNewHighlightCount()).toObservable();
        Observable<Integer> count = Observable.merge(highlightCount,
                hasPicOfTheDayFeature().flatMap(isNew -> !isNew ?
                        Single.just(0) : countpic).toObservable())
                .scan(0, (acc, curr) -> acc + curr);

        Observable<Integer> observable = count.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        observable.subscribe(mainScreen::setNewHighlightsBadgeCount);
    }


    /**
     * Any exception from updating or reading the picture of the day gives false, so the badge
     * still updates with the highlight count alone.
     */
    private Single<Boolean> getIsNewPicOfTheDay() {
        return Single.fromCallable(() -> {
            try {
                PicOfTheDayManager picOfTheDayManager = PicOfTheDayManager.getNewInstance();
                picOfTheDayManager.updatePicOfTheDay();
                return picOfTheDayManager.isCurrentPicOfTheDayNew();
            } catch (Exception ex) {
                Log.error(TAG_LOG, () -> "Error updating the pic of the day for badge count: return false", ex);
                return false;
            }
        });
    }

    /**
     * The feature check runs when this method is called, not when the Single is subscribed.
     */
    private Single<Boolean> hasPicOfTheDayFeature() {
        return Single.just(FeaturesHelper.isFeatureSupported(ServerCaps.Feature.PIC_OF_THE_DAY));
    }

    public void setMainScreen(MainScreen mainScreen) {
        this.mainScreen = mainScreen;
    }

    public void setChildShown() {
        childScreenShown = true;
    }

    /**
     * The screen is detached, every widget destroyed and the list replaced, and bus handlers are
     * removed so receiveMessage is not called after this.
     */
    public void onDestroy() {
        setMainScreen(null);
        for (Widget tab : getTabs()) {
            tab.destroy();
        }
        tabs =  new Vector<Widget>();
        currentTab = null;
        refreshTrigger.setNotificationScreen(null);
        unregisterAsMessageHandler();
    }

    private void unregisterAsMessageHandler() {
        BusService.unregisterMessageHandler(RefreshMessage.class, this);
        BusService.unregisterMessageHandler(ErrorNotification.class, this);
        BusService.unregisterMessageHandler(SuccessNotification.class, this);
        BusService.unregisterMessageHandler(DownloadTaskMessage.class, this);
        BusService.unregisterMessageHandler(UploadTaskMessage.class, this);
        BusService.unregisterMessageHandler(NewHighlightsChangedMessage.class, this);
    }

    /**
     * Ignores a widget already in the list, so showing the same widget again does not duplicate
     * it.
     */
    protected void newWidgetCreated(Widget widget) {
        if (!getTabs().contains(widget)) {
            getTabs().add(widget);
        }
    }

    public void showHomeView() {
        showDetailedSourceScreen(getHomeViewId());
    }

    public void showDetailedSourceScreen(WidgetId widgetId) {
        showDetailedSourceScreen(widgetId,-1);
    }

    /**
     * A tab of -1 keeps the pager's current tab. Any filter on the pager's all-items grid is
     * cancelled. resume is called on the returned widget without a null check, so
     * showWidgetPlatform must not return null. The bar moves only when the widget is in it.
     */
    public void showDetailedSourceScreen(WidgetId widgetId, int tab) {
        final Widget w = showWidget(widgetId);
        if (w instanceof SourcePagerView) {
            SourcePagerView sourcePagerView = (SourcePagerView)w;
            com.gallavio.client.ui.ThumbnailsGridView fullSourceView = sourcePagerView.getAllTabView();
            if (fullSourceView != null) {
                ThumbnailsGridViewController fullSourceViewController = fullSourceView.getController();
                if (fullSourceViewController != null) {
                    fullSourceViewController.cancelFilter();
                }
            }

            if (tab != -1) {
                sourcePagerView.setCurrentTab(tab);
            }
        }

        if (w instanceof Monitorable) {
            ((Monitorable)w).reportSessionToMonitor();
        }
        w.resume();

        mainScreen.hideBalloonHelp();

        int bottomBarIndex = getWidgetIdPosition(widgetId);
        if (bottomBarIndex != -1) {
            mainScreen.onBottomBarPositionChanged(bottomBarIndex);
        }
    }

    /**
     * Opening highlights first clears the stored new-highlight state and sets the badge to 0,
     * before the widget is built.
     */
    private Widget showWidget(final WidgetId widgetId) {

        Log.debug(TAG_LOG, () -> "showing widget platform " + widgetId);

        if (widgetId == WidgetId.HIGHLIGHT_WIDGET) {
            // Clear the new highlights badge
            PicOfTheDayManager.getNewInstance().setCurrentPicOfTheDayAsOld();
            NewHighlightsRepository.getInstance().clear();
            mainScreen.setNewHighlightsBadgeCount(0);
        }

        // currentTab must be set before updateActionBarOnWidgetChanged, which reads it to choose
        // the title.
        currentTab = showWidgetPlatform(widgetId);

        updateActionBarOnWidgetChanged();

        return currentTab;
    }

    protected abstract boolean isStoragePermissionGranted();

    public Widget getCurrentTab() {
        return currentTab;
    }

    public Vector<Widget> getTabs() {
        return tabs;
    }

    protected abstract Widget showWidgetPlatform(WidgetId widgetId);

    /**
     * Order of preference: the pager's visible grid, then the current tab as a plain grid, then
     * the localized application name as title.
     */
    protected void updateActionBarOnWidgetChanged() {

        ThumbnailsGridView fullSourceView = getCurrentFullSourceView();
        if (fullSourceView != null && fullSourceView.getController() != null) {
            // Updates action bar for current widget
            fullSourceView.getController().updateActionBarTitle();
        } else {
            com.gallavio.client.ui.ThumbnailsGridView thumbnailsGridView = getCurrentThumbnailsGridView();
            if (thumbnailsGridView != null && thumbnailsGridView.getController() != null) {
                // Updates action bar for current widget
                thumbnailsGridView.getController().updateActionBarTitle();
            } else {

                String appName = localization.getLanguage("app_name");
                mainScreen.setTitle(appName);
            }
        }

    }

    /**
     * Tells if this screen is currently synchronizing
     */
    public boolean isSynchronizing() {
        // A null trigger means no refresh is in progress.
        return refreshTrigger != null ? refreshTrigger.isRefreshInProgress() : false;
    }

    /**
     * Runs on the bus queue thread, since runOnSeparateThread returns false. Refresh codes map to
     * the source hooks, and START also clears the storage-full list before clearErrors runs. An
     * ErrorNotification shows a crouton unless one was just suppressed. A SuccessNotification
     * shows the rate invitation, and a highlights change recomputes the badge.
     */
    public void receiveMessage(BusMessage message) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "receiveMessage " + message);
        }
        if(message instanceof RefreshMessage) {
            RefreshMessage refreshMessage = (RefreshMessage) message;
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Received RefreshMessage " + refreshMessage.getCode());
            }
            switch (refreshMessage.getCode()) {
                // Source started
                case RefreshMessage.SOURCE_START:
                    sourceStarted(refreshMessage.getRefreshablePlugin());
                    break;
                // Source ended
                case RefreshMessage.SOURCE_SUCCESS:
                    sourceEnded(refreshMessage.getRefreshablePlugin());
                    break;
                // Source failed
                case RefreshMessage.SOURCE_FAILURE:
                    sourceFailed(refreshMessage.getRefreshablePlugin());
                    break;
                // Refresh started
                case RefreshMessage.START:
                    localStorageFullSources.removeAllElements();
                    executeRefreshStartTasks();
                    break;
                // Refresh ended
                case RefreshMessage.END:
                    executeRefreshEndTasks();
                    break;
            }
        } else if(message instanceof ErrorNotification) {
            ErrorNotification notification = (ErrorNotification)message;

            if(showCrouton) {
                CroutonContent croutonContent = notification.toCroutonContent(localization);

                displayManager.showCrouton(croutonContent);
            }
            showCrouton = true; // always put to true. By default the crouton should be displayed
            // Any error resets the count of launches since the last rating prompt to 0 and saves
            // it at once.
            configuration.setInvitationToRateNumberOfLaunchesSinceLastPrompt(0);
            configuration.save();

        } else if(message instanceof SuccessNotification) {
            mainScreen.showInvitationToRate();
        } else if(message instanceof NewHighlightsChangedMessage) {
            updateHighlightBadge();
        }
    }

    /**
     * Both steps are posted to the main looper. The inner post is queued while the outer runnable
     * runs, so work already posted during the tab switch runs first. currentTab is read only then,
     * when the gallery widget is shown.
     */
    public void showGalleryAndScrollToItem(final long itemId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            showDetailedSourceScreen(WidgetId.GALLERY_WIDGET, 0);
            new Handler(Looper.getMainLooper()).post(() -> {
                Widget tab = currentTab;
                if (tab instanceof Scrollable) {
                    ((Scrollable) tab).scrollToItem(itemId);
                }
            });
        });
    }

    /**
     * Run this message handler in the bus queue thread. We expect that reacting to
     * messages will be quick so there is no point in starting a separate thread
     * for that.
     */
    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * Displays warnings relative to the sync just finished
     */
    protected void displayEndOfSyncWarnings() {
        // Shows the warning once per refresh, however many sources filled up.
        if (localStorageFullSources!=null && localStorageFullSources.size()>0) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Notifying storage limit warning");
            }
            displayStorageLimitWarning();
        }
    }

    /**
     * Only status 154 is collected; every other status leaves the list unchanged.
     */
    protected void checkSourcesForStorageError(RefreshablePlugin refreshablePlugin, int syncStatus) {

        switch(syncStatus) {
            // Local storage full
            case 154:
                localStorageFullSources.addElement(refreshablePlugin);
                break;
        }
    }

    /**
     * Executes initial operation at the beginning of a refresh.
     */
    protected void executeRefreshStartTasks() {
        clearErrors();
    }

    /**
     * Executes final operation at the end of a refresh.
     */
    protected void executeRefreshEndTasks() {

        // Display warnings at the end of the sync
        displayEndOfSyncWarnings();
    }

    protected void sourceStarted(RefreshablePlugin refreshablePlugin) {
    }

    /**
     * A successful source saves its sync configuration right away, so its state is kept even if a
     * later source fails.
     */
    protected void sourceEnded(RefreshablePlugin refreshablePlugin) {
        saveSourceConfig(refreshablePlugin);
    }

    /**
     * The storage check runs before the switch, so a 154 failure is collected even though the
     * switch has no case for it. Statuses not listed below also do nothing further.
     */
    protected void sourceFailed(RefreshablePlugin refreshablePlugin) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "sourceFailed");
        }
        int syncStatus = refreshablePlugin.getConfig().getLastSyncStatus();
        checkSourcesForStorageError(refreshablePlugin, syncStatus);

        // If the error is due to a connection problem or because the server didn't respond
        // we just don't execute anything
        switch (syncStatus) {
            case 143:
            case 144:
            case 131:
                break;

            // Payment required
            case 157:

                showPaymentRequiredMessage();
                break;

            // Invalid credentials
            case 130:

                // The user has to login again.
                InvalidCredentialsMessage um = new InvalidCredentialsMessage(403);
                Bus.getInstance().sendMessage(um);
                break;
        }
    }

    public Controller getController() {
        return controller;
    }

    /**
     * This method is executed at the beginning of a refresh. It can be used to
     * clear any error conditions which have been already notified to the
     * user and he was informed about them. This will avoid repeated messages
     * for the same error condition.
     */
    public void clearErrors() {
    }

    /**
     * Save the config of the given source plugin.
     */
    private void saveSourceConfig(RefreshablePlugin refreshablePlugin) {
        // The sync config is saved before commit so the commit includes it.
        refreshablePlugin.getConfig().saveSourceSyncConfig();
        refreshablePlugin.getConfig().commit();
    }

    /**
     * The server is telling us that the user did not pay his bill.
     */
    protected void showPaymentRequiredMessage() {
    }

    /**
     * Report the SideMenu navigation to the monitor: every time that the side menu is opened the
     * info is sent as a new page view in the monitor.
     */
    public void reportSideMenuOpenToMonitor() {
        // Reported as a new page view: the monitor sees the main screen pause and then resume
        // under the side-menu tag.
        if(controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            Monitor monitor = controller.getMonitor();
            monitor.onActivityPaused(mainScreen);
            String activityNameOnAnalytics = controller.getLocalization().getLanguage("monitor_tag_activity_androidsidemenu");
            monitor.onActivityResumed(mainScreen, activityNameOnAnalytics, null);
        }
    }

    public void closeSlidingMenu() {
        if (mainScreen != null) {
            mainScreen.hideDrawer(); 
        }
    }

    public void showSearchPage(RefreshablePlugin plugin) {
        displayManager.showScreen(Controller.ScreenID.SEARCH_SCREEN_ID, plugin);
    }

    protected abstract void closeTab(Widget tab);

    /**
     * Reads the cached profile without a server call. A null profile leaves both flags as they
     * are, so the next first start schedules the check again. An empty email sets
     * emailRequestPending to true. Any profile clears the post-upgrade flag, and exceptions are
     * only logged.
     */
    private class CheckRemoteEmailTask extends BasicTask {

        @Override
        public void run() {
            ProfileHelper pHelper = new ProfileHelper(controller);
            try {
                ProfileModel profile = pHelper.getUserProfileWithoutCall();
                if (profile != null) {

                    boolean emailRequestRequired;

                    // Check the e-mail and display the screen just
                    // once
                    if (StringUtil.isNullOrEmpty(profile.getUseremail())) {
                        if(Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "User email is not set, will ask at next application start");
                        }

                        emailRequestRequired = true;
                    } else {
                        if(Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "User email is set, no need to ask at next application start");
                        }

                        emailRequestRequired = false;
                    }

                    configuration.setEmailRequestPostUpgradePending(false);
                    configuration.setEmailRequestPending(emailRequestRequired);
                    configuration.save();
                }
            } catch (Exception e) {
                Log.info(TAG_LOG, "Cannot get user profile, will retry later", e);
            }
        }

        /**
         * Every instance returns the same fixed id string.
         */
        public String getId() {
            return "CheckRemoteEmailTask";
        }

    }
}
