package com.gallavio.client.controller;

import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.GallavioSourceReport;
import com.gallavio.client.engine.RefreshMessageHandler;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.ExpandPhoneWidget;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This object handles all activities performed in the ExpandPhone activity
 */
public class ExpandPhoneUIController implements RefreshMessageHandler.RefreshListener {

    /** This class name for logging */
    private static final String TAG_LOG = ExpandPhoneUIController.class.getSimpleName();

    /** This class is responsible of handling the screen elements */
    private final ExpandPhoneWidget expandPhoneWidget;

    /**
     * The states this object can assume
     */
    enum State {
        UNDEFINED, // The state of the app have not been assessed yet
        WELCOME, // The state of the app for the initial screen (nothing really happened yet)
        PROGRESS_COMPUTING, // An estimation of the deletable space is running in background
        SPACE_COMPUTED, // Deletable space has been estimated
        PROGRESS_DELETING, // The process of freeing space is running in background
        PROGRESS_SYNCING, // A sync is running in background
        ITEMS_DELETED, // The process of freeing space has ended gracefully deleting some items
        ITEMS_UNDELETABLE // The process of freeing space has ended but with no deleted items
    }

    /** The internal state of this object */
    protected State state = State.UNDEFINED;

    /**
     * Set by onReceiveSpaceSaverInfo. It feeds the freeable space message and the confirmation
     * dialog.
     */
    protected SpaceSaverInfo lastEstimatedInfo;

    /**
     * Result of the last cleanup. It stays null until a cleanup task has run.
     */
    protected SpaceSaverInfo lastDeletionInfo;

    private final RefreshMessageHandler messageHandler;

    /**
     * Constructor
     * @param expandPhoneWidget an ExpandPhoneWidget containing all the views which must be handled by
     *                          this object
     */
    public ExpandPhoneUIController(ExpandPhoneWidget expandPhoneWidget) {
        this.expandPhoneWidget = expandPhoneWidget;
        // Sync start and completion events drive the state through refreshStarted and
        // refreshCompleted.
        messageHandler = new RefreshMessageHandler(Controller.getInstance());
        messageHandler.setRefreshListener(this);
    }

    /**
     * Return the current status of this object
     */
    protected State getState() {
        return state;
    }


    /**
     * This method launches the main flow of the object: it relays on a widget to perform async
     * operations
     */
    public void startFlow() {
        // Nothing else runs when no connection is reported.
        if(checkAndHandleNoConnection()) {
            // A running sync is awaited instead of starting a new check. refreshCompleted
            // continues the flow.
            if(isSyncInProgress()) {
                setState(State.PROGRESS_SYNCING);
            } else {
                setState(State.PROGRESS_COMPUTING);
                expandPhoneWidget.launchCheckIfSyncIsNeededTask();
            }
        }
    }

    @Override
    public void refreshStarted(String syncOperation) {
        onStartSync();
    }

    @Override
    public void refreshCompleted(String syncOperation, Hashtable<RefreshablePlugin, Vector<GallavioSourceReport>> results, boolean cancelled, boolean exitForRetry) {
        // A cancelled sync counts as a failure. Reports from plugins outside the space saver are
        // ignored.
        if(!cancelled) {
            // Any failed report of a plugin handled by the space saver makes the sync fail
            List<RefreshablePlugin> pluginsToSync = getPluginsToSync();
            for(RefreshablePlugin p : results.keySet()) {
                if(pluginsToSync.contains(p)) {
                    // The first failed report shows one failure dialog and skips the space update.
                    for (GallavioSourceReport r : results.get(p)) {
                        if (!r.getSuccess()) {
                            onFailedSync();
                            return;
                        }
                    }
                }
            }
            onEndSync();
        } else {
            onFailedSync();
        }
    }

    /**
     * This method configures the view to react to user's interaction of the checkbox for switching
     * this feature on/off
     * @param enabled a boolean representing whether the user has clicked the checkbox or not yet
     */
    public void onCheckboxClicked(boolean enabled) {
        // Persists the preference that ExpandPhoneNotifier.isEnabled reads.
        Controller.getInstance().getConfiguration().setExpandPhoneAlertEnabled(enabled);

    }

