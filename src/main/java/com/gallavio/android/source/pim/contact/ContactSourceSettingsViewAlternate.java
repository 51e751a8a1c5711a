/*
 * Contacts settings screen that ties the generic source settings view to the contacts data
 * manager, the contacts permission group and localized permission messages. When the permission
 * result comes back granted, it finishes setting up the view and has the contact plugin make the
 * native account's contacts visible. On denial it shows a snackbar if the user chose never to be
 * asked again, and a toast otherwise. An import button is shown ahead of the inherited buttons
 * when the customization enables contact import.
 */
package com.gallavio.android.source.pim.contact;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ContactsImporter;
import com.gallavio.android.activities.settings.AndroidSourceSettingsViewAlternate;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.android.source.AbstractDataManager;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;

public class ContactSourceSettingsViewAlternate extends AndroidSourceSettingsViewAlternate {
    /**
     * Localization keys, looked up through the controller, for the permanent-denial snackbar and
     * the temporary-denial toast.
     */
    private static final String SNACKBAR_MSG_KEY = "permissions_snackbar_message_contacts";
    private static final String TOAST_MSG_KEY = "permissions_toast_message_contacts";

    public ContactSourceSettingsViewAlternate(Activity activity) {
        super(activity, 1);
    }

    @Override
    protected AbstractDataManager<Contact> getDataManager(Activity activity) {
        // Passes the application context rather than the activity when obtaining the manager from
        // the factory.
        return ContactManagerFactory.getInstance(activity.getApplicationContext());
    }

    @Override
    public void initSettingsViewAfterPermissionsGranted() {
        // The view is set up by the superclass before visibility is enabled; the cast expects this
        // view's plugin to be a ContactSourcePlugin.
        super.initSettingsViewAfterPermissionsGranted();
        ((ContactSourcePlugin) sourcePlugin).enableContactVisibility();
    }

    @Override
    protected void addButtons() {
        if(customization.getContactsImportEnabled()){
            Button importButton = (Button)findViewById(R.id.sourcebasicsettings_importbtn);
            importButton.setText(AppInitializer.i(getContext()).getLocalization().getLanguage("import_button_title"));
            importButton.setOnClickListener(new ImportButtonClickListener(activity));
            importButton.setVisibility(View.VISIBLE);
        }

        super.addButtons();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull int[] grantResults) {
        if (Permissions.Check.from(getContext()).isContactsPermissionGranted()) {
            initSettingsViewAfterPermissionsGranted();
        } else { // contacts permission denied
            // shouldShowRequestPermissionRationale returns false once the user has chosen never
            // ask again, so only that case gets the snackbar.
            if (!activity.shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS)) {
                // user denied with 'never ask again'
                showSnackBar(this, getSnackBarText());
            } else {
                // user denied without 'never ask again'
                Toast.makeText(activity, getToastText(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected int getSourcePluginId() {
        return 1;
    }

    @Override
    protected String getPermissionGroup() {
        return android.Manifest.permission_group.CONTACTS;
    }

    @Override
    protected String getSnackBarText() {
        return Controller.getInstance().getLocalization().getLanguage(SNACKBAR_MSG_KEY);
    }

    @Override
    protected String getToastText() {
        return Controller.getInstance().getLocalization().getLanguage(TOAST_MSG_KEY);
    }

    private class ImportButtonClickListener implements View.OnClickListener {
        Activity act;
        ImportButtonClickListener(Activity activity){
            act = activity;
        }
        @Override
        public void onClick(View v) {
            // A new importer is built on each click, and the activity must also be a Screen for
            // the cast to succeed.
            ContactsImporter cImporter = new ContactsImporter(act);
            cImporter.importContacts((Screen)act);
        }
    }
}
