/*
 * Listens on the message bus for import, upload-task, download-task and connectivity messages and
 * turns each one into what the transfer banner shows. Each message, or a plain
 * updateOperationState call, goes through internalReceiveMessage. updateOperationState then asks
 * NetworkOperationsReporter whether downloads, uploads or both are scheduled.
 * internalUpdateOperationsState picks a handler, which builds an OperationViewInfo and pushes it
 * to the attached view and to the visibility and view-status subjects. While both directions are
 * scheduled, a Timer switches the shown direction every 3 s, and a per-item progress observer
 * drives the view's progress bar. lastOperationState, currentOperationViewInfo, the import counter
 * and the progress objects are shared by all these paths.
 */
package com.gallavio.client.controller;

import android.support.annotation.NonNull;

import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ImportItemsCompletedMessage;
import com.gallavio.client.engine.ImportItemsStartedMessage;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemTask;
import com.gallavio.client.engine.ItemTaskMessage;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.view.IUploadDownloadOperationView;
import com.gallavio.client.ui.view.ThumbnailFactoryProvider;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This controller manages the operations in progress and computes all the information that
 * should be displayed.
 */
public class OperationsController implements BusMessageHandler {

    private static final String TAG_LOG = OperationsController.class.getSimpleName();

    /**
     * States given to internalUpdateOperationsState. lastOperationState also holds DOWNLOAD or
     * UPLOAD while the alternating timer runs, BOTH just after it starts, and NONE when no
     * alternation cycle is active.
     */
    private static final int OPERATIONS_STATE_DOWNLOAD = 3;
    private static final int OPERATIONS_STATE_UPLOAD = 2;
    private static final int OPERATIONS_STATE_BOTH = 1;
    private static final int OPERATIONS_STATE_NONE = 0;

    /**
     * Delay and period in milliseconds for the alternating timer: the first switch comes 3 s after
     * both directions appear, then one every 3 s.
     */
    private static final int OPERATIONS_REFRESH_TIMER = 3000;

    /**
     * Kind of banner content emitted through getViewStatus(). Normal is a running transfer and
     * FullServer an upload that hit a server-full error. NoConnection means the network is not
     * connected. BlockedByBWS means connected, with a non-zero bandwidth saver status and no
     * Wi-Fi.
     */
    public enum ViewStatus {
        Normal,
        FullServer,
        NoConnection,
        BlockedByBWS
    }

    /**
     * Set by attach() and cleared by destroy(). Every use is null-checked, so state is still
     * computed and the subjects still emit with no view attached.
     */
    private IUploadDownloadOperationView uploadDownloadOperationView;
    private Controller controller;
    private final NetworkOperationsReporter operationsReporter;
    private final Localization localization;
    private final BandwidthSaverController bandwidthSaverController;
    private final NetworkStatus networkStatus;
    /**
     * Last info passed to updateView, reset to null by hideView. handleUploadNormal reads its
     * status to keep a FullServer banner in place.
     */
    private OperationViewInfo currentOperationViewInfo;
    private ThumbnailFactoryProvider thumbnailFactoryProvider;
    /**
     * Subscription to the current item's progress stream. destroyProgressBar disposes it before
     * destroying the observer it came from.
     */
    private Disposable networkProgressDisposable;
    /**
     * Created anew by handleOperationStateBoth for each alternation cycle, because a cancelled
     * java.util.Timer cannot schedule again. cancelOperationsTimer cancels it, and so does the
     * task itself once only one direction is left.
     */
    private Timer changeOperationDisplayed;
    /**
     * Progress source for a single item id. handleProgressBar replaces it only when the shown item
     * changes, so repeated messages for the same item keep the same subscription.
     */
    private NetworkOperationObserver networkOperationObserver;
    private int lastOperationState = OPERATIONS_STATE_NONE;
    /**
     * Task run by the current timer. The task cancels itself when it ends a cycle.
     */
    private OperationsTimerTask operationsTimerTask;
    // this is the number of concurrent import messages received but not yet completed
    private volatile int numberOfImportMessages = 0;
    /**
     * Starts at false, so subscribers see a hidden banner until updateView emits true. hideView
     * emits false, and equal values are emitted again rather than filtered.
     */
    private BehaviorSubject<Boolean> visibility = BehaviorSubject.createDefault(false);
    /**
     * replay(1).refCount() lets all subscribers share one subscription to the subject, made on the
     * io scheduler, and gives a late subscriber the latest value.
     */
    private Observable<Boolean> visibilityObservable = visibility
            .subscribeOn(Schedulers.io())
            .replay(1)
            .refCount();
    /**
     * No default value, so subscribers receive nothing until the first banner is drawn. hideView
     * never emits here, so the last status remains after a hide.
     */
    private BehaviorSubject<ViewStatus> viewStatus = BehaviorSubject.create();
    /**
     * Shared the same way as visibilityObservable: one upstream subscription on the io scheduler,
     * with the latest status replayed to late subscribers.
     */
    private Observable<ViewStatus> viewStatusObservable = viewStatus
            .subscribeOn(Schedulers.io())
            .replay(1)
            .refCount();

    /**
     * Registers for bus messages at once, so messages can arrive before attach() supplies a view.
     * Such messages still update currentOperationViewInfo and the subjects.
     */
    protected OperationsController(Controller controller,
                                   NetworkOperationsReporter operationsReporter,
                                   Localization localization,
                                   BandwidthSaverController bandwidthSaverController,
                                   NetworkStatus networkStatus,
                                   ThumbnailFactoryProvider thumbnailFactoryProvider) {
        this.controller = controller;
        this.operationsReporter = operationsReporter;
        this.localization = localization;
        this.bandwidthSaverController = bandwidthSaverController;
        this.networkStatus = networkStatus;
        this.thumbnailFactoryProvider = thumbnailFactoryProvider;

        registerMessages();
    }