    /**
     * Actions to perform whenever the relative view is visible by the user
     * The behavior of the screen depends on the cached internal state of this controller: that is
     * because this may be the first time we interact with this object.
     * As a consequence, before performing the actions, it sets the current state.
     */
    public void onUiReady() {
        expandPhoneWidget.setExpandPhoneAlertCheckbox(Controller.getInstance().getConfiguration().isExpandPhoneAlertEnabled());
        // The first display shows the welcome screen. Any later state other than WELCOME restarts
        // the flow, so returning to the screen recomputes. WELCOME is left as it is.
        if(state == State.UNDEFINED) {
            setState(State.WELCOME);
        } else  if(state != State.WELCOME) {
            startFlow();
        }
    }

    protected boolean checkAndHandleNoConnection() {
        String message = Controller.getInstance().getLocalization().getLanguage("no_connection_toast");
        return Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage(expandPhoneWidget.getScreen(), message);
    }

    protected boolean isSyncInProgress() {
        return Controller.getInstance().getRefreshTrigger().isRefreshInProgress();
    }

    /**
     * Checks if a push needs to be done and, if yes, start it. If no sync is necessary, updates
     * the view with the current space available
     */
    public boolean checkAndPerformSync() {
        // Returns true when a push was started. The space update then comes from onEndSync once
        // the sync completes.
        boolean performed = false;
        Vector<RefreshablePlugin> plugins = new Vector<>();
        plugins.addAll(getPluginsToSync());
        Vector<String> toBeSynced = Controller.getInstance().getRefreshTrigger().checkIfSyncsAreRequired(
                                                                             "push",
                                                                             plugins,
                                                                             false);

        if(!toBeSynced.isEmpty()) {
            Controller.getInstance().getRefreshTrigger().start("push",
                    plugins);
            performed = true;
        } else {
            expandPhoneWidget.launchUpdateSpaceTask();
        }
        return performed;
    }

    private List<RefreshablePlugin> getPluginsToSync() {
        return PlatformFactory.getSpaceSaver().getPlugins();
    }

    /**
     * Perform the actions that must be performed whenever the routine for freeing up space has
     * completed
     */
    public void onPostClearSpace() {
        // Counts as deleted only when both the estimate and the result report freed space. A
        // missing result means nothing was deleted.
        boolean someItemsAreDeleted = lastDeletionInfo != null && lastEstimatedInfo.getSpace() > 0 && lastDeletionInfo.getSpace() > 0;
        setState(someItemsAreDeleted ? State.ITEMS_DELETED : State.ITEMS_UNDELETABLE);
    }

    /**
     * Perform the actions that must be performed whenever the routine for freeing up space is about
     * to be started
     */
    protected void onPreClearSpace() {
        setState(State.PROGRESS_DELETING);
    }

    /**
     * Computes the space that can be freed
     */
    public SpaceSaverInfo computeSpaceSaverInfo() {
        Log.trace(TAG_LOG, "computeSpaceSaverInfo()");
        return PlatformFactory.getSpaceSaver().computeSpaceSaverInfo();
    }


    public void onReceiveSpaceSaverInfo(SpaceSaverInfo spaceSaverInfo) {
        Log.trace(TAG_LOG, "onReceiveSpaceSaverInfo("+spaceSaverInfo+")");
        lastEstimatedInfo = spaceSaverInfo;
    }

    private String fillMessageWithSpaceSaverInfo(SpaceSaverInfo spaceSaverInfo, String message) {
        // ${SIZE} becomes a human readable size. ${N_ITEMS} counts gallery items only, so
        // statistics with 12 gallery and 5 other items give 12.
        long size = spaceSaverInfo.getSpace();
        int galleryItemsCount = 0;
        List<SpaceSaverSourceStatistics> statistics = spaceSaverInfo.getSourcesStatistics();
        for(SpaceSaverSourceStatistics statistic: statistics) {
            galleryItemsCount += countGalleryItemsInSourceStatistics(statistic);
        }
        return fillMessageWithAppInfo(message
                .replace("${SIZE}", StringUtil.getFileSizeAsHuman(size, Controller.getInstance().getLocalization()))
                .replace("${N_ITEMS}", String.valueOf(galleryItemsCount))
        );
    }

