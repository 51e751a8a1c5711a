/*
 * Drives a screen that shows one media item from a playback list: it keeps the item player, the
 * plugin's metadata table and the screen in step, and redraws when storage, transfers or the
 * player report changes on the global Bus. Setup runs in order: the constructor registers for six
 * message types, setRefreshablePlugin supplies the player and metadata, setController builds the
 * action helpers, and setOpenItemScreen attaches a screen and draws it. Drawing goes through
 * loadUI, which reads the current tuple into name, size and timestamp, picks the play icon and
 * hands the position to the subclass pasteItemOnto and setDetails. Several entry points (next,
 * previous, moveTo, loadUI, receiveMessage, restartHideActionBarCountdown) are synchronized on
 * this controller because they share the sticky-prepare flag, the last seen item id and the
 * current tuple.
 */
package com.gallavio.client.controller;

import android.support.annotation.Nullable;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.ItemTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.ExportsInfoHandler;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.TupleUtils;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public abstract class OpenItemScreenController implements OnFaceDetectionListener, OpenItemScreen.OnPlayListener, BusMessageHandler {

    /**
     * Delay in milliseconds given to Timer.schedule in restartHideActionBarCountdown, so the
     * action bar hides six seconds after the last restart, and only when the item's media type
     * allows hiding.
     */
    public static final int HIDE_ACTIONBAR_TIMEOUT = 6000;
    /**
     * Tag for logging
     */
    private static final String TAG_LOG = OpenItemScreenController.class.getSimpleName();

    /**
     * Replaced on every restartHideActionBarCountdown call and cancelled in onDestroyScreen; it is
     * null only before the first countdown or after the screen is destroyed.
     */
    private Timer hideActionBarTimer;

    /**
     * Set to true on the first STATUS_PLAYING report and never reset here; once true,
     * shouldTryPlayNext lets next() advance even when the next position is the first item.
     */
    private boolean wasSuccessfulInPlayingSomeTrack = false;
    /**
     * Set when next() or a forward moveTo happens while the player is preparing; while set, an
     * IDLE status report is ignored, and any other processed status clears it.
     */
    private boolean stickyPrepareUntilNext = false;
    /**
     * Last non-null current item id recorded on a PLAYING, PREPARING or IDLE report; -1 means none
     * has been recorded yet, which showCorrectDialog checks before blaming the codec.
     */
    private long previewsItemId = -1L;
    protected Controller controller;
    protected Localization localization;
    protected OpenItemScreen screen;
    protected ItemPlayer player;
    protected RefreshablePlugin refreshablePlugin;
    protected DisplayManager displayManager;
    /**
     * Metadata table taken from the refreshable plugin; receiveMessage reads the "exported" column
     * index from it.
     */
    private Table metadata;

    /**
     * Supplies the label filter for label removal and the album checks; those callers use it
     * without a null check, so setMediaQueryResult must run first.
     */
    private QueryResultProvider mediaQueryResultProvider;

    /**
     * Work queued by postponeUntilScreenReady and run by screenReady; created lazily and set to
     * null when the screen is cleared, which discards anything still queued.
     */
    private Vector<Runnable> onScreenReady;

    private InfoBarController infoBarController;
    private AddToLabelHandler addToLabelHandler;
    private RemoveFromLabelHandler removeFromLabelHandler;
    private SaveItemsHandler saveItemsHandler;
    private FamilyHubActionHandler familyHubActionHandler;

    /**
     * Filled by refreshFieldsFromCurrentItemTuple during loadUI; loadItem sets it and the next two
     * fields to null when the item cannot be found or read.
     */
    protected String name;
    protected Long size;
    protected Long currentTimestamp;
    /**
     * Row of the current item; loadUI draws nothing while this is null, and loadItem replaces it
     * only when the stored row differs.
     */
    protected Tuple currentItemTuple;
    protected Configuration configuration;
    protected Customization customization;

    /**
     * Every registered type is handled in receiveMessage; registering in the constructor means
     * messages arrive even before a plugin or screen has been set.
     */
    public OpenItemScreenController() {
        Bus.getInstance().registerMessageHandler(MetadataBusMessage.class, this);
        Bus.getInstance().registerMessageHandler(MetadataMultipleOperationsBusMessage.class, this);
        Bus.getInstance().registerMessageHandler(DownloadTaskMessage.class, this);
        Bus.getInstance().registerMessageHandler(UploadTaskMessage.class, this);
        Bus.getInstance().registerMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, this);
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, this);
    }

    /**
     * Set the new QueryResult from which handle the item to view. The playback of the player is
     * replaced unless it is already playing the same item.
     *
     * @param q     The new query result to use
     */
    public void setQueryResult(QueryResult q) {
        // Builds a fresh playback over the query result; its current item id is what gets compared
        // against the item the player is on.
        Playback p = PlatformFactory.createPlayback(q, refreshablePlugin);
        Long itemId = p.getCurrentItemLocation().getId();
        if (player != null) {
            // The new playback replaces the old one unless the player is playing an item with the
            // same id; for example, while item 7 plays and the new result also points at 7,
            // nothing changes. With no player nothing happens.
            if (player.getPlayback() == null ||
                player.getCurrentItem().getId() == null ||
                player.getStatus() != ItemPlayer.STATUS_PLAYING ||
                player.getStatus() == ItemPlayer.STATUS_PLAYING && !player.getCurrentItem().getId().equals(itemId)) {
                player.setPlayback(p);
                // The message is an inner-class instance bound to this player and carries the new
                // playback to other Bus handlers.
                ItemPlayer.ItemPlayerPlaybackChanged message = player.new ItemPlayerPlaybackChanged(p);
                Bus.getInstance().sendMessage(message);
            }
        }
    }

    public Table getMetadata(){
        return metadata;
    }

    public void setMetadata(Table metadata){
        this.metadata = metadata;
    }

    @Override
    public void onFacesDetected(Long itemId, int faceQuantity) {
        // The tooltip shows at most once per item id: the face count must reach the customization
        // minimum, detection must be enabled, the network connected and the id still current. For
        // example, with a minimum of 2 and 3 faces the id is added to the shared set, so a second
        // detection for it is skipped.
        NetworkStatus netStatus = getNetworkStatus();
        Controller controller = Controller.getInstance();
        Customization customization = controller.getCustomization();

        if (faceQuantity >= customization.getFaceDetectionMinimalFaceNumber() &&
            customization.isFaceDetectionEnabled() &&
            netStatus.isConnected() &&
            itemId.equals(getId()) &&
            !controller.getFaceHintDisplayedSet().contains(itemId)
        ) {
            controller.getFaceHintDisplayedSet().add(itemId);
            screen.showFaceDetectedTooltip();
        }
    }

    public NetworkStatus getNetworkStatus() {
        return PlatformFactory.createNetworkStatus();
    }

    /**
     * Method to return the Playback object from this class
     * @return  A Playback object if the player is not null, null otherwise
     */
    private Playback getPlayback() {
        // Null-safe access used by initScreen and the delete and download paths;
        // getCurrentPosition and isNotAtBeginning call getPlayback without this check.
        return player != null ? player.getPlayback() : null;
    }

    public void initScreen(boolean firstStartOfScreen) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initScreen firstStartOfScreen=" + firstStartOfScreen);
        }
        // Fills the neighbours of the current position, next first then previous, through the
        // subclass pasteItemOnto; without a playback only a log line is written.
        if (getPlayback() != null) {
            Log.debug(TAG_LOG, "Pasting next item into pager");
            pasteItemOnto(getPlayback().getPosition().getNext());
            Log.debug(TAG_LOG, "Pasting previous item into pager");
            pasteItemOnto(getPlayback().getPosition().getPrevious());
        } else {
            Log.info(TAG_LOG, "No playback set");
        }
    }

    public void setRefreshablePlugin(RefreshablePlugin refreshablePlugin) {
        this.refreshablePlugin = refreshablePlugin;

        // With a non-null plugin the player and metadata table are taken from it; with null only
        // the field changes and the earlier player and table stay.
        if (refreshablePlugin != null) {
            player = refreshablePlugin.getItemPlayer();
            setMetadata(refreshablePlugin.getMetadataTable());
        }
    }

    public void setController(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        // The info bar and the three action handlers are built with whatever refreshablePlugin
        // holds right now, so setRefreshablePlugin has to come before this call for them to see
        // the plugin.
        setInfoBarController(new InfoBarController(refreshablePlugin, controller));
        this.addToLabelHandler = new AddToLabelHandler(refreshablePlugin, controller);
        this.removeFromLabelHandler = new RemoveFromLabelHandler(refreshablePlugin);
        this.saveItemsHandler = new SaveItemsHandler(refreshablePlugin, controller);
        this.familyHubActionHandler = new FamilyHubActionHandler(controller);
        setLocalization(controller.getLocalization());
        setDisplayManager(controller.getDisplayManager());
    }

    public void setDisplayManager(DisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    public void setLocalization(Localization localization) {
        this.localization = localization;
    }

    /**
     * Only stores the screen; setOpenItemScreen is the variant that also wires the info bar,
     * player and UI.
     */
    public void setScreen(OpenItemScreen screen) {
        this.screen = screen;
    }

    public void setOpenItemScreen(OpenItemScreen screen) {
        this.screen = screen;

        // A null screen means it is going away: the info bar controller and every pending
        // ready-runnable are dropped, so queued work never runs.
        if (screen == null) {
            setInfoBarController(null);
            onScreenReady = null;
        } else {
            // Order matters: the info bar gets the screen, onCreateScreen attaches the player,
            // zoom is configured, and only then loadUI draws the item.
            getInfoBarController().setInfoScreen(screen);
            onCreateScreen();
            screen.setImageZoomable(isPreviewImageZoomable());
            loadUI();
        }
    }

    /**
     * Each queued runnable runs once on the next screenReady call; adding the same runnable twice
     * runs it twice.
     */
    public void postponeUntilScreenReady(Runnable toDoOnce) {
        if (onScreenReady == null) {
            onScreenReady = new Vector<Runnable>();
        }
        onScreenReady.add(toDoOnce);
    }

    /**
     * Runs in insertion order; a runnable queued while this loop runs lands in the original list,
     * not the copy, so it waits for the next screenReady call.
     */
    public void screenReady() {
        if (onScreenReady != null) {
            // Iterate over a copy, since each runnable is removed once run
            for (Runnable r : new Vector<Runnable>(onScreenReady)) {
                r.run();
                onScreenReady.remove(r);
            }
        }
    }

    public OpenItemScreen getOpenItemScreen() {
        return screen;
    }

    public Long getId() {
        // Null when there is no current item location; it goes through player.getCurrentItem, so
        // the player must already be set.
        return getCurrentItemLocation() == null? null : getCurrentItemLocation().getId();
    }

    /**
     * Load the current item from the metadata table and refresh the UI if the item has changed.
     */
    protected void loadItem() {

        // The row is looked up in the metadata table of the current item's own plugin, which may
        // differ from this controller's refreshablePlugin used for the remote status below.
        Long id = player.getCurrentItem().getId();
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "loadItem with ID " + id);
        }

        QueryResult qr = null;
        Table metadata = null;
        try {

            RefreshablePlugin refreshablePlugin = player.
                    getCurrentItem().
                    getPlugin();
            metadata = refreshablePlugin.
                    getMetadataTable();

            // Opened here and closed in the finally block, after the query result has been closed.
            metadata.open();
            QueryFilter qf = metadata.createQueryFilter(id);
            qr = metadata.query(qf);
            if (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                ContentResolver contentResolver = this.refreshablePlugin.getContentResolver();
                if (contentResolver != null) {
                    // Uses this controller's plugin and its table, not the current item's plugin;
                    // skipped when that plugin has no content resolver.
                    contentResolver.updateRemoteStatus(item, this.refreshablePlugin.getMetadataTable());
                }
                // Only a row that MediaMetadataUtils finds different from the cached tuple
                // triggers loadUI, so reloading an unchanged item does not redraw.
                if (hasTupleChanged(item, currentItemTuple)) {
                    Log.trace(TAG_LOG, "Current item has changed, refresh UI");
                    currentItemTuple = item;
                    loadUI();
                }
            } else {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "This id (" + id + ") does not correspond to any item");
                }
                // A missing row clears name, size and timestamp but leaves currentItemTuple as it
                // was.
                this.currentTimestamp = null;
                this.name = null;
                this.size = null;
            }
        } catch (Exception ioe) {
            // Any exception, including a failed open or query, takes the same clearing path as a
            // missing row.
            Log.error(TAG_LOG, "Cannot get item meta information", ioe);
            this.currentTimestamp = null;
            this.name = null;
            this.size = null;
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                // Closes the table opened above, if it was obtained.
                if (metadata != null) {
                    // An IOException on close is swallowed so it cannot hide the result of the
                    // load.
                    metadata.close();
                }
            } catch (IOException e) {
                // Nothing to do
            }
        }
    }

    /**
     * Update the menu of the screen: the download icon is visible only if the current item is
     * available in the cloud only.
     */
    public void updateMenu() {
        // Null means there is no player; then, and also when no screen is attached, the download
        // icon is left as it is.
        Boolean isCloudOnly = isCloudOnlyItem();
        if(isCloudOnly != null && screen != null) {
            screen.setDownloadIconVisibile(isCloudOnly);
        }
    }

    /**
     * Re-reads the row through MediaMetadataUtils from the current location's plugin table; unlike
     * loadItem it never redraws, so callers refresh the UI themselves where needed.
     */
    protected void loadCurrentItemTuple() {
        currentItemTuple = MediaMetadataUtils.retrieveItemTuple(getCurrentItemLocation().getId(),
                getCurrentItemLocation().getPlugin().getMetadataTable());
    }

    public synchronized void next() {
        if (player.getStatus() == ItemPlayer.STATUS_PREPARING) {
            // Marked before advancing, so a following IDLE report is ignored until another status
            // arrives.
            stickyPrepareUntilNext = true;
        }
        if (shouldTryPlayNext()) {
            player.next();
        }
    }

    private boolean shouldTryPlayNext() {
        // Advances when some track has ever played, or when the next position is not the first
        // one; with nothing ever played, reaching the wrap to the first item stops the advance, so
        // a list where every item fails is not cycled endlessly.
        boolean shouldPlay = wasSuccessfulInPlayingSomeTrack || !getCurrentPosition().getNext().isFirst();
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Should we keep passing to next music? " + shouldPlay);
        }
        return shouldPlay;
    }

    public synchronized void previous() {
        player.previous();
    }

    public void downloadButtonSelected() {
        reportToMonitor(localization.getLanguage("monitor_tag_generic_actions_save_to_device"),
                getHashMapWithItemSourceAndCloud());
        // Saves to the default directory unless the plugin forces picking a location; this path
        // never auto-opens the item.
        saveCurrentItem(! refreshablePlugin.getForceSelectionOfDownloadLocation(), false);
    }

    protected void saveCurrentItem(boolean saveToDefaultDirectory, final boolean autoOpen) {
        // Offline, displayManager shows the no-connection toast and nothing is saved.
        if (isConnectionAvailableOrDisplayMessage()) {
            Vector<Long> items = new Vector<Long>();
            items.addElement(getCurrentItemLocation().getId());

            // The first runnable hides the download icon and checks the screen because it may have
            // been cleared by then; the second reloads locations from the database and plays only
            // when autoOpen was requested.
            saveItemsHandler.saveItems(items, saveToDefaultDirectory, screen, new Runnable() {
                @Override
                public void run() {
                    if (screen != null) {
                        screen.setDownloadIconVisibile(false);
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (autoOpen) {
                        getCurrentItemLocation().refreshLocationsFromDB();
                        onPlay();
                    }
                }
            });
        }
    }


    public boolean deleteButtonSelected() {
        reportToMonitor(localization.getLanguage("monitor_tag_generic_actions_delete"),
                getHashMapWithItemSourceAndCloud());
        return deleteCurrentItem();
    }

    protected boolean deleteCurrentItem() {
        boolean actionExecuted = false;
        // Local-only items can be deleted offline; any other item needs a connection, which
        // otherwise shows the toast and returns false.
        if (getCurrentItemLocation().getFullItem().isLocalOnly() || isConnectionAvailableOrDisplayMessage()) {
            Vector<Long> items = new Vector<Long>();
            items.addElement(getCurrentItemLocation().getId());
            // Captured before the prompt; the runnable handed to the prompt pauses the player and
            // closes the screen only when this was the sole item in the playback.
            boolean isLast = getPlayback().size() == 1;
            DeleteDialogController dc = new DeleteDialogController(items, refreshablePlugin,
                    screen, controller);
            dc.promptItemDeletion(new Runnable() {
                @Override
                public void run() {
                    if (isLast) {
                        if (player != null) {
                            player.pause();
                        }
                        if (screen != null) {
                            screen.close();
                        }
                    }
                }
            });
            // True means the prompt was shown, not that the user confirmed the deletion.
            actionExecuted = true;
        }
        return actionExecuted;
    }

    public void addToLabelButtonSelected(){
        if (isConnectionAvailableOrDisplayMessage()) {
           Vector<Long> itemsIds = new Vector<Long>(1);
           itemsIds.add(getId());
           // The screen is cast to Screen, so the OpenItemScreen implementation in use must also
           // be a Screen.
           addToLabelHandler.handlePromptLabelPickerForItems(itemsIds, (Screen)screen);
        }
    }

    public void removeFromLabelButtonSelected(){
        if (isConnectionAvailableOrDisplayMessage()) {
            // Without a label filter nothing happens; with one, the item is removed from that
            // label and the screen closes right after the handler is called.
            Label filter = mediaQueryResultProvider.getLabelFilter();
            if(filter != null){
               Vector<Long> itemsIds = new Vector<Long>(1);
               itemsIds.add(getId());
               removeFromLabelHandler.handleRemoveItemsFromLabel(itemsIds, mediaQueryResultProvider.getLabelFilter(), screen);
               screen.close();
            }
        }
    }

    public SaveToResultReceiver getSaveToResultReceiver() {
        return saveItemsHandler;
    }

    public boolean isConnectionAvailableOrDisplayMessage(){
        // Offline, the localized no-connection toast is shown on the screen; callers use the
        // result as a guard.
        return displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"));
    }

    /**
     * Dispatches on message type; a multi-operation message is split and each inner
     * MetadataBusMessage re-enters this method, which does not block because Java monitors are
     * reentrant.
     */
    @Override
    public synchronized void receiveMessage(BusMessage message) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "receiveMessage " + message.toString());
        }
        if (message instanceof ConnectivityChangeMessage) {
            NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
            // Both a connected and a disconnected status re-attach the item to the info bar; a
            // status that reports neither is ignored.
            if (networkStatus.isConnected() || networkStatus.isDisconnected()) {
                attachItemToInfoBar();
            }
        } else if (message instanceof MetadataMultipleOperationsBusMessage) {
            MetadataMultipleOperationsBusMessage messages = (MetadataMultipleOperationsBusMessage)message;
            for (MetadataBusMessage aMsg: messages.getMetadataBusMessages()) {
                receiveMessage(aMsg);
            }
        } else if (message instanceof MetadataBusMessage) {
            // Metadata changes matter only while a screen is shown.
            if (screen == null) {
                // No opened screen, nothing to do
                return;
            }
            // Something in storage has changed. If this concerns something of interest to the screen,
            // update it.
            MetadataBusMessage metadataMessage = (MetadataBusMessage)message;
            // The source name is worked out only for the debug log line.
            if (Log.isLoggable(Log.DEBUG)) {
                String messageSource = null;
                if (refreshablePlugin != null &&
                        metadataMessage.getRefreshablePlugin() == refreshablePlugin) {
                    messageSource = refreshablePlugin.getLabel();
                } else if (metadataMessage.getRefreshablePlugin() instanceof FamilyPlugin) {
                    FamilyPlugin familyPlugin = (FamilyPlugin) metadataMessage.getRefreshablePlugin();
                    messageSource = familyPlugin.getLabel();
                }
                Log.debug(TAG_LOG, "Detected metadata message about source " + messageSource);
            }
            // From a family plugin, action 2 calls itemRemoved whatever key the message carries;
            // other actions are ignored.
            if (metadataMessage.getRefreshablePlugin() instanceof FamilyPlugin) {
                if (metadataMessage.getAction() == 2) {
                    itemRemoved(metadataMessage.getKey());
                }
            } else if (metadataMessage.getRefreshablePlugin() == refreshablePlugin) {
                // Actions 0 and 2 from this controller's plugin only reach a trace log; the UI is
                // not changed for them.
                if (metadataMessage.getAction() == 0 ||
                    metadataMessage.getAction() == 2) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Metadata table modification detected, updating UI counters");
                    }
                    if (metadataMessage.getAction() == 2) {
                    }
                } else if (metadataMessage.getAction() == 1) {
                    // Action 1 carries the changed row: a row flagged deleted goes to itemRemoved;
                    // otherwise, if it is the current item and its "exported" field is non-empty,
                    // the tuple is reloaded from storage and setDetails redraws it.
                    Tuple modification = metadataMessage.getTuple();
                    if (TupleUtils.isDeleted(modification)) {
                        itemRemoved(modification.getKey());
                    } else if (getCurrentItemLocation().getId() != null
                            && getCurrentItemLocation().getId().equals(modification.getKey())) {
                        String exports = modification.getStringFieldOrNullIfUndefined(
                                getMetadata().getColIndexOrThrow("exported"));
                        if (StringUtil.isNotNullNorEmpty(exports)) {
                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "The exports info for current item was updated to " + exports.replace('\u001f', '#'));
                            }
                            // We keep our current tuple up-to-date with exports informations
                            loadCurrentItemTuple();
                            // Refresh UI
                            setDetails(currentItemTuple);
                        }
                    }
                }
            }
        } else if (message instanceof DownloadTaskMessage) {
            // Only downloads from this plugin's sync source for the current item id are handled;
            // isAboutCurrentItem does that check.
            DownloadTaskMessage dm = (DownloadTaskMessage)message;
            if (isAboutCurrentItem(dm)) {
                if (dm.isDeviceFull()) {
                    // A full device is reported to the controller before the message code is
                    // looked at, whatever that code is.
                    controller.notifyClientFull();
                }
                // Both a scheduled and a restarted download re-attach the item to the info bar.
                if (dm.getMessageCode() == ItemTaskMessage.MESSAGE_SCHEDULED ||
                    dm.getMessageCode() == ItemTaskMessage.MESSAGE_RESTARTED) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Item download begins for " + dm.getFullName());
                    }
                    attachItemToInfoBar();
                } else if (dm.getMessageCode() == ItemTaskMessage.MESSAGE_COMPLETED) {
                    // A failed or cancelled download reports an error to the info bar, reloads the
                    // tuple and resets the play control to the IDLE icon.
                    if (dm.isFailed() || dm.isCancelled()) {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item download failed for " + dm.getFullName());
                        }
                        getInfoBarController().onDownloadError();
                        loadCurrentItemTuple();
                        showPlayControl(ItemPlayer.STATUS_IDLE);
                    } else {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item download succeeded for " + dm.getFullName());
                        }

                        loadCurrentItemTuple();
                        if (currentItemTuple != null) {
                            // The reloaded tuple gets item_path set to the file name from the
                            // message, so later checks such as isCloudOnlyItem on this tuple see
                            // the downloaded file.
                            currentItemTuple.setField(currentItemTuple.getColIndexOrThrow("item_path"),
                                    dm.getFullName());
                        }

                        if (getPlayback() != null && getPlayback().getPosition() != null) {
                            // If we have a playback and we can move inside it
                            getPlayback().getPosition().resetMilliseconds();
                        }

                        // loadItem compares the stored row with the updated tuple and redraws only
                        // when they differ.
                        loadItem();

                        getInfoBarController().onDownloadSuccess(true, currentItemTuple);
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Playing item after download");
                        }
                    }
                }
            }
        } else if (message instanceof UploadTaskMessage) {
            UploadTaskMessage um = (UploadTaskMessage)message;
            // Same source and item check as for downloads; only a scheduled upload re-attaches the
            // info bar, and a completed one reloads the tuple whether it failed or not.
            if (um.getSyncSource() == refreshablePlugin.getSyncSource() &&
                um.getItemId().equals(getCurrentItemLocation().getId())) {
                if (um.getMessageCode() == ItemTaskMessage.MESSAGE_SCHEDULED) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Item upload begins");
                    }
                    attachItemToInfoBar();
                } else if (um.getMessageCode() == ItemTaskMessage.MESSAGE_COMPLETED) {
                    if (um.isFailed()) {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item upload failed");
                        }
                        getInfoBarController().onUploadError();
                    } else {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item upload succeeded");
                        }
                        getInfoBarController().onUploadSuccess();
                    }
                    loadCurrentItemTuple();
                }
            }
        } else if (message instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {
            ItemPlayer.ItemPlayerStatusChangeMessage msg = (ItemPlayer.ItemPlayerStatusChangeMessage)message;
            // Only reports from this controller's plugin count; they are logged but change no
            // buttons while no screen is attached.
            if (refreshablePlugin == msg.getRefreshablePlugin()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Status of player changed " + msg);
                }
                int newStatus = msg.getStatus();
                if (screen == null) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Screen is null, not changing button layout");
                    }
                } else {
                    // An IDLE report right after a skip during preparation is dropped so the
                    // prepare icon stays until the next real status.
                    if (stickyPrepareUntilNext && newStatus == ItemPlayer.STATUS_IDLE) {
                        Log.debug(TAG_LOG, "Sticky prepare, ignore stop");
                    } else {
                        // Any status that gets past the check above clears the sticky flag,
                        // STATUS_MOVING and unknown codes included.
                        stickyPrepareUntilNext = false;
                        switch (newStatus) {
                            case ItemPlayer.STATUS_PLAYING:
                                loadUI();
                                previewsItemId = getCurrentItemLocation().getId() != null ?
                                        getCurrentItemLocation().getId() : previewsItemId;
                                // Recording a successful play lets shouldTryPlayNext keep
                                // advancing past the first item later.
                                wasSuccessfulInPlayingSomeTrack = true;
                                break;
                            case ItemPlayer.STATUS_PREPARING:
                                loadUI();
                                previewsItemId = getCurrentItemLocation().getId() != null ?
                                        getCurrentItemLocation().getId() : previewsItemId;
                                break;
                            case ItemPlayer.STATUS_IDLE:
                                loadUI();
                                previewsItemId = getCurrentItemLocation().getId() != null ?
                                        getCurrentItemLocation().getId() : previewsItemId;
                                // On IDLE the item is also cast when the plugin supports casting
                                // and the item's media type asks for casting on open.
                                if (screen != null && refreshablePlugin.supportsItemCast()) {
                                    MediaTypePlugin mediaTypePlugin = MediaTypePluginManager.getMediaTypePluginForItem(getCurrentItemTuple());
                                    if (mediaTypePlugin.autoCastOnOpen()) {
                                        screen.castItem(refreshablePlugin, getCurrentItemTuple());
                                    }
                                }
                                break;
                            case ItemPlayer.STATUS_BROKEN:
                                Log.error(TAG_LOG, "There must have been an error while preparing, show alert message");
                                loadUI();
                                // Redraws first, then showCorrectDialog chooses between a dialog,
                                // a download offer, or a message and a skip to the next item.
                                showCorrectDialog();
                                break;
                            case ItemPlayer.STATUS_MOVING:
                                // A move pastes a position built in the reported direction without
                                // a full loadUI.
                                pasteItemOnto(getPlayback().new Position(msg.getDirection()));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    protected boolean isAboutCurrentItem(DownloadTaskMessage dm) {
        // Sources are compared by reference and ids with equals, so the current item id must be
        // set when such a message arrives.
        return dm.getSyncSource() == refreshablePlugin.getSyncSource()
                && dm.getItemId().equals(getCurrentItemLocation().getId());
    }

    protected void itemRemoved(Object itemKey) {
        // The key is unused here; the screen is only told that the file is gone.
        screen.onFileDeleted();
    }

    private void showCorrectDialog() {
        player.pause();
        NetworkStatus nStatus = PlatformFactory.createNetworkStatus();
        String codec = currentItemTuple.getStringFieldOrNullIfUndefined(currentItemTuple.getColIndexOrThrow("trackCodec"));
        // Only the codec string "alac" counts as unsupported; a missing codec counts as supported.
        boolean isCodecSupported = ! "alac".equals(codec);
        if (MediaMetadataUtils.isLocalItem(currentItemTuple)) {
            // A local item fails with the OK dialog only when no item id has been recorded yet and
            // the codec is unsupported; for example, a local alac file opened first gets the
            // dialog, while after another track has played it gets the message and a skip.
            if (previewsItemId == -1L && ! isCodecSupported) {
                DialogController dc = new DialogController(displayManager, controller);
                dc.showOkDialog(screen, localization.getLanguage("open_item_music_compatible_player"));
            } else {
                if (player != null) {
                    displayManager.showMessage(screen, localization.getLanguage("open_item_music_cannot_play"));
                    player.setStatus(ItemPlayer.STATUS_BROKEN);
                    // The status is set to BROKEN before next(), so next() does not mark a sticky
                    // prepare.
                    next();
                } else {
                    Log.error(TAG_LOG, "Severe player failure, closing the screen");
                    screen.close();
                }
            }

        } else if (nStatus.isConnected()) {
            ItemLocation l = new ItemLocation((Long)currentItemTuple.getKey(), refreshablePlugin);
            boolean isSupportedByPlatform = PlatformFactory.getItemChecker().isSupported(l);
            // && binds before ||, so this reads (no item recorded yet and unsupported codec) or
            // not supported by the platform; either way playback pauses and a download is offered
            // unless one is already running.
            if (previewsItemId == -1L && ! isCodecSupported || ! isSupportedByPlatform)  {
                player.pause();
                if (! isDownloadingCurrentItem()) {
                    showDownloadDialog();
                }
            } else {
                if (player != null) {
                    displayManager.showMessage(screen, localization.getLanguage("open_item_music_cannot_play"));
                    player.setStatus(ItemPlayer.STATUS_BROKEN);
                    next();
                } else {
                    Log.error(TAG_LOG, "Severe player failure, closing the screen");
                    screen.close();
                }
            }
        } else {
            // Offline, only the cannot-play message is shown and the item reloaded; nothing is
            // skipped.
            displayManager.showMessage(screen, localization.getLanguage("open_item_music_cannot_play"));
            loadItem();
        }
    }
    private void showDownloadDialog() {
        // The download answer saves to the default directory without auto-opening; the cancel
        // answer has no action.
        displayManager.askGeneralTwoAnswersQuestion(screen,
                localization.getLanguage("open_item_music_download_player"),
                new Runnable() {
                    @Override
                    public void run() {
                        saveCurrentItem(true, false);
                    }
                },
                localization.getLanguage("dialog_download"),
                null,
                localization.getLanguage("dialog_cancel"), -1L);
    }

    public boolean isCurrentItemDownloadingToGallery(){
        boolean downloadingToGallery = false;
        ItemLocation currentItemLocation = getCurrentItemLocation();
        // Compared by reference with the NO_ITEM_LOCATION constant; any other location is checked
        // against running tasks.
        if(currentItemLocation != ItemLocation.NO_ITEM_LOCATION){
            downloadingToGallery = isDownloadingToGallery(currentItemLocation.getId());
        }
        return downloadingToGallery;
    }
    
    public boolean isDownloadingCurrentItem(){
        boolean downloading = false;
        ItemLocation currentItemLocation = getCurrentItemLocation();
        if(currentItemLocation != ItemLocation.NO_ITEM_LOCATION){
            downloading = isDownloading(currentItemLocation.getId());
        }
        return downloading;
    }

    public boolean doesCurrentItemBelongToAlbum(){
        Label label = mediaQueryResultProvider.getLabelFilter();
        // An album here means a label filter whose origin equals Labels.Origin.DEFAULT; no filter
        // means false.
        return label != null && label.getOrigin().equals(Labels.Origin.DEFAULT.toString());
    }

    public boolean doesCurrentItemBelongToSharedAlbum(){
        Label label = mediaQueryResultProvider.getLabelFilter();
        return label != null && label.haveBeenShared();
    }

    /**
     * Scans the network executor's task list and returns at the first gallery download of this id;
     * ids are compared as long values so distinct Long objects match.
     */
    private boolean isDownloadingToGallery(Long itemId){
        boolean result = false;
        if(itemId != null){
            TaskExecutor taskExecutor = controller.getNetworkTaskExecutor();
            Vector<Task> tasks = taskExecutor.getTasks();
            for (int i=0; i<tasks.size(); i++) {
                Task task = tasks.elementAt(i);
                if (task instanceof ItemDownloadToGalleryTask){
                    ItemDownloadToGalleryTask downloadToGalleryTask = (ItemDownloadToGalleryTask)task;
                    if(itemId.longValue() == downloadToGalleryTask.getItemId().longValue()){
                       return true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same scan as isDownloadingToGallery but for ItemDownloadTask; a null id is never
     * downloading.
     */
    private boolean isDownloading(Long itemId){
        boolean result = false;
        if(itemId != null){
            TaskExecutor taskExecutor = controller.getNetworkTaskExecutor();
            Vector<Task> tasks = taskExecutor.getTasks();
            for (int i=0; i<tasks.size(); i++) {
                Task task = tasks.elementAt(i);
                if (task instanceof ItemDownloadTask){
                    ItemDownloadTask downloadTask = (ItemDownloadTask)task;
                    if(itemId.longValue() == downloadTask.getItemId().longValue()){
                       return true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Answer to the Bus handler interface; receiveMessage and the UI methods it calls are
     * synchronized on this controller.
     */
    @Override
    public boolean runOnSeparateThread() {
        return true;
    }

    private void refreshFieldsFromCurrentItemTuple() {

        ItemLocation itemLocation = player.getCurrentItem();
        // Locations are reloaded from the database first; if that yields no tuple, the previous
        // currentItemTuple is kept and read.
        itemLocation.refreshLocationsFromDB();
        Tuple t = itemLocation.getTuple();
        if (t != null) {
            currentItemTuple = t;
        }
        // Column lookups throw when a column is missing, so the tuple must carry
        // modification_date, name and size.
        int currentTSIdx = currentItemTuple.getColIndexOrThrow("modification_date");
        int nameIdx = currentItemTuple.getColIndexOrThrow("name");
        int sizeIdx = currentItemTuple.getColIndexOrThrow("size");

        currentTimestamp = currentItemTuple.getLongField(currentTSIdx);
        name = currentItemTuple.getStringField(nameIdx);
        size = currentItemTuple.getLongField(sizeIdx);
    }

    public synchronized void loadUI() {
        Log.trace(TAG_LOG, "loadUI begin");

        // Fields are refreshed before the play control because isAudio, used for the icon, reads
        // name.
        if (screen != null && currentItemTuple != null) {

            refreshFieldsFromCurrentItemTuple();

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Showing representation of item named " + name);
                Log.debug(TAG_LOG, getCurrentItemLocation().toString());
            }

            if (getCurrentItemLocation().isPlayable()) {
                showPlayControl(player.getStatus());
            } else {
                hidePlayControl();
            }
            pasteItemOnto(getCurrentPosition());
            attachItemToInfoBar();

            setDetails(currentItemTuple);
        }
        // The countdown restarts on every call, even when there is no screen or tuple to draw.
        restartHideActionBarCountdown();
        Log.trace(TAG_LOG, "loadUI end");
    }

    protected void attachItemToInfoBar() {
        getInfoBarController().attachToItem(currentItemTuple);
    }

    protected void showPlayControl(int playbackStatus){
        if (screen != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Showing play control for playback status " + playbackStatus);
            }
            // The controller itself is passed as the play listener for the control.
            screen.showPlayControl(OpenItemScreenController.this,
                    getOpenItemScreenIconFromPlaybackStatus(playbackStatus));
        }
    }

    /**
     * Maps status to icon: PLAYING to PAUSE, PREPARING to PREPARE; otherwise audio gets RESUME
     * when local and past 0 ms, else PLAY, and anything else OPEN. For example, local audio paused
     * at 42000 ms shows RESUME; the same file at 0 ms shows PLAY.
     */
    public int getOpenItemScreenIconFromPlaybackStatus(int playbackStatus){
        int icon;
        switch (playbackStatus) {
        case ItemPlayer.STATUS_PLAYING :
            icon = OpenItemScreen.PAUSE;
            break;
        case ItemPlayer.STATUS_PREPARING:
            icon = OpenItemScreen.PREPARE;
            break;
        default : // Other statuses
            if (isAudio()) {
                icon = isLocalItem() && isNotAtBeginning()
                        ? OpenItemScreen.RESUME
                        : OpenItemScreen.PLAY;
            } else {
                icon = OpenItemScreen.OPEN;
            }
        }
        return icon;
    }

    /**
     * This method identifies whether the player has been already used or not
     */
    protected boolean isNotAtBeginning(){
        // Any position past 0 ms counts as started; the download success path resets it to 0.
        return getPlayback().getPosition().getMilliseconds() > 0;
    }

    /**
     * This method stands for identifying whether current media item is really local or not.
     */
    protected boolean isLocalItem(){
        // Reads the local flag from the full item at the playback's current location; the playback
        // must exist.
        return getPlayback().getCurrentItemLocation().getFullItem().isLocal();
    }

    /**
     * This method should be able to hide the play control.
     */
    protected void hidePlayControl(){
        if (screen != null) {
            screen.hidePlayControl(null);
        }
    }

    /**
     * This method should be able to hide the play control. It shows a message too.
     */
    protected void hidePlayControlWithMessage() {
        // The unplayable text is localized with the plugin's tag as its source.
        String message = localization.getLanguageWithSource("open_item_unplayable", refreshablePlugin.getTag());
        if (screen != null) {
            screen.hidePlayControl(message);
        }
    }

    /**
     * Return true if the item is an audio file
     */
    protected boolean isAudio() {
        // The extension comes from name, so name must already have been loaded by
        // refreshFieldsFromCurrentItemTuple.
        MimeTypeMap mimeTypeMap = PlatformFactory.createMimeTypeMap();
        String extension = mimeTypeMap.getFileExtensionFromUrl(name);

        return controller.getCustomization().isAudio(extension);
    }

    /**
     * Get the decoded exports information of the item, or null if there is none.
     */
    protected String[] getExportsInfoForDetails(Tuple item) {
        // Let's get the info
        String[] servicesValues = null;
        // An undefined or empty "exported" field yields null; otherwise the services are decoded
        // by ExportsInfoHandler.
        if (!item.isUndefined(item.getColIndexOrThrow("exported"))) {
            String exported = item.getStringField(item.getColIndexOrThrow("exported"));
            if (exported != null && exported.length() != 0) {
                servicesValues = ExportsInfoHandler.decodeServices(exported);
            }
        }
        return servicesValues;
    }

    /**
     * True when MediaMetadataUtils does not consider the two tuples the same.
     */
    private boolean hasTupleChanged(Tuple oldTuple, Tuple newTuple) {
        return !MediaMetadataUtils.areTheSameTuple(oldTuple, newTuple);
    }

    public void onDestroyScreen() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onDestroyScreen");
        }
        if (player != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Player status is " + player.getStatus() + ", quitting the player");
            }
            // The player quits with the screen still set, since setOpenItemScreen(null) below
            // clears it afterwards.
            player.quit(screen);
        }
        if (hideActionBarTimer != null) {
            // Cancelled so a pending hide task cannot run against a destroyed screen.
            hideActionBarTimer.cancel();
            hideActionBarTimer = null;
        }
        // Clears the screen, the info bar controller and pending ready-runnables.
        setOpenItemScreen(null);
    }

    public void onCreateScreen() {
        Log.debug(TAG_LOG, "onCreateScreen");
        if (player != null) {
            // The player is attached to the screen field, so the screen must be set before this
            // runs.
            player.attach(screen);
        }
        // Reports the action bar as visible when the screen is created.
        controller.getDisplayManager().onActionBarVisibilityChanged(true);
    }

    public void open() {
        // The download icon is updated before the item row is loaded and compared.
        updateMenu();
        loadItem();
    }

    public ItemLocation getCurrentItemLocation() {
        // The player must be set; every getCurrentItemLocation caller depends on this.
        return player.getCurrentItem();
    }

    /**
     * Attaches the player to the actual screen
     */
    public void attach() {
        player.attach(getOpenItemScreen());
        loadUI();
    }

    /**
     * Read once in setOpenItemScreen to set zooming on the new screen.
     */
    protected abstract boolean isPreviewImageZoomable();

    /**
     * Called by loadUI and by receiveMessage after an exports change with the current tuple.
     */
    protected abstract void setDetails(Tuple item);

    public void showActionBar() {
        Log.trace(TAG_LOG, "showActionBar");
        if (screen != null) {
            screen.showActionBar();
            // After one second the countdown restarts, only if a screen is still set; any
            // exception during the wait is swallowed.
            new Thread() {
                @Override public void run() {
                    try {
                        Log.trace(TAG_LOG, "waiting one second to catch force persistent change before restart the countdown");
                        Thread.sleep(1000);
                        if (screen != null) {
                            restartHideActionBarCountdown();
                        }
                    } catch (Exception ex) {}
                }

            }.start();
        } else {
           Log.info(TAG_LOG, "No open-item screen, cannot show action bar");
        }
    }

    public void hideActionBar() {
        hideActionBar(0);
    }

    public void hideActionBar(final int delay) {
        // Runs on a new thread after delay ms; the screen is checked after the sleep because it
        // may have been cleared meanwhile, and the face tooltip hides with the bar.
        new Thread() {
            @Override public void run() {
                try {
                    Thread.sleep(delay);
                    if(screen != null) {
                        screen.hideFaceDetectedTooltip();
                        screen.hideActionBar();
                    }
                } catch (Exception ex) {}
            }
        }.start();
    }

    private TimerTask getHideActionBarTask() {
        // Null when the media type says the bar cannot be hidden, so no task gets scheduled.
        return isActionBarHidable() ? new TimerTask() {
            @Override
            public void run() {
                hideActionBar();
            }
        } : null;
    }

    public boolean isActionBarHidable() {
        // Decided by the media-type plugin chosen for the current tuple.
        MediaTypePlugin mediaTypePlugin = MediaTypePluginManager.getMediaTypePluginForItem(getCurrentItemTuple());
        return mediaTypePlugin.isActionBarHideable();
    }

    public synchronized void restartHideActionBarCountdown() {
        // Cancelling the old timer leaves only the latest countdown able to fire.
        if (hideActionBarTimer != null) {
            hideActionBarTimer.cancel();
            hideActionBarTimer = null;
        }
        Log.debug(TAG_LOG, "Creating timer for displaying neater open item and hiding action bar");
        // A new Timer is created even when no task is scheduled below.
        hideActionBarTimer = new Timer();

        TimerTask hideActionBarTask = getHideActionBarTask();

        if (hideActionBarTask != null) {
            try {
                hideActionBarTimer.schedule(hideActionBarTask, HIDE_ACTIONBAR_TIMEOUT);
            } catch (IllegalStateException e) {
                Log.error(TAG_LOG, "Error scheduling task", e);
            }
        }
    }

    /**
     * Callback carrying the new visibility of the action bar.
     */
    public interface ActionBarListener {
        public void onActionBarVisibilityChanged(final boolean visible);
    }

    protected InfoBarController getInfoBarController() {
        // Created on demand with the current plugin and controller, so after the screen is cleared
        // a later call builds a fresh instance with no screen attached.
        if (infoBarController == null) {
            infoBarController = new InfoBarController(refreshablePlugin, controller);
        }
        return infoBarController;
    }

    protected void setInfoBarController(InfoBarController infoBarController) {
        this.infoBarController = infoBarController;
    }

    public Playback.Position getCurrentPosition() {
        // Assumes a playback exists; there is no null check here.
        return getPlayback().getPosition();
    }

    public synchronized void moveTo(int position) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "moveTo " + position);
        }
        // Only a positive position while preparing sets the sticky flag; for example moveTo(1)
        // during preparation sets it, while moveTo(0) does not.
        if (position > 0 && player.getStatus() == ItemPlayer.STATUS_PREPARING) {
            stickyPrepareUntilNext = true;
        }
        Log.debug(TAG_LOG, "Looking ahead for pasting");
        player.moveTo(position);
        // After moving, face detection starts for the new current item.
        startFaceDetectionTask();
    }

    protected abstract void pasteItemOnto(Playback.Position position);

    protected void startFaceDetectionTask() {
        if (controller.getCustomization().isFaceDetectionEnabled() &&
            refreshablePlugin != null &&
            screen != null
        ) {
            // The old tooltip is hidden first; detection needs a non-empty preview_path, and its
            // answer returns through onFacesDetected with this item id.
            screen.hideFaceDetectedTooltip();
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(getId(), refreshablePlugin.getMetadataTable());
            if (itemTuple != null) {
                String path = MediaMetadataUtils.getItemStringValue("preview_path", itemTuple);

                if (StringUtil.isNotNullNorEmpty(path)) {
                    PlatformFactory.launchFaceDetectionTask(path, getId(), this);
                }
            }
        }
    }

    public boolean isPlaying() {
        return player != null && player.getStatus() == ItemPlayer.STATUS_PLAYING;
    }

    public boolean isPreparing() {
        return player != null && player.getStatus() == ItemPlayer.STATUS_PREPARING;
    }

    public void replay() {
        player.replay();
    }

    /**
     * Three results: null without a player, false when the current item has no tuple, and
     * otherwise true when the file at item_path does not exist according to the controller's media
     * utils.
     */
    public Boolean isCloudOnlyItem() {
        Boolean cloudOnlyItem;
        if(player == null){
            cloudOnlyItem = null;
            Log.error(TAG_LOG, "No player to query for current item");
        } else {
            Tuple t = player.getCurrentItem().getTuple();
            if(t != null){
                String itemPath = t.getStringField(t.getColIndexOrThrow("item_path"));
                cloudOnlyItem = !controller.getMediaUtils().itemExists(itemPath);
            } else {
                cloudOnlyItem = false;
            }
        }
        return cloudOnlyItem;
    }

    public boolean isDeviceOnlyItem() {
        boolean result = false;
        Tuple t = player.getCurrentItem().getTuple();

        if(t != null) {
            int uploadStatusIdx = t.getColIndexOrThrow("upload_content_status");
            if(!t.isUndefined(uploadStatusIdx)){
                long status = t.getLongField(uploadStatusIdx);
                result = status != MediaMetadata.ITEM_COMPLETELY_UPLOADED && status != MediaMetadata.ITEM_COPYRIGHTED;
            }
        }

        return result;
    }

    protected Long getSize(Tuple item) {
        // An undefined size gives -1.
        return !item.isUndefined(item.getColIndexOrThrow("size")) ?
                item.getLongField(item.getColIndexOrThrow("size")) :
                Long.valueOf(-1L);
    }

    public void setMediaQueryResult(QueryResultProvider queryResult) {
        this.mediaQueryResultProvider = queryResult;
    }

    public QueryResultProvider getMediaQueryResultProvider() {
        return this.mediaQueryResultProvider;
    }

    /**
     * Null when the provider has no label filter; the provider itself must be set.
     */
    @Nullable
    public Label getLabelFilter(){
        return mediaQueryResultProvider.getLabelFilter();
    }

    public boolean isItemFromExternalService(){
        // True only when a current tuple exists and the MediaMetadataUtils check on it returns
        // false.
        return currentItemTuple != null && ! MediaMetadataUtils.isOneMediaHubItem(currentItemTuple);
    }

    public void sendToNativeApps() {
        // Sharing is reported to the monitor first, while getLink shares without reporting.
        reportToMonitor(MonitorReporterUtils.Event.SHARE.toString(),
                    getHashMapWithItemSourceAndCloud()
        );
        sendToAndGetLinkSharedCode(false);
    }

    public void getLink() {
        sendToAndGetLinkSharedCode(true);
    }

    /**
     * Shares only the current item and needs a connection; isGetLink is handed to
     * displayManager.nativeShare unchanged.
     */
    protected void sendToAndGetLinkSharedCode(boolean isGetLink) {
        if (isConnectionAvailableOrDisplayMessage()) {
            Vector<Long> items = new Vector<Long>();
            items.add(getId());

            displayManager.nativeShare(items, refreshablePlugin, controller, isGetLink);
        }
    }

    public Tuple getCurrentItemTuple() {
        return currentItemTuple;
    }

    public void reportToMonitor(String tag, HashMap<String, String> extras) {
        // Sends only when a controller is set and the monitor is enabled and allowed by the user;
        // extras must be non-null because trace logging calls toString on them.
        if (controller !=  null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Monitor enabled: " + tag + ", parameters: " + extras.toString());
            }
            controller.getMonitor().sendEvent(tag, extras);
        }
    }

    /**
     * Two extras describe the current tuple: its media type tag and its cloud, both from
     * MonitorReporterUtils.
     */
    private HashMap<String, String> getHashMapWithItemSourceAndCloud() {
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put(MonitorReporterUtils.Extra.ITEM.toString(), MonitorReporterUtils.getMediaTypeTag(getCurrentItemTuple()));
        extras.put(MonitorReporterUtils.Extra.CLOUD.toString(), MonitorReporterUtils.getItemCloud(getCurrentItemTuple()));
        return extras;
    }

}
