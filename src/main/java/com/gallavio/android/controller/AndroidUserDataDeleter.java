/*
 * Extends the parent's user data reset. It deletes device contact and calendar data through their
 * managers, each only when its runtime permission is granted, then resets the external account
 * manager.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ExternalAccountManager;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.android.source.pim.calendar.CalendarManager;
import com.gallavio.android.source.pim.contact.GallavioContactManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.UserDataDeleter;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * The Android user data deleter.
 */
public class AndroidUserDataDeleter extends UserDataDeleter {

    private final String TAG_LOG = AndroidUserDataDeleter.class.getSimpleName();

    private Context appContext;

    public AndroidUserDataDeleter(Controller controller, Context context) {
        super(controller);
        this.appContext = context;
    }

    public void resetUserData() {

        super.resetUserData();

        //Deleting all contacts and calendar data
        try {
            // Each permission is checked separately; a missing permission skips that deletion
            // without any message.
            if (Permissions.Check.from(appContext).isContactsPermissionGranted()) {
                new GallavioContactManager(appContext).deleteAll();
            }


            if (Permissions.Check.from(appContext).isCalendarPermissionGranted()) {
                new CalendarManager(appContext).deleteAll();
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to reset PIM data", ex);
        }

        // Reset external account manager
        resetExternalAccountManager();
    }

    protected void resetExternalAccountManager() {
        // The manager is taken from AppInitializer using the application context.
        ExternalAccountManager aManager = AppInitializer.i(appContext).getExternalAccountManager();
        aManager.reset();
    }

}