    /**
     * Statistics of any other plugin type add nothing.
     */
    private int countGalleryItemsInSourceStatistics(SpaceSaverSourceStatistics statistics) {
        return statistics.getSourcePluginType() == RefreshablePluginManager.GALLERY_ID ? statistics.getCount() : 0;
    }

    public void onPreComputeFreeableSpace() {
        Log.trace(TAG_LOG, "onPreComputeFreeableSpace()");
        setState(State.PROGRESS_COMPUTING);
    }

    public void onPostComputeFreeableSpace() {
        Log.trace(TAG_LOG, "onPostComputeFreeableSpace()");
        // Nothing to free goes straight to the completed screen. While lastDeletionInfo is null,
        // that screen shows the zero freeable space message.
        if(lastEstimatedInfo.getSpace() == 0) {
            setState(State.ITEMS_DELETED);
        } else {
            setState(State.SPACE_COMPUTED);
        }
    }

    public void displayClearSpacePopup() {
        Runnable continueOperation = getCleanupOperation();
        // Cancelling only closes the dialog.
        Runnable cancelOperation =  new Runnable() {
            @Override
            public void run() {
            }
        };
        Localization localization = Controller.getInstance().getLocalization();
        String question = fillMessageWithSpaceSaverInfo(lastEstimatedInfo,
                localization.getLanguage("expandphone_confirmation_message"));
        String continueString = localization.getLanguage("dialog_continue");
        String cancelString = localization.getLanguage("dialog_cancel");

        Controller.getInstance().getDisplayManager().askGeneralTwoAnswersQuestion(
                expandPhoneWidget.getScreen(), question,
                continueOperation, continueString,
                cancelOperation, cancelString,
                0L);
    }

