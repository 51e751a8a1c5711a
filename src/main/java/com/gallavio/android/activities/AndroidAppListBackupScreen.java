/*
 * Backup screen for the list of installed apps, built on the snapshot backup screen. It picks
 * description texts by auto-sync state and treats permission as always granted, so no disclaimer
 * is shown. Restore opens a picker for exactly one "appbk" file from the files source. When the
 * controller reports a successful app-list restore, progress is dismissed and the restore screen
 * opens with the snapshot model.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.gallavio.android.controller.AppListBackupScreenController;
import com.gallavio.android.controller.AppListSnapshot;
import com.gallavio.android.controller.SnapshotBackupScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;

import io.reactivex.Observable;

import java.util.HashMap;

public class AndroidAppListBackupScreen extends AndroidSnapshotBackupScreen {

    @Override
    protected void handleUIStates(Observable<SnapshotBackupScreenController.UIState> uiStates) {
        super.handleUIStates(uiStates);
        // Runs next to the parent's handling and adds to its composite; only restore-success
        // states pass the ofType filter, and all others are left to super.
        getCompositeDisposable().add(uiStates
                .ofType(AppListBackupScreenController.UIStateAppListRestoreSuccess.class)
                .subscribe(uiState -> {
                    // Progress dialogs close before navigating so none stays over the restore
                    // screen.
                    dismissAllProgresses();
                    showRestoreScreen(uiState.getModel());
                }));
    }

    private void showRestoreScreen(AppListSnapshot model) {
        Bundle bundle = new Bundle();
        // The snapshot goes to the restore screen as a Serializable under this key.
        bundle.putSerializable("PARAM_RESTORE_APPLICATIONS", model);
        Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.APP_LIST_RESTORE_SCREEN, bundle);
    }

    @Override
    protected void updateLabels(boolean autoSyncState) {
        Localization localization = Controller.getInstance().getLocalization();
        // Auto-sync on picks the *_auto_on keys, off picks the *_auto_off keys; the restore text
        // does not depend on it.
        String backupDescriptionKey = autoSyncState ? "applist_backup_page_backup_description_auto_on" : "applist_backup_page_backup_description_auto_off";
        String backupSubdescriptionKey = autoSyncState ? "applist_backup_page_backup_subdescription_auto_on" : "applist_backup_page_backup_subdescription_auto_off";
        String restoreDescriptionKey = "applist_backup_page_restore_description";
        TextView backupDescription = findViewById(R.id.snapshot_page_backup_description);
        TextView backupSubdescription = findViewById(R.id.snapshot_page_backup_subdescription);
        backupDescription.setText(localization.getLanguage(backupDescriptionKey));
        backupSubdescription.setText(localization.getLanguage(backupSubdescriptionKey));
        TextView restoreDescription = findViewById(R.id.snapshot_page_restore_description);
        restoreDescription.setText(localization.getLanguage(restoreDescriptionKey));
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.APP_LIST_BACKUP_SCREEN;
    }

    @Override
    protected boolean isPermissionGranted() {
        // No permission is needed for this backup, so the parent's permission flow is never
        // triggered.
        return true;
    }

    @Override
    protected SnapshotBackupScreenController createBackupScreenController() {
        return new AppListBackupScreenController(this, uiEventsSubject);
    }

    /**
     * Left empty because isPermissionGranted always returns true.
     */
    @Override
    protected void showPermissionsDisclamer() {
    }

    @Override
    protected void handleRestoreOperation() {
        Localization localization = Controller.getInstance().getLocalization();
        AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
        config.doneActionMessage = localization.getLanguage("sms_pick_backup_action");
        String title = localization.getLanguage("sms_pick_backup_title");
        String titleSelected = localization.getLanguage("sms_pick_backup_title_selected");
        // Example: 0 selected shows title, and 1 selected shows titleSelected.
        config.pageTitleSupplier = selectedCount -> selectedCount != 0 ? titleSelected : title;
        // Only one backup file can be picked per restore.
        config.isSingleItem = true;
        // Restricts the picker to files with the "appbk" extension.
        config.extensionsFilter = new ExtensionsFilter("", 0, "appbk");
        config.emptyViewTitle = localization.getLanguage("sms_pick_backup_empty_title");
        config.emptyViewMessage = localization.getLanguage("sms_pick_backup_empty_message");
        config.emptyViewIcon = R.drawable.empty_backup;

        HashMap<String, Object> extras = new HashMap<>();
        extras.put(AndroidPickItemsFromSource.REQUEST_CONFIG, config);
        extras.put(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID, RefreshablePluginManager.FILES_ID);
        // Launched for a result with request code 6 and this screen as the receiver.
        Controller.getInstance().getDisplayManager().showScreenForResult(Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID, extras, 6, this);
    }
}
