/*
 * Edit-profile screen built on AbstractEditProfileActivity that adds a confirm action to the menu.
 * Confirming asks the personal-info fragment's controller to check and save the fields, and the
 * screen is closed only from the callback it passes to that check.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;

public class SimpleEditProfileActivity extends AbstractEditProfileActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The edit-profile menu is inflated before the superclass sees the menu, and true is
        // returned whatever the superclass does, so the menu is always shown.
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
   
            case R.id.menuid_edit_profile_confirm:
            // Save personal information and close this screen when checks on values are done
            basicPersonalInfoFragment.getController().checkFieldsAndSaveIfValid(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            // The click counts as handled at once; closing is left to the Runnable passed to the
            // field check.
            res = true;
            break;
        
        default:
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    protected String getTitleString() {
        // The title comes from the controller's localization under the key "edit_profile_title",
        // not from Android string resources.
        return Controller.getInstance().getLocalization().getLanguage("edit_profile_title");
    }
    
    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.BASIC_EDIT_PROFILE_SCREEN_ID;
    }
}