    private Runnable getCleanupOperation() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The progress state is set before the task is scheduled, so the screen shows
                // deletion progress while it runs.
                onPreClearSpace();
                Controller.getInstance().getNetworkTaskExecutor().scheduleTask(new BasicTask() {
                    @Override
                    public void run() {
                        // The deletion result is stored before onPostClearSpace reads it.
                        lastDeletionInfo = PlatformFactory.getSpaceSaver().performCleanOperation();
                        onPostClearSpace();
                    }

                    @Override
                    public String getId() {
                        return ExpandPhoneUIController.class.getSimpleName()+getClass().getSimpleName();
                    }
                });
            }
        };
        return r;
    }

    /**
     * Every state change starts with all views hidden, so each case turns on only its own views.
     */
    private void hideAllViews() {
        expandPhoneWidget.setSpaceComputedVisible(false);
        expandPhoneWidget.setWelcomeScreenVisible(false);
        expandPhoneWidget.setCleanupButtonVisible(false);
        expandPhoneWidget.setCleanupPerformedVisible(false);
        expandPhoneWidget.setCleanupPerformedVisible(false);
        expandPhoneWidget.setProgressVisible(false);
    }

    /**
     * Sets the current status of this widget and changes visibility of all elements in the layout
     * accordingly
     * @param newState the new state
     */
    protected void setState(State newState) {
        // Setting the current state again does nothing, so its messages are not refreshed.
        if(state != newState) {
            state = newState;
            hideAllViews();
            switch (newState) {
                case WELCOME:
                    expandPhoneWidget.setWelcomeScreenVisible(true);
                    expandPhoneWidget.setWelcomeScreenMessage(
                            fillMessageWithAppInfo(
                                    Controller.getInstance().getLocalization().getLanguage("expandphone_welcome_text")));
                    break;
                case  PROGRESS_COMPUTING:
                    expandPhoneWidget.setProgressVisible(true);
                    expandPhoneWidget.setProgressMessage(
                            Controller.getInstance().getLocalization().getLanguage("expandphone_progress_message_computing"));
                    break;
                case  PROGRESS_DELETING:
                    expandPhoneWidget.setProgressVisible(true);
                    expandPhoneWidget.setProgressMessage(
                            Controller.getInstance().getLocalization().getLanguage("expandphone_progress_message_deleting"));
                    break;

                case  ITEMS_DELETED:
                    // A null deletion result is treated as zero freed space.
                    long size = lastDeletionInfo != null ? lastDeletionInfo.getSpace() : 0;
                    String cleanupPerformedMessage = size == 0 ?
                            Controller.getInstance().getLocalization().getLanguage("expand_phone_screen_freeable_space_is_zero") :
                            fillMessageWithSpaceSaverInfo(lastDeletionInfo, Controller.getInstance().getLocalization().getLanguage("expand_phone_free_space_completed_message"));
                    expandPhoneWidget.setCleanupPerformedVisible(true);
                    expandPhoneWidget.setCleanupPerformedMessage(cleanupPerformedMessage);
                    break;
                case  ITEMS_UNDELETABLE:
                    expandPhoneWidget.setCleanupPerformedVisible(true);
                    String undeletableMessage =  Controller.getInstance().getLocalization().getLanguage("expandphone_completed_error_message");
                    expandPhoneWidget.setCleanupPerformedMessage(undeletableMessage);
                    break;
                case  SPACE_COMPUTED:
                    String message = fillMessageWithSpaceSaverInfo(lastEstimatedInfo, Controller.getInstance().getLocalization().getLanguage("expand_phone_screen_freeable_space"));
                    expandPhoneWidget.setSpaceComputedVisible(true);
                    expandPhoneWidget.setFreeableSpaceMessage(message);
                    expandPhoneWidget.setCleanupButtonVisible(true);
                    break;
                case PROGRESS_SYNCING:
                    expandPhoneWidget.setProgressVisible(true);
                    expandPhoneWidget.setProgressMessage(
                            Controller.getInstance().getLocalization().getLanguage("expandphone_progress_message_syncing"));
            }
        }
    }

    private String fillMessageWithAppInfo(String text) {
        String appName = Controller.getInstance().getLocalization().getLanguage("app_name");
        // Every ${APP_NAME} occurrence is replaced with the localized app name.
        return StringUtil.replaceAll(text,
                "${APP_NAME}", appName);
    }

    private void onFailedSync() {
        DialogManager dialogManager = PlatformFactory.getDialogManager();
        Localization loc = Controller.getInstance().getLocalization();
        dialogManager.showAlertDialog(
                expandPhoneWidget.getScreen(),
                null,
                loc.getLanguage("expand_phone_sync_error_message"),
                loc.getLanguage("expand_phone_sync_error_retry_action"),
                new Runnable() {
                    @Override
                    public void run() {
                        // Retry restarts the whole flow, checking the connection and sync state
                        // again.
                        startFlow();
                    }
                },
                loc.getLanguage("expand_phone_sync_error_cancel_action"),
                new Runnable() {
                    @Override
                    public void run() {
                        expandPhoneWidget.closeScreen();
                    }
                }
        );
    }

    private void onEndSync() {
        // In WELCOME the user has not started the flow, so sync events leave the screen unchanged.
        if(state != State.WELCOME) {
            expandPhoneWidget.launchUpdateSpaceTask();
        }
    }

    private void onStartSync() {
        if(state != State.WELCOME) {
            setState(State.PROGRESS_SYNCING);
        }
    }

    public void onLearnMoreClicked() {
        Screen screen = expandPhoneWidget.getScreen();
        DialogManager dialogManager = PlatformFactory.getDialogManager();
        Controller c = Controller.getInstance();
        String title = c.getLocalization().getLanguage("expandphone_learn_more_title");
        String message = c.getLocalization().getLanguage("expandphone_learn_more_main_content");
        String close = c.getLocalization().getLanguage("expandphone_learn_more_close");
        title = fillMessageWithAppInfo(title);
        message = fillMessageWithAppInfo(message);
        dialogManager.showAlertDialog(
                screen,
                title,
                message,
                close);
    }
}
