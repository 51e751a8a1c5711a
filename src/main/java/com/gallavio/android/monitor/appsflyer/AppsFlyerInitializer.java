/*
 * Starts AppsFlyer tracking for the application when the use_appsflyer resource flag is true,
 * using the SDK key from string resources. The factory method only pairs the Application with its
 * Resources; init must be called for anything to happen. Any exception init raises is logged
 * instead of thrown.
 */
package com.gallavio.android.monitor.appsflyer;

import android.app.Application;
import android.content.res.Resources;

import com.appsflyer.AppsFlyerLib;
import com.gallavio.androidsync.R;
import com.gallavio.util.Log;

public class AppsFlyerInitializer {

    private static final String TAG_LOG = AppsFlyerInitializer.class.getSimpleName();

    private final Application application;
    private final Resources resources;

    public static AppsFlyerInitializer getNewInstance(Application application, Resources resources) {
        return new AppsFlyerInitializer(application, resources);
    }

    private AppsFlyerInitializer(Application application, Resources resources) {
        this.application = application;
        this.resources = resources;
    }

    public void init() {
        try {
            // The flag is read inside the try, so a missing resource is logged rather than thrown,
            // just like a failure in the SDK call.
            if (resources.getBoolean(R.bool.use_appsflyer)) {
                AppsFlyerLib.getInstance().startTracking(application, resources.getString(R.string.appsflyer_sdk_key));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Error initializing AppsFlyer", ex);
        }
    }
}
