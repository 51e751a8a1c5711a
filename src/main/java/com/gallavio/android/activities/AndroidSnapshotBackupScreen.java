/*
 * Links the views of a snapshot backup screen to a SnapshotBackupScreenController through two
 * streams. Clicks on backup, restore and the auto-backup switch are pushed as UI events into
 * uiEventsSubject, which is handed to the controller the subclass builds. The controller's UI
 * states are observed on the main thread, shared, and split by type into handlers that show toasts
 * and progress dialogs, request permission, or start the restore flow. Subclasses supply the
 * controller, the permission check and request, the restore handling and the label texts. Each of
 * the two progress dialog kinds is tracked by its own handler field, and a dialog is opened only
 * when its field is null.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.gallavio.android.controller.SnapshotBackupScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.engine.Progress;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.StringUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

abstract class AndroidSnapshotBackupScreen extends BasicFragmentBackActivity {

    /**
     * Request code for the backup picker; a result under it is turned into a restore event here.
     */
    protected static final int PICK_BACKUP_REQUEST_CODE = 6;

    SnapshotBackupScreenController backupScreenController;
    /**
     * Event channel to the controller; as a PublishSubject it does not replay earlier events to
     * subscribers that attach later.
     */
    PublishSubject<SnapshotBackupScreenController.UIEvent> uiEventsSubject = PublishSubject.create();
    protected CompoundButton checkBox;

    private DialogManager.ProgressDialogHandler progressHandler;
    private DialogManager.ProgressDialogHandler deteminateProgressHandler;
    /**
     * Divisor that brings byte counts into int range for the determinate dialog; it is set when
     * that dialog opens and reused for all of its updates.
     */
    private long deteminateProgressScale = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_snapshot_backup);

        findViewById(R.id.snapshot_backup).setOnClickListener(view -> uiEventsSubject.onNext(new SnapshotBackupScreenController.UIEventBackup()));
        findViewById(R.id.snapshot_restore).setOnClickListener(view -> uiEventsSubject.onNext(new SnapshotBackupScreenController.UIEventRestore()));

        // Created before the checkbox and labels are set up, since both read the controller's
        // auto-backup flag.
        backupScreenController = createBackupScreenController();
        initializeCheckbox(backupScreenController.isAutoBackupEnabled());
        updateLabels(backupScreenController.isAutoBackupEnabled());

        // share() lets the typed subscriptions below use a single upstream subscription instead of
        // one each.
        Observable<SnapshotBackupScreenController.UIState> uiStates = backupScreenController.getUiStates().observeOn(AndroidSchedulers.mainThread()).share();

        handleUIStates(uiStates);

        //Start the operation and make sure the UI states are consumed before calling it
        uiEventsSubject.onNext(new SnapshotBackupScreenController.UIEventPermissions(isPermissionGranted()));
    }

    protected abstract SnapshotBackupScreenController createBackupScreenController();

    protected abstract boolean isPermissionGranted();

    protected abstract void handleRestoreOperation();

    protected abstract void showPermissionsDisclamer();

    protected abstract void updateLabels(boolean newValue);

    /**
     * Each state type gets its own subscription. Success and error both close every progress
     * dialog and toast the message. Loading and progress each swap one dialog kind for the other.
     * A permissions state closes the dialogs, requests permission and forces auto-backup off. A
     * pick-file state hands over to the subclass restore flow.
     */
    protected void handleUIStates(Observable<SnapshotBackupScreenController.UIState> uiStates) {
        getCompositeDisposable().add(
                uiStates.ofType(SnapshotBackupScreenController.UIStateSuccess.class)
                        .subscribe(uiState -> {
                                    dismissAllProgresses();
                                    showToastMessage(uiState.getMessage());
                                })
        );

        getCompositeDisposable().add(
                uiStates.ofType(SnapshotBackupScreenController.UIStateLoading.class)
                        .subscribe(uiState -> {
                                    dismissDeteminateProgress();
                                    showIndeterminalProgress(uiState.getMessage());
                                })
        );

        getCompositeDisposable().add(
                uiStates.ofType(SnapshotBackupScreenController.UIStateProgress.class)
                        .subscribe(uiState -> {
                                    dismissIndeterminateProgress();
                                    showDeteminateProgress(uiState.getMessage(), uiState.getProgress());
                                })
        );

        getCompositeDisposable().add(
                uiStates.ofType(SnapshotBackupScreenController.UIStateError.class)
                        .subscribe(uiState -> {
                                    dismissAllProgresses();
                                    showToastMessage(uiState.getMessage());
                                })
        );

        getCompositeDisposable().add(
                uiStates.ofType(SnapshotBackupScreenController.UIStatePermissions.class)
                        .subscribe(uiState -> {
                                    dismissAllProgresses();
                                    showPermissionsDisclamer();
                                    updateAutoUploadValue(false);
                                })
        );

        getCompositeDisposable().add(
                uiStates.ofType(SnapshotBackupScreenController.UIStateAutoEnabled.class)
                        .subscribe(uiState -> updateAutoUploadValue(uiState.getEnabled()))
        );

        getCompositeDisposable().add(
                uiStates.ofType(SnapshotBackupScreenController.UIStatePickFile.class)
                        .subscribe(uiState -> {
                                    handleRestoreOperation();
                                })
        );
    }


    private void showToastMessage(String message) {
        // A null or empty message shows no toast.
        if (StringUtil.isNotNullNorEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        backupScreenController = null;
    }

    /**
     * Keeps the switch, the controller setting and the labels in step. It is used for both the
     * controller's auto-enabled state and the permissions state.
     */
    protected void updateAutoUploadValue(boolean enabled) {
        checkBox.setChecked(enabled);

        backupScreenController.setAutoBackupEnabled(enabled);
        //update labels
        updateLabels(enabled);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the permission again instead of reading grantResults, and a denial sends no
        // event.
        if (isPermissionGranted()) {
            uiEventsSubject.onNext(new SnapshotBackupScreenController.UIEventPermissions(true));
        }
    }

    protected void initializeCheckbox(boolean enabled) {
        checkBox = (CompoundButton) findViewById(R.id.snapshot_page_autobackup_switch);
        checkBox.setChecked(enabled);
        // Reads isChecked after the click has toggled the switch, so the event carries the new
        // value.
        checkBox.setOnClickListener(view -> uiEventsSubject.onNext(new SnapshotBackupScreenController.UIEventAutoEnabled(checkBox.isChecked())));
    }

    protected void showIndeterminalProgress(String message) {
        // While a dialog is already shown, a new message is not applied to it.
        if (progressHandler == null) {
            progressHandler = PlatformFactory.getDialogManager().showProgressDialog(this, null, message);
        }
    }

    /**
     * The first progress state opens the dialog and fixes its maximum from the total size. Only
     * later states move the bar to the partial size. Both sizes are divided by the same scale so
     * they fit an int.
     */
    protected void showDeteminateProgress(String message, Progress progress) {
        if (deteminateProgressHandler == null) {
            DialogManager.ProgressDialogConfig config = new DialogManager.ProgressDialogConfig();
            // For example, a total of 5,000,000,000 divided by 2,147,483,647 gives 2, plus 1 gives
            // a scale of 3 and a maximum of 1,666,666,666. A later partial size of 3,000,000,000
            // then shows as 1,000,000,000. Any total below Integer.MAX_VALUE gives a scale of 1.
            deteminateProgressScale = Math.max(1, progress.getTotalSize() / Integer.MAX_VALUE + 1);
            config.maxValue = (int) (progress.getTotalSize() / deteminateProgressScale);
            config.cancelable = false;
            config.indeterminate = false;
            config.message = message;

            deteminateProgressHandler = PlatformFactory.getDialogManager().showProgressDialog(this, config);
        } else {
            // Uses the scale fixed when the dialog opened, even if later states report a different
            // total.
            deteminateProgressHandler.setProgress((int) (progress.getPartialSize() / deteminateProgressScale));
        }
    }

    /**
     * Called for success, error and permissions states.
     */
    protected void dismissAllProgresses() {
        dismissIndeterminateProgress();
        dismissDeteminateProgress();
    }

    protected void dismissIndeterminateProgress() {
        if (progressHandler != null) {
            progressHandler.dismiss();
            // Clearing the field lets the next loading state open a new dialog.
            progressHandler = null;
        }
    }

    protected void dismissDeteminateProgress() {
        if (deteminateProgressHandler != null) {
            deteminateProgressHandler.dismiss();
            // Clearing the field makes the next progress state open a new dialog and recompute the
            // scale.
            deteminateProgressHandler = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_BACKUP_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                //Send the response to the controller
                long [] items = data.getExtras().getLongArray(AndroidPickItemsFromSource.RESULT_ITEM_IDS);
                // Only the first id is used, which matches the single-item picker configuration. A
                // missing or empty array sends no event.
                if (items != null && items.length > 0) {
                    uiEventsSubject.onNext(new SnapshotBackupScreenController.UIEventRestoreFile(items[0]));
                }
            }
        }
    }
}
