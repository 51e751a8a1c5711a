/*
 * Adds a cloud service name to the screen reports sent to the monitor. The name is read once in
 * onCreate from the intent extra SERVICE_NAME_PARAM. Every resume report then carries it under the
 * CLOUD key.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.util.HashMap;

public abstract class BasicCloudActivity extends BasicFragmentActivity {

    private static final String TAG_LOG = BasicCloudActivity.class.getSimpleName();
    protected String serviceName = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // If the intent has no extras or no such key, only an error is logged and serviceName
        // stays null, so later reports send the CLOUD key with a null value.
        if(extras == null || !extras.containsKey("SERVICE_NAME_PARAM")) {
            Log.error(TAG_LOG, "Service name param not found");
        } else {
            this.serviceName = extras.getString("SERVICE_NAME_PARAM");
        }

    }

    @Override
    protected void reportSessionToMonitor(Activity activity) {
        Controller controller = AppInitializer.i(BasicCloudActivity.this).getController();
        // A report is sent only when a controller exists and the monitor framework is both enabled
        // and allowed by the user.
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            getMonitor().onActivityResumed((Screen)activity, getExtrasWithCloud());
        }
    }

    /**
     * A new single-entry map is built on each call, so it picks up the current serviceName.
     */
    private HashMap<String, String> getExtrasWithCloud() {
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put(MonitorReporterUtils.Extra.CLOUD.toString(), serviceName);
        return extras;
    }
}
