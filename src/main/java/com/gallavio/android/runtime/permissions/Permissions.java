package com.gallavio.android.runtime.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.gallavio.android.AndroidLocalization;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions the app needs, by group. Check tells whether a group is granted;
 * Request asks the user for the missing permissions of a group before the guarded action runs.
 * The answer reaches the activity's onRequestPermissionsResult.
 */
public class Permissions {

    /** The request code of every permission request. */
    public static final int REQUEST_CODE = 1;

    private static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    private static final String[] CALENDAR = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] SMS = {Manifest.permission.READ_SMS};
    private static final String[] PHONE = {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};

    /**
     * Returns the permissions of a group name such as android.permission-group.CONTACTS.
     */
    private static String[] permissionsOf(String group) {
        if (group.endsWith(".CONTACTS")) {
            return CONTACTS;
        } else if (group.endsWith(".CALENDAR")) {
            return CALENDAR;
        } else if (group.endsWith(".STORAGE")) {
            return STORAGE;
        } else if (group.endsWith(".SMS")) {
            return SMS;
        } else if (group.endsWith(".PHONE") || group.endsWith(".CALL_LOG")) {
            return PHONE;
        }
        throw new IllegalArgumentException("Unknown permission group " + group);
    }

    /**
     * Tells whether permissions are granted.
     */
    public static class Check {

        private final Context context;

        private Check(Context context) {
            this.context = context;
        }

        public static Check from(Context context) {
            return new Check(context);
        }

        public boolean isGranted(String group) {
            return missing(context, permissionsOf(group)).isEmpty();
        }

        public boolean isContactsPermissionGranted() {
            return missing(context, CONTACTS).isEmpty();
        }

        public boolean isCalendarPermissionGranted() {
            return missing(context, CALENDAR).isEmpty();
        }

        public boolean isStoragePermissionGranted() {
            return missing(context, STORAGE).isEmpty();
        }

        public boolean isSmsPermissionGranted() {
            return missing(context, SMS).isEmpty();
        }

        public boolean isPhonePermissionGranted() {
            return missing(context, PHONE).isEmpty();
        }
    }

    /**
     * Asks the user for permissions. Each request method returns true when it asked (the action
     * must then wait for onRequestPermissionsResult) and false when everything was granted
     * already.
     */
    public static class Request {

        private final Activity activity;

        private Request(Activity activity) {
            this.activity = activity;
        }

        public static Request from(Activity activity) {
            return new Request(activity);
        }

        public boolean request(String group) {
            return request(permissionsOf(group));
        }

        public boolean requestContactsPermission() {
            return request(CONTACTS);
        }

        public boolean requestStoragePermission() {
            return request(STORAGE);
        }

        public boolean requestSmsPermission() {
            return request(SMS);
        }

        public boolean requestPhonePermission() {
            return request(PHONE);
        }

        /**
         * Tells the user that the screen cannot work without the permission.
         */
        public void warnNotGranted() {
            Toast.makeText(activity, AndroidLocalization.from(activity).getLanguage("permissions_not_granted_message"),
                    Toast.LENGTH_LONG).show();
        }

        private boolean request(String[] permissions) {
            List<String> missing = missing(activity, permissions);
            if (missing.isEmpty()) {
                return false;
            }
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_CODE);
            return true;
        }
    }

    private static List<String> missing(Context context, String[] permissions) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