    /**
     * Emits true each time a banner is drawn and false each time it is hidden.
     */
    public Observable<Boolean> getVisbility() {
        return visibilityObservable;
    }

    /**
     * Takes the reporter, localization and bandwidth saver controller from the given Controller,
     * plus a new NetworkStatus from the platform factory.
     */
    public static OperationsController createNewInstance(Controller controller,
                                                         ThumbnailFactoryProvider
                                                                 thumbnailFactoryProvider) {
        return new OperationsController(controller,
                controller.getNetworkOperationsReporter(),
                controller.getLocalization(),
                controller.getBandwidthSaverController(),
                PlatformFactory.createNetworkStatus(),
                thumbnailFactoryProvider
        );
    }

    /**
     * Recomputes the banner from the reporter with no upload message code, the same path a
     * connectivity message takes.
     */
    public void showUI() {
        updateOperationState();
    }

    /**
     * Cancels the alternation first, which resets lastOperationState to NONE so the next BOTH
     * state starts a new timer. Then it hides the view, and hideView also drops the progress
     * subscription.
     */
    public void hideUI() {
        cancelOperationsTimer();
        internalUpdateOperationsState(OPERATIONS_STATE_NONE, null);
    }

    /**
     * Only the Timer is cancelled; the task and Timer fields keep pointing at the cancelled
     * objects until handleOperationStateBoth replaces them.
     */
    private void cancelOperationsTimer() {
        if (changeOperationDisplayed != null) {
            changeOperationDisplayed.cancel();
        }
        lastOperationState = OPERATIONS_STATE_NONE;
    }

    public void attach(IUploadDownloadOperationView uploadDownloadOperationView) {
        this.uploadDownloadOperationView = uploadDownloadOperationView;
    }

    /**
     * Must list the same five message classes as unRegisterMessages, or destroy() leaves this
     * instance registered for a class.
     */
    private void registerMessages() {
        BusService.registerMessageHandler(ImportItemsStartedMessage.class, this);
        BusService.registerMessageHandler(ImportItemsCompletedMessage.class, this);
        BusService.registerMessageHandler(DownloadTaskMessage.class, this);
        BusService.registerMessageHandler(UploadTaskMessage.class, this);
        BusService.registerMessageHandler(ConnectivityChangeMessage.class, this);
    }

    private void unRegisterMessages() {
        BusService.unregisterMessageHandler(ImportItemsStartedMessage.class, this);
        BusService.unregisterMessageHandler(ImportItemsCompletedMessage.class, this);
        BusService.unregisterMessageHandler(DownloadTaskMessage.class, this);
        BusService.unregisterMessageHandler(UploadTaskMessage.class, this);
        BusService.unregisterMessageHandler(ConnectivityChangeMessage.class, this);
    }

    /**
     * Upload messages carrying MESSAGE_SCHEDULED are dropped before any state is computed. Every
     * other message is wrapped and handled at once on the thread that delivers it.
     */
    @Override
    public void receiveMessage(BusMessage busMessage) {
        if (busMessage instanceof UploadTaskMessage) {
            UploadTaskMessage uploadMessage = ((UploadTaskMessage) busMessage);
            if (uploadMessage.getMessageCode() == ItemTaskMessage.MESSAGE_SCHEDULED) {
                Log.debug(TAG_LOG, () -> "Upload scheduled: return");
                return;
            }
        }
        // we must update the UI
        internalReceiveMessage(new OperationsControllerValue(busMessage));
    }

    /**
     * A wrapper with no message means a plain refresh. Import messages only adjust the import
     * counter and then refresh. Upload messages with a SERVER_FULL error go straight to the
     * server-full banner. Otherwise the upload message code is passed on so handleUploadNormal can
     * tell completion messages apart. Download and connectivity messages refresh with a null code.
     */
    private void internalReceiveMessage(OperationsControllerValue operationsValue) {
        Log.debug(TAG_LOG, () -> "internalReceiveMessage");

        if (operationsValue.getBusMessage() == null) {
            updateOperationState(null);
        } else {
            BusMessage busMessage = operationsValue.getBusMessage();
            if (busMessage instanceof ImportItemsStartedMessage
                    || busMessage instanceof ImportItemsCompletedMessage) {
                handleImportMessages(busMessage);
                Log.debug(TAG_LOG, () -> "Called handleImportMessages");
            } else {
                logMessageCodes(busMessage);
                // Stays null for every message except uploads; handleUploadNormal treats null as
                // an ordinary refresh.
                Integer messageCode = null;
                if (busMessage instanceof UploadTaskMessage) {
                    int errorCode = ((UploadTaskMessage) busMessage).getErrorCode();
                    messageCode = ((UploadTaskMessage) busMessage).getMessageCode();
                    // The server-full error wins over the message code and skips the
                    // scheduled-state check, so this banner is drawn even while downloads are
                    // scheduled.
                    if (errorCode == ItemTask.ERROR_CODE_SERVER_FULL) {
                        Log.debug(TAG_LOG, () -> "error code is SERVER_FULL");
                        updateOperationStateForServerFull();
                        return;
                    }
                }
                updateOperationState(messageCode);
            }
        }
    }

    /**
     * Counts imports in flight: a started message adds one and a completed one subtracts one. Two
     * overlapping imports take the counter to 2, then 1, then 0. While it is non-zero, the upload
     * count text is blanked.
     */
    private void handleImportMessages(BusMessage busMessage) {
        if (busMessage instanceof ImportItemsStartedMessage) {
            numberOfImportMessages++;
        } else if (busMessage instanceof ImportItemsCompletedMessage) {
            numberOfImportMessages--;
        }
        // refresh the display
        updateOperationState();
    }

