/*
 * Turns a stream of screen events into a stream of screen states for snapshot backup and restore.
 * Action events are paired with the latest permission event. Allowed actions map to auto-backup,
 * pick-file, backup or restore states, and denied ones map to a permissions state. Backup and
 * restore run through transformers built in the constructor around controllers that subclasses
 * create, and each run emits a loading state, then a result or an error state.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.localization.Localization;
import com.gallavio.util.Pair;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

public abstract class SnapshotBackupScreenController<T> {
    private static final String TAG_LOG = SnapshotBackupScreenController.class.getSimpleName();

    protected Context context;
    protected Observable<UIEvent> uiEvents;
    private ObservableTransformer<UIEventBackup, UIState> backupTransformation;
    private ObservableTransformer<UIEventRestoreFile, UIState> restoreTransformation;

    private SnapshotBackupController snapshotBackupController;
    private SnapshotRestoreController snapshotRestoreController;

    protected Localization localization;

    protected SnapshotBackupScreenController(Context context, Observable<UIEvent> uiEvents) {
        this.context = context;
        // share() lets the many ofType and combineLatest subscriptions made in getUiStates draw on
        // one subscription to the source, so each event reaches every branch once.
        this.uiEvents = uiEvents.share();

        localization = Controller.getInstance().getLocalization();
        // The constructor calls both factory methods before any subclass constructor body or field
        // initializer runs, so implementations must not read subclass instance fields.
        snapshotBackupController = createBackupController(context);
        snapshotRestoreController = createRestoreController();

        // For each backup event, a loading state is emitted first, then a success state once
        // performBackup completes. A failure is turned into an error state, so the screen's state
        // stream does not end. Because flatMap is used, two quick backup events run at the same
        // time and their states interleave.
        backupTransformation = uiEventBackupObservable -> uiEventBackupObservable
                .flatMap(uiEventBackup -> snapshotBackupController
                        .performBackup()
                        .andThen(Observable.just(composeSuccessfulBackupState()))
                        .onErrorReturn(this::composeBackupErrorState)
                        .startWith(new UIStateLoading(localization.getLanguage("sms_backup_loading_backup")))
                );

        // performRestore yields the states itself. onErrorReturnItem takes a value, so
        // composeRestoreErrorState runs for every restore event, whether or not the restore fails.
        restoreTransformation = uiEventRestoreFileObservable -> uiEventRestoreFileObservable
                .flatMap(uiEventRestoreFile -> snapshotRestoreController
                        .performRestore(uiEventRestoreFile.getItemId())
                        .onErrorReturnItem(composeRestoreErrorState())
                        .startWith(new UIStateLoading(localization.getLanguage("sms_backup_loading_restore")))
                );
    }

    public Observable<UIState> getUiStates() {
        Observable<UIEventPermissions> permissionsEvents = uiEvents.ofType(UIEventPermissions.class);
        Observable<UIEventAutoEnabled> autoEnabledEvents = uiEvents.ofType(UIEventAutoEnabled.class);
        Observable<UIEventRestoreFile> restoreFileEvent = uiEvents.ofType(UIEventRestoreFile.class);
        Observable<UIEventRestore> restoreEvent = uiEvents.ofType(UIEventRestore.class);
        Observable<UIEventBackup> backupEvents = uiEvents.ofType(UIEventBackup.class);
        // Permission events are left out here so they act as a gate rather than as actions.
        Observable<UIEvent> actionsEvents = Observable.merge(restoreEvent, backupEvents, restoreFileEvent, autoEnabledEvents);

        // combineLatest emits nothing until at least one action and one permission event have
        // arrived, and it re-emits the last action whenever permission changes. Example: a backup
        // while permissions(false) is the latest yields a permissions state. A later
        // permissions(true) pairs with that same backup and starts it.
        Observable<Pair<UIEvent, UIEventPermissions>> events =
                Observable.combineLatest(
                        actionsEvents,
                        permissionsEvents,
                        (uiEvent, uiEventPermissions) -> new Pair<>(uiEvent, uiEventPermissions)
                );

        // Each downstream branch below subscribes to this chain separately, and the shared
        // uiEvents feeds them all.
        Observable<UIEvent> allowedEvents = events.filter(pair -> pair.getRight().isAllowed()).map(Pair::getLeft);
        Observable<UIEvent> notAllowedEvents = events.filter(pair -> !pair.getRight().isAllowed()).map(Pair::getLeft);

        // One branch per action type, plus one branch that maps every denied action to a
        // permissions state.
        return Observable.mergeArray(
                allowedEvents
                        .ofType(UIEventAutoEnabled.class)
                        .map(uiEventAutoEnabled -> new UIStateAutoEnabled(uiEventAutoEnabled.getEnabled())),

                allowedEvents
                        .ofType(UIEventBackup.class)
                        .compose(backupTransformation),

                allowedEvents
                        .ofType(UIEventRestoreFile.class)
                        .compose(restoreTransformation),

                allowedEvents
                        .ofType(UIEventRestore.class)
                        .map(uiEventRestore -> new UIStatePickFile()),

                notAllowedEvents
                        .map(uiEvent -> new UIStatePermissions())
        );
    }

    /**
     * Delegates to the backup controller.
     */
    public boolean isAutoBackupEnabled() {
        return snapshotBackupController.isAutoBackupEnabled();
    }

    public void setAutoBackupEnabled(boolean enabled) {
        snapshotBackupController.setAutoBackupEnabled(enabled);
    }

    protected UIState composeSuccessfulBackupState() {
        return new UIStateSuccess(localization.getLanguage("snapshot_backup_success"));
    }

    /**
     * The same localized message is used whatever the failure is.
     */
    protected UIState composeBackupErrorState(Throwable failure) {
        return new UIStateError(localization.getLanguage("snapshot_backup_error"));
    }

    protected UIState composeRestoreErrorState() {
        return new UIStateError(localization.getLanguage("snapshot_restore_error"));
    }

    /**
     * Supplies the controller whose performBackup drives backupTransformation. It is called once,
     * from the constructor.
     */
    protected abstract SnapshotBackupController<T> createBackupController(Context context);

    /**
     * Supplies the controller whose performRestore provides the states for a chosen item.
     */
    protected abstract SnapshotRestoreController<T> createRestoreController();

    /**
     * UIEvent
     */

    public static class UIEvent {
    }

    /**
     * Requests a state echoing the auto-backup flag, if permission is allowed.
     */
    public static class UIEventAutoEnabled extends UIEvent {
        private boolean enabled;

        public UIEventAutoEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean getEnabled() {
            return enabled;
        }
    }

    /**
     * Starts a restore of the item with this id.
     */
    public static class UIEventRestoreFile extends UIEvent {
        private long itemId;

        public UIEventRestoreFile(long itemId) {
            this.itemId = itemId;
        }

        public long getItemId() {
            return itemId;
        }
    }

    /**
     * Asks for a file to restore from, and is answered with UIStatePickFile.
     */
    public static class UIEventRestore extends UIEvent {
    }

    /**
     * The latest of these decides whether each action is carried out or answered with
     * UIStatePermissions.
     */
    public static class UIEventPermissions extends UIEvent {
        private boolean allowed;

        public UIEventPermissions(boolean allowed) {
            this.allowed = allowed;
        }

        public boolean isAllowed() {
            return allowed;
        }
    }

    public static class UIEventBackup extends UIEvent {
    }

    /**
     * UIState
     */

    public static class UIState {
    }

    public static class UIStateAutoEnabled extends UIState {
        private boolean enabled;

        public UIStateAutoEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean getEnabled() {
            return enabled;
        }
    }

    /**
     * Emitted before each backup or restore begins, with a localized message.
     */
    public static class UIStateLoading extends UIState {
        private String message;

        public UIStateLoading(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Carries a Progress alongside its message.
     */
    public static class UIStateProgress extends UIState {
        private String message;
        private Progress progress;

        public UIStateProgress(String message, Progress progress) {
            this.message = message;
            this.progress = progress;
        }

        public Progress getProgress() {
            return progress;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class UIStateSuccess extends UIState {
        private String message;

        public UIStateSuccess(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class UIStateError extends UIState {
        private String message;

        public UIStateError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Emitted in reply to an allowed UIEventRestore.
     */
    public static class UIStatePickFile extends UIState {
    }

    /**
     * Emitted for any action while the latest permission event is not allowed.
     */
    public static class UIStatePermissions extends UIState {
    }
}
