/*
 * Holds the application Context and the database name for platform code, and answers device and
 * sync questions from Android. init must run first: until it has stored non-null values, the
 * context and database-name getters throw IllegalStateException. isGlobalAutoSyncEnabled also goes
 * through the context getter, so it throws too if init has not run.
 */
package com.gallavio.platform;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.gallavio.android.AndroidUtils;

/**
 * Class that contains platform-specific information
 *
 */
public class PlatformEnvironmentImpl implements IPlatformEnvironment {

    private Context appContext;
    private String dbNameString;

    public void init(Context context, String dbName) {
        this.appContext = context;
        this.dbNameString = dbName;
    }

    public Context getAppContext() {
        if (appContext == null) {
            throw new IllegalStateException("Context is null. Make sure the init method is called first");
        }
        return appContext;
    }

    @Override
    public String getPrivateDataDirectory() {
         return AndroidUtils.getPrivateDataDirectory();
    }

    @Override
    public String getDbName() {
        if (dbNameString == null) {
            throw new IllegalStateException("dbName is null. Make sure the init method is called first");
        }
        return dbNameString;
    }

    @Override
    public boolean isGlobalAutoSyncEnabled() {

        // Auto sync counts as enabled only when both the system-wide sync switch and the
        // deprecated background-data setting are on; if either is off, the result is false.
        boolean autoSyncEnabled = ContentResolver.getMasterSyncAutomatically();
        ConnectivityManager cm = (ConnectivityManager)getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        @SuppressWarnings("deprecation")
        boolean backgroundDataEnabled = cm.getBackgroundDataSetting();

        return autoSyncEnabled && backgroundDataEnabled;
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @NonNull
    public static String getFileProviderAuthorityString() {
        // Fixed authority string used to address the app's file provider.
        return "com.gallavio.androidsync.fileprovider";
    }
}
