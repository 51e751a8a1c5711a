package com.gallavio.android.source.pim.calendar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.gallavio.android.activities.settings.AndroidSourceSettingsViewAlternate;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.android.source.AbstractDataManager;
import com.gallavio.client.controller.Controller;

/**
 * Facade for the calendar settings view.
 * It contains elements like permission group, toast/snackbar message, etc. which are specific for the calendar plugin.
 */
public class CalendarSourceSettingsViewAlternate extends AndroidSourceSettingsViewAlternate {

    private static final String SNACKBAR_MSG_KEY = "permissions_snackbar_message_calendar";
    private static final String TOAST_MSG_KEY = "permissions_toast_message_calendar";

    public CalendarSourceSettingsViewAlternate(Activity a) {
        // Plugin id 2 must match CalendarSourcePlugin and getSourcePluginId().
        super(a, 2);
    }

    @Override
    protected AbstractDataManager<Calendar> getDataManager(Activity a) {
        // A new manager bound to the application context is created on each call. It is separate
        // from the plugin's cached CalendarManager.
        return new CalendarManager(a.getApplicationContext());
    }

    @Override
    protected int getSourcePluginId() {
        return 2;
    }

    @Override
    protected String getPermissionGroup() {
        // The group must cover READ_CALENDAR, the permission whose rationale is checked in
        // onRequestPermissionsResult.
        return "android.permission-group.CALENDAR";
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, @NonNull int[] grantResults) {
        // The request code and grant results are ignored. The permission state is checked again
        // directly.
        if(Permissions.Check.from(getContext()).isCalendarPermissionGranted()) {
            initSettingsViewAfterPermissionsGranted();
        } else {
            // Never ask again selected (or device policy prohibits the app from having that permission).
            // So, disable that feature, or fall back to another situation...
            if (!activity.shouldShowRequestPermissionRationale("android.permission.READ_CALENDAR")) {
                showSnackBar(CalendarSourceSettingsViewAlternate.this,
                        getSnackBarText());
            } else {
                Toast.makeText(activity,
                        getToastText(),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected String getSnackBarText() {
        return Controller.getInstance().getLocalization().getLanguage(SNACKBAR_MSG_KEY);
    }

    @Override
    protected String getToastText() {
        return Controller.getInstance().getLocalization().getLanguage(TOAST_MSG_KEY);
    }

}