    /**
     * True only when the counter is exactly zero, so any value other than 0, negative ones
     * included, hides the upload count.
     */
    private boolean isItemsMissingVisible() {
        return numberOfImportMessages == 0;
    }

    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * Unregisters first so no new message can restart work during teardown. It then stops the
     * timer and hides the view, which also destroys the progress bar, and only then drops the view
     * and factory references. An exception is logged and the remaining steps are skipped.
     */
    public void destroy() {
        Log.debug(TAG_LOG, "destroying me");
        try {
            unRegisterMessages();
            cancelOperationsTimer();
            internalUpdateOperationsState(OPERATIONS_STATE_NONE, null);
            destroyProgressBar();
            uploadDownloadOperationView = null;
            thumbnailFactoryProvider = null;
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error destroying the upload/download progress controller", e);
        }
    }

    /**
     * Builds the source list once and hands it to isUploadSchedule so it is not built a second
     * time there.
     */
    private boolean isBothOperationsSchedule() {
        List<SourcePlugin> sourceLists = operationsReporter.createSourceLists();
        return isDownloadSchedule() && isUploadSchedule(sourceLists);
    }


    private boolean isDownloadSchedule() {
        return operationsReporter.isDownloadSchedule();
    }


    /**
     * A null list means build the source list here; callers that already hold one pass it in to
     * avoid a second build.
     */
    private boolean isUploadSchedule(List<SourcePlugin> sourcePluginList) {
        if (sourcePluginList == null) {
            sourcePluginList = operationsReporter.createSourceLists();
        }
        return operationsReporter.isUploadSchedule(sourcePluginList);
    }

    private ItemDownloadTask getCurrentItemInDownload() {
        return operationsReporter.getCurrentItemInDownload();
    }

    private ItemUploadTask getCurrentItemInUpload() {
        return operationsReporter.getCurrentItemInUpload();
    }

    /**
     * Null when nothing waits to download; otherwise a localized count whose wording depends on
     * whether the network is disconnected. Unlike the upload text, it ignores imports in progress.
     */
    private String getDownloadItemsMissingText() {
        if (operationsReporter.getDownloadItemsSize() == 0) {
            return null;
        } else if (networkStatus.isDisconnected()) {
            return localization.getLanguageWithNumber("operations_items_missing_no_connection",
                    operationsReporter.getDownloadItemsSize());
        } else {
            return localization.getLanguageWithNumber("operations_items_missing",
                    operationsReporter.getDownloadItemsSize());
        }
    }

    /**
     * Null when the upload list is empty, and an empty string while imports are running. Otherwise
     * it is a localized count, in no-connection wording when disconnected. Example: 5 pending
     * uploads, no import, online gives the operations_items_missing text with 5. The parameter
     * hides the field of the same name; the only caller passes that field.
     */
    private String getUploadItemsMissingText(NetworkStatus networkStatus,
                                             List<SourcePlugin> sourcePluginList) {
        if (sourcePluginList == null) {
            sourcePluginList = operationsReporter.createSourceLists();
        }
        List<Tuple> uploadItems = operationsReporter.getUploadItems(sourcePluginList);
        int uploadItemsSize = uploadItems.size();
        if (uploadItemsSize == 0) {
            return null;
        } else if (!isItemsMissingVisible()) {
            return "";
        } else if (networkStatus.isDisconnected()) {
            return localization.getLanguageWithNumber("operations_items_missing_no_connection",
                    uploadItemsSize);
        } else {
            return localization.getLanguageWithNumber("operations_items_missing", uploadItemsSize);
        }
    }

    /**
     * Ignores connectivity and imports. It counts the same upload list as the normal text but uses
     * the server-storage wording, and returns null when that list is empty.
     */
    private String getUploadItemsMissingWhenServerIsFull() {
        List<SourcePlugin> sourcePluginList = operationsReporter.createSourceLists();
        List<Tuple> uploadItems = operationsReporter.getUploadItems(sourcePluginList);
        int uploadItemsSize = uploadItems.size();
        if (uploadItemsSize == 0) {
            return null;
        } else {
            return localization.getLanguageWithNumber("operations_items_missing_no_server_storage",
                    uploadItemsSize);
        }
    }

    /**
     * Refresh entry point with no bus message. showUI and handleImportMessages use it, and it is
     * public for outside callers.
     */
    public void updateOperationState() {
        internalReceiveMessage(new OperationsControllerValue());
    }

    /**
     * Both directions are tested first, because each single-direction test is also true when both
     * are scheduled. The order is then download before upload. A reporter or handler exception is
     * logged and leaves the banner as it was.
     */
    private void updateOperationState(Integer uploadTaskMessage) {
        try {
            int operationsState = OPERATIONS_STATE_NONE;
            if (isBothOperationsSchedule()) {
                operationsState = OPERATIONS_STATE_BOTH;
            } else if (isDownloadSchedule()) {
                operationsState = OPERATIONS_STATE_DOWNLOAD;
            } else if (isUploadSchedule(null)) {
                operationsState = OPERATIONS_STATE_UPLOAD;
            }
            internalUpdateOperationsState(operationsState, uploadTaskMessage);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error updating the upload/download progress operation", e);
        }
    }

    /**
     * BOTH starts the alternating timer only when none is running, that is when lastOperationState
     * is NONE, and then hides the banner and progress bar. The first tick, 3 s later, draws the
     * download side. Each later BOTH refresh also hides the banner until the next tick draws a
     * direction. Only the upload handler gets the message code.
     */
    private void internalUpdateOperationsState(int operationsState, Integer uploadTaskMessage) {
        switch (operationsState) {
            case OPERATIONS_STATE_NONE:
                hideView();
                break;

            case OPERATIONS_STATE_BOTH:
                if (lastOperationState == OPERATIONS_STATE_NONE) {
                    handleOperationStateBoth();
                }
                destroyProgressBar();
                hideView();
                break;

            case OPERATIONS_STATE_UPLOAD:
                handleUploadInProgress(uploadTaskMessage);
                break;

            case OPERATIONS_STATE_DOWNLOAD:
                handleDownloadInProgress();
                break;

            default:
                hideView();
                break;
        }
    }

