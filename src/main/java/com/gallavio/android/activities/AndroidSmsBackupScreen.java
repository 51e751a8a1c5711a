/*
 * Specializes the snapshot backup screen for SMS by supplying the SMS controller, the SMS
 * permission check and request, and the SMS label texts. Restoring requires this app to be the
 * default SMS app. handleRestoreOperation therefore either opens the backup picker at once, or
 * first asks the system to change the default app and opens the picker only when that request
 * returns RESULT_OK. The chosen backup comes back to the base class under
 * PICK_BACKUP_REQUEST_CODE, which turns it into a restore event.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.provider.Telephony;
import android.widget.TextView;

import com.gallavio.android.controller.SMSBackupScreenController;
import com.gallavio.android.controller.SnapshotBackupScreenController;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.refreshable.RefreshablePluginManager;

import java.util.HashMap;

public class AndroidSmsBackupScreen extends AndroidSnapshotBackupScreen {
    private static final String TAG_LOG = AndroidSmsBackupScreen.class.getSimpleName();

    /**
     * Kept distinct from PICK_BACKUP_REQUEST_CODE (6) so that this class and its base class can
     * each recognise their own result in onActivityResult.
     */
    private static final int CHANGE_DEFAULT_APP_REQUEST_CODE = 2;


    /**
     * Chooses the backup texts by the auto-backup flag: true selects the auto_on keys and false
     * the auto_off keys, while the restore texts do not depend on it. The base class calls this on
     * create and whenever the switch value is applied.
     */
    protected void updateLabels(boolean newValue) {

        Controller controller = Controller.getInstance();
        Localization local = controller.getLocalization();

        String key1 = newValue ? "sms_backup_page_backup_description_auto_on":"sms_backup_page_backup_description_auto_off";
        String key2 = newValue ? "sms_backup_page_backup_subdescription_auto_on":"sms_backup_page_backup_subdescription_auto_off";
        String key3 = "sms_backup_page_restore_description";
        String key4 = "sms_backup_page_restore_subdescription";


        ((TextView)findViewById(R.id.snapshot_page_backup_description)).setText(local.getLanguage(key1));
        ((TextView)findViewById(R.id.snapshot_page_backup_subdescription)).setText(local.getLanguage(key2));
        ((TextView)findViewById(R.id.snapshot_page_restore_description)).setText(local.getLanguage(key3));
        ((TextView)findViewById(R.id.snapshot_page_restore_subdescription)).setText(LocalizationUtils.getMessageWithAppName(local,key4));

    }

    @Override
    public boolean isPermissionGranted() {
        return Permissions.Check.from(this).isSmsPermissionGranted();
    }

    @Override
    protected void handleRestoreOperation() {
        // Reached from the base class's pick-file UI state.
        if(isDefaultSMSApplication()) {
            handleRestore();
        }else{
            showChangeSMSAppDisclamer();
        }
    }


    private boolean isDefaultSMSApplication() {
        // Compares this app's package name with the package the system reports as the current
        // default SMS app.
        return getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));
    }

    private void showChangeSMSAppDisclamer() {

        // Asks the system to make this package the default SMS app; the answer arrives in
        // onActivityResult under CHANGE_DEFAULT_APP_REQUEST_CODE.
        Intent intent =
                new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                getPackageName());
        startActivityForResult(intent, CHANGE_DEFAULT_APP_REQUEST_CODE);
    }


    /**
     * Handle restore: allow the user to select a backup to restore.
     */
    public void handleRestore() {

        Controller controller = Controller.getInstance();
        Localization local = controller.getLocalization();

        // Configure and start the pick item from source screen
        AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
        config.isSingleItem = true;
        config.doneActionMessage = local.getLanguage("sms_pick_backup_action");
        final String messageForEmptySelection = local.getLanguage("sms_pick_backup_title");
        final String messageForSelection = local.getLanguage("sms_pick_backup_title_selected");
        // Any non-zero selection count gives the selected title, and zero gives the
        // empty-selection title.
        config.pageTitleSupplier = (Integer selectedCount) -> {
            if(selectedCount != 0){
                return messageForSelection;
            } else {
                return messageForEmptySelection;
            }
        };
        config.extensionsFilter = new ExtensionsFilter("", 0, "smsbk");
        config.emptyViewTitle = local.getLanguage("sms_pick_backup_empty_title");
        config.emptyViewMessage = local.getLanguage("sms_pick_backup_empty_message");
        config.emptyViewIcon = R.drawable.empty_backup;

        HashMap<String, Object> userData = new HashMap<>();
        userData.put(AndroidPickItemsFromSource.REQUEST_CONFIG, config);
        userData.put(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID, RefreshablePluginManager.FILES_ID);
        // The picker's result returns through onActivityResult under PICK_BACKUP_REQUEST_CODE,
        // which the base class handles.
        controller.getDisplayManager().showScreenForResult(Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID, userData, PICK_BACKUP_REQUEST_CODE, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call handles PICK_BACKUP_REQUEST_CODE, so this override only adds the
        // default-app case. Any result other than RESULT_OK leaves the restore unstarted.
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == CHANGE_DEFAULT_APP_REQUEST_CODE){
            if (resultCode == RESULT_OK) {
                handleRestore();
            }
        }
    }

    @Override
    protected SnapshotBackupScreenController createBackupScreenController() {
        return new SMSBackupScreenController(this, uiEventsSubject);
    }

    protected void showPermissionsDisclamer() {
        // The outcome arrives in the base class's onRequestPermissionsResult, which reports the
        // permission to the controller only when it is granted.
        Permissions.Request.from(this).requestSmsPermission();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SMS_BACKUP_SCREEN;
    }

}
