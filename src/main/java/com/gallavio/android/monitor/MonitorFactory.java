/*
 * Builds the single monitor the app reports through, using boolean resources that switch each
 * backend on. With Azure enabled, it instantiates a named class by reflection when a name is
 * given, or else the default AzureMonitor. With Firebase enabled, it adds a FirebaseMonitor. If
 * neither step added anything, it uses AndroidEmptyMonitor. The chosen monitors are wrapped in one
 * MultiMonitor that receives the application context, so the caller always gets back one object,
 * whatever the flags are.
 */
package com.gallavio.android.monitor;

import android.content.Context;

import com.gallavio.android.monitor.azure.AzureMonitor;
import com.gallavio.android.monitor.firebase.FirebaseMonitor;
import com.gallavio.android.monitor.multimonitor.MultiMonitor;
import com.gallavio.androidsync.R;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MonitorFactory {

    public static final String MONITOR_EMPTY = "";
    public static final String MONITOR_FIREBASE = "firebase";
    public static final String MONITOR_AZURE = "azure";
    @Deprecated
    public static final String MONITOR_CAPPTAIN = "capptain";

    private static final String TAG_LOG = MonitorFactory.class.getSimpleName();

    public static AndroidMonitor getMonitorByFactory(Context context, String customMonitor) {
        List<AndroidMonitor> monitors = new ArrayList<AndroidMonitor>();

        if (context.getResources().getBoolean(R.bool.monitor_azure_enabled)) {
            if (customMonitor != null && !customMonitor.isEmpty()) {
                try {
                    // Any failure is swallowed: an unknown class name, a class without a
                    // no-argument constructor, or a class that is not an AndroidMonitor. In each
                    // case no Azure-side monitor is added, and no default AzureMonitor is added
                    // either.
                    AndroidMonitor youClass = (AndroidMonitor) Class.forName(customMonitor).newInstance();
                    monitors.add(youClass);
                } catch (Exception e) {}
            } else {
                AzureMonitor monitor = getNonCustomMonitor(customMonitor);
                if (monitor != null) {
                    monitors.add(monitor);
                }
            }
        }
        if (context.getResources().getBoolean(R.bool.monitor_firebase_enabled)) {
            final FirebaseMonitor monitor = new FirebaseMonitor();
            if (monitor != null) {
                monitors.add(monitor);
            }
        }
        // This guarantees MultiMonitor gets at least one monitor. For example, with both flags
        // false the list holds only AndroidEmptyMonitor.
        if (monitors.isEmpty()) {
            monitors.add(new AndroidEmptyMonitor());
        }

        final MultiMonitor multimonitor = new MultiMonitor(monitors);
        // The application context is stored rather than the context passed in, so an Activity
        // handed to the factory is not the one the monitor keeps.
        multimonitor.setAppContext(context.getApplicationContext());
        return multimonitor;
    }

    /**
     * Logs the name at debug level and always returns a new AzureMonitor. It is reached only when
     * customMonitor is null or empty, so the logged name is one of those two.
     */
    private static AzureMonitor getNonCustomMonitor(String customMonitor) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Unable to get monitor class from name: " + customMonitor);
        }
        //default monitor
        return new AzureMonitor();
    }
}