    /**
     * Draws the server-full banner for the first item the reporter lists with that error. With no
     * such items, nothing on screen changes.
     */
    private void updateOperationStateForServerFull() {
        try {
            List<SourcePlugin> sourcePluginList = operationsReporter.createSourceLists();
            List<Tuple> fullServerItems =
                    operationsReporter.getItemsWithServerFullError(sourcePluginList);
            if (fullServerItems.size() != 0) {
                handleFullServerCaseForItem(fullServerItems.get(0));
            }
        } catch (Exception e) {
            Log.error(TAG_LOG,
                    () -> "Error updating the upload progress indicator for server full scenario"
                        , e);
        }
    }

    /**
     * The labels differ from a transfer banner: direction holds the need-storage text and the
     * file-name slot holds the tap-to-upgrade text. The id is read with the getter that yields
     * null for an undefined field.
     */
    private void handleFullServerCaseForItem(Tuple item) {
        String direction = localization.getLanguage(
                "operations_direction_need_storage_to_upload");
        String currentItemFileName = localization.getLanguage(
                "operations_tap_to_upgrade");
        String itemsMissing = getUploadItemsMissingWhenServerIsFull();
        Long itemId = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("id"));
        ThumbnailView thumbnailView = getThumbnailView(item, itemId);

        OperationViewInfo operationViewInfo = new OperationViewInfo(itemsMissing, direction,
                currentItemFileName,
                thumbnailView, ViewStatus.FullServer);
        updateView(operationViewInfo);
    }

    /**
     * Rechecks the schedule because the timer can call this after the state has changed. When the
     * network does not allow the transfer, the not-allowed banner is drawn. When it is allowed but
     * the reporter has no current download task, only a log line is written and the banner stays
     * as it was.
     */
    private void handleDownloadInProgress() {
        if (!isDownloadSchedule()) {
            hideView();
        } else if (!isOperationAllowed(networkStatus)) {
            handleDownloadNotAllowed();
        } else {
            ItemDownloadTask downloadTask = getCurrentItemInDownload();
            if (downloadTask != null) {
                Log.debug(TAG_LOG, () -> "Going to handle upload normal case");
                handleDownloadNormal(downloadTask);
            } else {
                Log.debug(TAG_LOG, () -> "Probably the device is full");
            }
        }
    }

    /**
     * Reached only when isOperationAllowed is false. Being disconnected is checked before the
     * bandwidth saver, so an offline device with the saver on gets the no-connection banner, not
     * the BlockedByBWS one.
     */
    private void handleDownloadNotAllowed() {
        if (!networkStatus.isConnected()) {
            Log.debug(TAG_LOG, () -> "Going to handleDownloadNoConnection");
            handleDownloadNoConnection();
        } else if (bandwidthSaverController.getBandwidthSaverStatus() != 0) {
            Log.debug(TAG_LOG, () -> "Going to handleDownloadNoWiFi");
            handleDownloadNoWiFi();
        } else {
            // Will never fall in this case
            Log.debug(TAG_LOG, () -> "Connected but BWS is off! It should never fall this");
        }
    }

    /**
     * Builds the Normal banner from the running task. The thumbnail comes from the item tuple in
     * the task's metadata table, and the progress bar is bound to the task's item id and sync
     * source.
     */
    private void handleDownloadNormal(ItemDownloadTask downloadTask) {
        String itemsMissing = getDownloadItemsMissingText();
        String direction =
                localization.getLanguage("operations_direction_download");
        String currentItemFileName = downloadTask.getFileName();

        Long currentItemId = downloadTask.getItemId();
        Tuple item = MediaMetadataUtils.retrieveItemTuple(currentItemId,
                downloadTask.getMetadataTable());
        SyncSource syncSource = downloadTask.getSyncSource();
        ThumbnailView thumbnailView = getThumbnailView(item, currentItemId);
        handleProgressBar(currentItemId, syncSource);

        OperationViewInfo operationViewInfo = new OperationViewInfo(itemsMissing, direction,
                currentItemFileName,
                thumbnailView, ViewStatus.Normal);
        updateView(operationViewInfo);
    }

    /**
     * Same structure as the download path. With no running upload task, it looks for items the
     * reporter marks as server-full, draws that banner and drops the progress bar, since no
     * current upload is being tracked.
     */
    private void handleUploadInProgress(Integer uploadTaskMessage) {
        if (!isUploadSchedule(null)) {
            hideView();
        } else if (!isOperationAllowed(networkStatus)) {
            handleUploadNotAllowed();
        } else {
            ItemUploadTask uploadTask = getCurrentItemInUpload();
            if (uploadTask != null) {
                Log.debug(TAG_LOG, () -> "Going to handle upload normal case");
                handleUploadNormal(uploadTaskMessage, uploadTask);
            } else {
                List<SourcePlugin> sourcePluginList = operationsReporter.createSourceLists();
                List<Tuple> fullServerItems =
                        operationsReporter.getItemsWithServerFullError(sourcePluginList);
                if (fullServerItems.size() != 0) {
                    Log.debug(TAG_LOG, () -> "Going to handle upload full server");
                    handleFullServerCaseForItem(fullServerItems.get(0));
                    destroyProgressBar();
                } else {
                    Log.debug(TAG_LOG, () -> "There is no full server items");
                }
            }
        }
    }

    /**
     * Mirrors handleDownloadNotAllowed: disconnected is tested before the bandwidth saver status,
     * giving the NoConnection banner before the BlockedByBWS one.
     */
    private void handleUploadNotAllowed() {
        if (!networkStatus.isConnected()) {
            Log.debug(TAG_LOG, () -> "Going to handleUploadNoConnection");
            handleUploadNoConnection();
        } else if (bandwidthSaverController.getBandwidthSaverStatus() != 0) {
            Log.debug(TAG_LOG, () -> "Going to handleUploadNoWiFi");
            handleUploadNoWiFi();
        } else {
            // Will never fall in this case
            Log.debug(TAG_LOG, () -> "Connected but BWS is off! It should never fall this");
        }
    }

    // message code 3: upload completed
    private void handleUploadNormal(Integer uploadTaskMessage, ItemUploadTask uploadTask) {
        // The cases are checked in order. When a FullServer banner is up, any upload code other
        // than MESSAGE_COMPLETED leaves it in place. A MESSAGE_COMPLETED code never redraws.
        // Anything else builds the Normal upload banner. Example: FullServer shown and a null code
        // from a refresh or a timer tick reaches the last branch, so the Normal banner replaces
        // it.
        if (currentOperationViewInfo != null &&
                currentOperationViewInfo.getViewStatus() == ViewStatus.FullServer &&
                uploadTaskMessage != null &&
                uploadTaskMessage != ItemTaskMessage.MESSAGE_COMPLETED) {
            Log.debug(TAG_LOG,
                    () -> "Current view state is FullServer and the incoming message is not " +
                            "MESSAGE_COMPLETED: do not update the view");
        } else if (uploadTaskMessage != null &&
                uploadTaskMessage == ItemTaskMessage.MESSAGE_COMPLETED) {
            Log.debug(TAG_LOG,
                    () -> "Completed message arrived: no need to update the view. Return.");
        } else {
            String direction =
                    localization.getLanguage("operations_direction_upload");
            // Null makes the method rebuild the source list to get the current count.
            String itemsMissing = getUploadItemsMissingText(networkStatus, null);
            Log.debug(TAG_LOG, () -> "new itemsMissing: " + itemsMissing);
            String currentItemFileName = uploadTask.getFileName();

            Long currentItemId = uploadTask.getItemId();
            Tuple item = MediaMetadataUtils.retrieveItemTuple(currentItemId,
                    uploadTask.getMetadataTable());
            SyncSource syncSource = uploadTask.getSyncSource();
            ThumbnailView thumbnailView = getThumbnailView(item, currentItemId);
            handleProgressBar(currentItemId, syncSource);

            OperationViewInfo operationViewInfo = new OperationViewInfo(itemsMissing, direction,
                    currentItemFileName,
                    thumbnailView, ViewStatus.Normal);
            updateView(operationViewInfo);
        }
    }

    /**
     * BlockedByBWS banner. The argument order puts the no-Wi-Fi text in the direction slot and the
     * tap-to-settings text in the file-name slot, the reverse of the local variable names. The
     * thumbnail is the first item id of the first source in the reporter's downloading map, in
     * that map's iteration order, looked up in that source's metadata table.
     */
    private void handleDownloadNoWiFi() {
        String itemsMissing =
                localization.getLanguageWithNumber("operations_items_missing_no_connection",
                        operationsReporter.getDownloadItemsSize());
        String currentItemFileName = localization
                .getLanguage("operations_direction_download_no_wifi");
        String direction = localization.getLanguage("operations_tap_to_bws_settings");
        ThumbnailView thumbnailView = null;
        Map<Integer, ArrayList<Long>> downloadingList = operationsReporter.getDownloadingList();
        if (downloadingList.size() != 0) {
            Integer sourceId = downloadingList.keySet().iterator().next();
            Long itemId = downloadingList.get(sourceId).iterator().next();
            Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId,
                    controller.getRefreshablePluginManager()
                            .getRefreshablePlugin(sourceId).getMetadataTable());
            thumbnailView = getThumbnailView(item, itemId);
        }

        OperationViewInfo operationViewInfo = new OperationViewInfo(itemsMissing, currentItemFileName,
                direction,
                thumbnailView, ViewStatus.BlockedByBWS);
        updateView(operationViewInfo);
    }

    /**
     * Same slot order as the download version. One upload list supplies both the count and, from
     * its first entry, the thumbnail. The id is read with getLongField, not the getter that
     * tolerates an undefined field.
     */
    private void handleUploadNoWiFi() {
        List<SourcePlugin> sourcePluginList = operationsReporter.createSourceLists();
        List<Tuple> itemsToBeUploaded = operationsReporter.getUploadItems(sourcePluginList);
        String itemsMissing =
                localization.getLanguageWithNumber("operations_items_missing_no_connection",
                        itemsToBeUploaded.size());
        String currentItemFileName = localization
                .getLanguage("operations_direction_upload_no_wifi");
        String direction = localization.getLanguage("operations_tap_to_bws_settings");
        ThumbnailView thumbnailView = null;
        if (itemsToBeUploaded.size() != 0) {
            Tuple item = itemsToBeUploaded.get(0);
            Long itemId = item.getLongField(item.getColIndexOrThrow("id"));
            thumbnailView = getThumbnailView(item, itemId);
        }

        OperationViewInfo operationViewInfo = new OperationViewInfo(itemsMissing, currentItemFileName,
                direction,
                thumbnailView, ViewStatus.BlockedByBWS);
        updateView(operationViewInfo);
    }

    /**
     * NoConnection banner for uploads. The no-connection text goes in the direction slot and the
     * check-connection hint in the file-name slot, in the same argument order as the no-Wi-Fi
     * handlers.
     */
    private void handleUploadNoConnection() {
        List<SourcePlugin> sourcePluginList = operationsReporter.createSourceLists();
        List<Tuple> itemsToBeUploaded = operationsReporter.getUploadItems(sourcePluginList);
        String itemsMissing =
                localization.getLanguageWithNumber("operations_items_missing_no_connection",
                        itemsToBeUploaded.size());
        String currentItemFileName =
                localization.getLanguage("operations_direction_upload_no_connection");
        String direction = localization.getLanguage(
                "operations_check_connection");
        ThumbnailView thumbnailView = null;
        if (itemsToBeUploaded.size() != 0) {
            Tuple item = itemsToBeUploaded.get(0);
            Long itemId = item.getLongField(item.getColIndexOrThrow("id"));
            thumbnailView = getThumbnailView(item, itemId);
        }

        OperationViewInfo operationViewInfo = new OperationViewInfo(itemsMissing, currentItemFileName,
                direction,
                thumbnailView, ViewStatus.NoConnection);
        updateView(operationViewInfo);
    }

    /**
     * NoConnection banner for downloads. It picks the count, slots and thumbnail source the same
     * way as handleDownloadNoWiFi, with connection texts instead of Wi-Fi ones.
     */
    private void handleDownloadNoConnection() {
        String itemsMissing =
                localization.getLanguageWithNumber("operations_items_missing_no_connection",
                        operationsReporter.getDownloadItemsSize());
        String currentItemFileName =
                localization.getLanguage("operations_direction_download_no_connection");
        String direction = localization.getLanguage(
                "operations_check_connection");
        ThumbnailView thumbnailView = null;
        Map<Integer, ArrayList<Long>> downloadingList = operationsReporter.getDownloadingList();
        if (downloadingList.size() != 0) {
            Integer sourceId = downloadingList.keySet().iterator().next();
            Long itemId = downloadingList.get(sourceId).iterator().next();
            Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId,
                    controller.getRefreshablePluginManager()
                            .getRefreshablePlugin(sourceId).getMetadataTable());
            thumbnailView = getThumbnailView(item, itemId);
        }

        OperationViewInfo operationViewInfo = new OperationViewInfo(itemsMissing, currentItemFileName,
                direction,
                thumbnailView, ViewStatus.NoConnection);
        updateView(operationViewInfo);
    }

    /**
     * Stores the info before notifying anyone, so the next upload message sees the status just
     * drawn. The subjects are fed even with no view attached, visibility first and then the
     * status.
     */
    private void updateView(OperationViewInfo operationViewInfo) {
        currentOperationViewInfo = operationViewInfo;
        if (uploadDownloadOperationView != null) {
            uploadDownloadOperationView.updateView(operationViewInfo);
        }
        notifyVisibility(true);
        viewStatus.onNext(operationViewInfo.getViewStatus());
    }

    private void notifyVisibility(boolean visible) {
        visibility.onNext(visible);
    }

    /**
     * Clears currentOperationViewInfo, so no FullServer check survives a hide. It then destroys
     * the progress bar and emits visibility false; the view-status subject keeps its last value.
     */
    private void hideView() {
        currentOperationViewInfo = null;
        destroyProgressBar();
        if (uploadDownloadOperationView != null) {
            uploadDownloadOperationView.hideView();
        }
        notifyVisibility(false);
    }

    /**
     * Setting lastOperationState to BOTH marks the cycle as started, so further BOTH refreshes do
     * not start another timer. The new Timer runs the task on its own thread, first after 3000 ms
     * and then every 3000 ms.
     */
    private void handleOperationStateBoth() {
        lastOperationState = OPERATIONS_STATE_BOTH;
        operationsTimerTask = new OperationsTimerTask(this);
        changeOperationDisplayed = new Timer();
        changeOperationDisplayed.schedule(operationsTimerTask,
                OPERATIONS_REFRESH_TIMER, OPERATIONS_REFRESH_TIMER);
    }

    /**
     * Chooses the refreshable plugin from the item's media_type column: video and picture use the
     * gallery plugin, file the files plugin, audio the music plugin. A local thumbnail path is set
     * at once. If only a remote one is available, a new thread fetches it. Any exception, such as
     * an unmatched media type that leaves the plugin null, is logged and the method returns null,
     * so callers must accept null.
     */
    @NonNull
    private ThumbnailView getThumbnailView(Tuple item, Long itemId) {
        ThumbnailView thumbnailView;
        RefreshablePlugin plugin = null;
        try {
            RefreshablePluginManager pluginManager =
                    Controller.getInstance().getRefreshablePluginManager();
            String mediaTypeId =
                    item.getStringField(item.getColIndexOrThrow("media_type"));
            if (mediaTypeId.equals("video") || mediaTypeId.equals("picture")) {
                plugin = pluginManager.getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
            } else if (mediaTypeId.equals("file")) {
                plugin = pluginManager.getRefreshablePlugin(RefreshablePluginManager.FILES_ID);
            } else if (mediaTypeId.equals("audio")) {
                plugin = pluginManager.getRefreshablePlugin(RefreshablePluginManager.MUSIC_ID);
            }
            thumbnailView = retrieveThumbnail(item);
            thumbnailView.setMarksEnabled(false);
            thumbnailView.setItemMetadata(item, plugin);

            // The provider is built before the local lookup, so a missing plugin fails here even
            // when a local thumbnail exists.
            final RefreshablePlugin finalPlugin = plugin;
            final ThumbnailsProvider thumbnailsProvider = new ThumbnailsProvider(
                    finalPlugin.getSapiRemoteItemsRetriever(),
                    finalPlugin.getThumbnailsNameProvider(),
                    Controller.getInstance());
            final ThumbnailView finalThumbnailView = thumbnailView;

            ThumbnailsProvider.ThumbnailInfo tnInfo =
                    ThumbnailsProvider.getLocalThumbnails(item);
            if (tnInfo != null) {
                if (tnInfo.thumbnailPath != null) {
                    thumbnailView.setThumbnailPath(tnInfo.thumbnailPath, null);
                } else if (tnInfo.remoteThumbnailAvailable) {
                    final ThumbnailView.BindToken bindToken = new ThumbnailView.BindToken(itemId);
                    // One plain thread per call. The path is set and updateThumbnailView is called
                    // on that thread, and only when the view's item id still equals the one the
                    // fetch started for.
                    Thread getRemoteThumbnail = new Thread(() -> {
                        String thumbnailPath =
                                thumbnailsProvider.getRemoteThumbnail(item,
                                        finalPlugin.getMetadataTable());
                        // check that the view still shows the same item
                        // if so, set the references and trigger the ui update for this view
                        if (finalThumbnailView.getItemId().equals(itemId)) {
                            finalThumbnailView.setThumbnailPath(thumbnailPath, bindToken);
                            if (uploadDownloadOperationView != null) {
                                uploadDownloadOperationView.updateThumbnailView(finalThumbnailView);
                            }
                        }
                    });
                    getRemoteThumbnail.start();
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Cannot create the thumbnail view", ex);
            thumbnailView = null;
        }
        return thumbnailView;
    }

    /**
     * Creates a new view on each call. After destroy() the provider field is null, so this throws,
     * and getThumbnailView logs that and returns null.
     */
    private ThumbnailView retrieveThumbnail(Tuple item) {
        return thumbnailFactoryProvider
                .getThumbnailFactory(item)
                .createOperationsThumbnailView();
    }

    /**
     * Keeps one observer per item. The same id does nothing, so progress already streaming goes
     * on. A new id tears down the old observer and subscription before building new ones. A null
     * id only tears down. Example: a refresh for item 42 while tracking 42 keeps the bar; a switch
     * to 43 rebuilds it.
     */
    private void handleProgressBar(Long itemId, SyncSource source) {
        if (itemId != null) {
            if (networkOperationObserver != null) {
                if (!itemId.equals(networkOperationObserver.getItemId())) {
                    destroyProgressBar();
                    setupProgressBarForItem(itemId, source);
                }
            } else {
                setupProgressBarForItem(itemId, source);
            }
        } else {
            destroyProgressBar();
        }
    }

    /**
     * The field is assigned before subscribeNetworkOperation runs, because that method reads the
     * observable through it.
     */
    private void setupProgressBarForItem(Long itemId, final SyncSource source) {
        networkOperationObserver = new NetworkOperationObserver(itemId, source);
        networkOperationObserver.init();
        subscribeNetworkOperation();
    }

    /**
     * Disposes the subscription before destroying the observer, then clears the field so
     * handleProgressBar builds a new one. Both references are checked first, so repeated calls do
     * nothing more. Errors are logged and not rethrown.
     */
    private void destroyProgressBar() {
        try {
            if (networkProgressDisposable != null && !networkProgressDisposable.isDisposed()) {
                networkProgressDisposable.dispose();
            }
            if (networkOperationObserver != null) {
                networkOperationObserver.destroy();
                networkOperationObserver = null;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error destroying the progress bar objects", e);
        }
    }

    /**
     * Values are moved to the Android main thread before they touch the view. START maps to 0, END
     * to 100, and UPDATE forwards the progress percentage. An error is only logged; it ends the
     * subscription and leaves the bar where it was.
     */
    private void subscribeNetworkOperation() {
        networkProgressDisposable = networkOperationObserver.getNetworkOperationObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> {
                    switch (value.getType()) {
                        case START:
                            updateOperationProgressBar(0);
                            break;
                        case UPDATE:
                            updateOperationProgressBar(value.getProgress().getPercentage());
                            break;
                        case END:
                            updateOperationProgressBar(100);
                            break;
                        default:
                            break;
                    }
                }, throwable -> Log.error(TAG_LOG, () -> "networkProgress error", throwable));
    }

    /**
     * Dropped when no view is attached.
     */
    private void updateOperationProgressBar(int value) {
        if (uploadDownloadOperationView != null) {
            uploadDownloadOperationView.setOperationProgressBar(value);
        }
    }

    // bandwidth saver status 0: off, any connection is allowed
    private boolean isOperationAllowed(NetworkStatus networkStatus) {
        // Example: status 0 with mobile data connected is allowed. Status 1 on mobile data is not
        // allowed, because any non-zero status needs Wi-Fi.
        return bandwidthSaverController.getBandwidthSaverStatus() == 0
                ? networkStatus.isConnected()
                : networkStatus.isWiFiConnected();
    }

    /**
     * Only writes debug lines; it changes no state.
     */
    private void logMessageCodes(BusMessage msg) {
        if (msg instanceof DownloadTaskMessage) {
            final DownloadTaskMessage downloadTaskMsg = ((DownloadTaskMessage) msg);
            Log.debug(TAG_LOG, () -> "DownloadTaskMessage info: " +
                    "getErrorCode: " + downloadTaskMsg.getErrorCode() +
                    ", getMessageCode: " + downloadTaskMsg.getMessageCode());
        } else if (msg instanceof UploadTaskMessage) {
            final UploadTaskMessage uploadTaskMessage = ((UploadTaskMessage) msg);
            Log.debug(TAG_LOG, () -> "UploadTaskMessage info: " +
                    "getErrorCode: " + uploadTaskMessage.getErrorCode() +
                    ", getUploadStatus: " + uploadTaskMessage.getUploadStatus() +
                    ", getMessageCode: " + uploadTaskMessage.getMessageCode());
        }
    }

    /**
     * Emits only from updateView, so there is no value before the first banner, and a hide leaves
     * the last value in place.
     */
    public Observable<ViewStatus> getViewStatus() {
        return viewStatusObservable;
    }

    /**
     * Wrapper for the bus messages we are listening to.
     */
    private class OperationsControllerValue {
        /**
         * Null marks a plain refresh rather than a bus message; internalReceiveMessage branches on
         * that.
         */
        private BusMessage busMessage;

        OperationsControllerValue(BusMessage message) {
            super();
            busMessage = message;
        }

        OperationsControllerValue() {
            busMessage = null;
        }

        BusMessage getBusMessage() {
            return busMessage;
        }
    }

    /**
     * Task that is responsible to update the main screen operation message.
     */
    class OperationsTimerTask extends TimerTask {

        /**
         * Holds the instance that created the task. run() calls the schedule checks through this
         * field but reads and writes lastOperationState and the timer fields of the enclosing
         * instance directly.
         */
        private OperationsController operationsController;

        public OperationsTimerTask(OperationsController operationsController) {
            this.operationsController = operationsController;
        }

        /**
         * Ticks on the Timer's own thread and posts its work to the Android main thread. While both
         * operations are scheduled it flips between DOWNLOAD and UPLOAD, and from BOTH the first
         * tick picks DOWNLOAD. Once one or none remains, the timer and task are cancelled and the
         * remaining state is drawn one last time below.
         */
        public void run() {
            controller.getDisplayManager().postOnMainLooper(() -> {
                try {
                    if (operationsController.isBothOperationsSchedule()) {
                        if (lastOperationState == OPERATIONS_STATE_DOWNLOAD) {
                            lastOperationState = OPERATIONS_STATE_UPLOAD;
                        } else {
                            lastOperationState = OPERATIONS_STATE_DOWNLOAD;
                        }
                    } else {
                        if (operationsController.isUploadSchedule(null)) {
                            lastOperationState = OPERATIONS_STATE_UPLOAD;
                        } else if (operationsController.isDownloadSchedule()) {
                            lastOperationState = OPERATIONS_STATE_DOWNLOAD;
                        } else {
                            lastOperationState = OPERATIONS_STATE_NONE;
                        }

                        if (changeOperationDisplayed != null) {
                            changeOperationDisplayed.cancel();
                        }

                        if (operationsTimerTask != null) {
                            operationsTimerTask.cancel();
                        }
                        // The state is copied and lastOperationState reset to NONE before drawing,
                        // so a later BOTH refresh can start a new timer. The copy keeps the reset
                        // from changing what is drawn. Example: only uploads remain, so
                        // remainingState is UPLOAD, lastOperationState becomes NONE and the upload
                        // banner is drawn.
                        int remainingState = lastOperationState;
                        lastOperationState = OPERATIONS_STATE_NONE;
                        internalUpdateOperationsState(remainingState, null);
                        return;
                    }
                    // Draws the direction just chosen. The handlers recheck their own schedule and
                    // hide the banner if that direction has gone by now.
                    internalUpdateOperationsState(lastOperationState, null);
                } catch (Exception e) {
                    Log.error(TAG_LOG,
                            () -> "Error updating the upload/download operation from " +
                                    "OperationsTimerTask", e);
                }
            });
        }
    }

    /**
     * Used to encapsulate all the info that has to be displayed in the current view
     * Used by IUploadDownloadOperationView.
     */
    public class OperationViewInfo {

        /**
         * Null when nothing is pending, an empty string while imports run, otherwise a localized
         * count.
         */
        private String itemsMissing;
        /**
         * In the not-allowed and server-full banners this slot holds the status text and
         * currentItemFileName holds the tap or check hint; in Normal banners it holds the
         * direction text and the other slot the file name.
         */
        private String direction;
        private String currentItemFileName;
        /**
         * Null when the thumbnail could not be built or no pending item was found to show.
         */
        private ThumbnailView thumbnailView;
        private ViewStatus viewStatus;

        public OperationViewInfo(String itemsMissing, String direction, String currentItemFileName,
                                 ThumbnailView thumbnailView, ViewStatus viewStatus) {
            this.itemsMissing = itemsMissing;
            this.direction = direction;
            this.currentItemFileName = currentItemFileName;
            this.thumbnailView = thumbnailView;
            this.viewStatus = viewStatus;
        }

        public String getItemsMissing() {
            return itemsMissing;
        }

        public String getDirection() {
            return direction;
        }

        public String getCurrentItemFileName() {
            return currentItemFileName;
        }

        public ThumbnailView getThumbnailView() {
            return thumbnailView;
        }

        public ViewStatus getViewStatus() {
            return viewStatus;
        }

        @Override
        public String toString() {
            // Non-empty fields are written as a label, value and comma, and null or empty ones as
            // a fixed phrase with no comma after it. The thumbnail is mentioned only when it is
            // null, and viewStatus always ends the string.
            StringBuilder stringBuilder = new StringBuilder();
            if (StringUtil.isNullOrEmpty(itemsMissing)) {
                stringBuilder.append("itemsMissing is null or empty");
            } else {
                stringBuilder.append("itemsMissing: ").append(itemsMissing).append(", ");
            }
            if (StringUtil.isNullOrEmpty(direction)) {
                stringBuilder.append("direction is null or empty");
            } else {
                stringBuilder.append("direction: ").append(direction).append(", ");
            }
            if (StringUtil.isNullOrEmpty(currentItemFileName)) {
                stringBuilder.append("currentItemFileName is null or empty");
            } else {
                stringBuilder.append("currentItemFileName: ").append(currentItemFileName).append(", ");
            }
            if (thumbnailView == null) {
                stringBuilder.append("thumbnailView is null").append(", ");
            }
            stringBuilder.append("viewStatus: ").append(viewStatus);

            return stringBuilder.toString();
        }
    }
}
