/*
 * Call-log version of the snapshot backup screen. It supplies a CallLogBackupScreenController,
 * checks and requests the phone permission, and sets the localized texts that depend on whether
 * automatic backup is on. A restore opens the generic item picker over files, limited to one item
 * and filtered by the callbk extension. The pick returns to this screen with request code 6.
 */
package com.gallavio.android.activities;

import android.widget.TextView;

import com.gallavio.android.controller.CallLogBackupScreenController;
import com.gallavio.android.controller.SnapshotBackupScreenController;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;

import java.util.HashMap;

public class AndroidCallLogBackupScreen extends AndroidSnapshotBackupScreen {

    @Override
    protected SnapshotBackupScreenController createBackupScreenController() {
        // uiEventsSubject is inherited from the base screen and links this screen's UI events to
        // the controller.
        return new CallLogBackupScreenController(this, uiEventsSubject);
    }

    @Override
    protected boolean isPermissionGranted() {
        // The phone permission stands for call-log access here, both when checking and in the
        // request below.
        return Permissions.Check.from(this).isPhonePermissionGranted();
    }

    @Override
    protected void updateLabels(boolean backupState) {
        Localization localization = Controller.getInstance().getLocalization();

        // For example, backupState true selects the auto_on description and subdescription, and
        // false selects the auto_off pair.
        String backupDescriptionKey = backupState ? "call_log_page_backup_description_auto_on" : "call_log_page_backup_description_auto_off";
        String subdescriptionKey = backupState ? "call_log_page_backup_subdescription_auto_on" : "call_log_page_backup_subdescription_auto_off";
        // The restore text does not depend on backupState.
        String restoreDescriptionKey = "callog_backup_page_restore_description";

        ((TextView) findViewById(R.id.snapshot_page_backup_description)).setText(localization.getLanguage(backupDescriptionKey));
        ((TextView) findViewById(R.id.snapshot_page_backup_subdescription)).setText(localization.getLanguage(subdescriptionKey));
        ((TextView) findViewById(R.id.snapshot_page_restore_description)).setText(localization.getLanguage(restoreDescriptionKey));
    }

    @Override
    protected void showPermissionsDisclamer() {
        // Issues the phone permission request directly instead of showing a separate disclaimer
        // first.
        Permissions.Request.from(this).requestPhonePermission();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CALL_LOG_BACKUP_SCREEN;
    }

    @Override
    protected void handleRestoreOperation() {
        Localization localization = Controller.getInstance().getLocalization();

        AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();

        // Reuses the SMS backup picker's strings for the action, titles and empty view.
        config.doneActionMessage = localization.getLanguage("sms_pick_backup_action");
        String title = localization.getLanguage("sms_pick_backup_title");
        String selectedTitle = localization.getLanguage("sms_pick_backup_title_selected");
        // The title is recomputed from the selection count: 0 gives the plain title, and any other
        // count, such as 1, gives the selected title.
        config.pageTitleSupplier = selected -> selected != 0 ? selectedTitle : title;
        // Allows only one backup file to be picked per restore.
        config.isSingleItem = true;
        // Passes the callbk extension to the picker's ExtensionsFilter to limit which files are
        // listed.
        config.extensionsFilter = new ExtensionsFilter("", 0, "callbk");
        config.emptyViewTitle = localization.getLanguage("sms_pick_backup_empty_title");
        config.emptyViewMessage = localization.getLanguage("sms_pick_backup_empty_message");
        config.emptyViewIcon = R.drawable.empty_backup;

        HashMap<String, Object> params = new HashMap<>();
        params.put(AndroidPickItemsFromSource.REQUEST_CONFIG, config);
        // The picker lists items from the files plugin.
        params.put(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID, RefreshablePluginManager.FILES_ID);

        // Request code 6 marks the picker's result when it returns to this screen.
        Controller.getInstance().getDisplayManager().showScreenForResult(Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID, params, 6, this);
    }

}
