/*
 * Forwards a named analytics event and its parameters to the controller's monitor, only when a
 * controller exists and monitoring is enabled and allowed by the user.
 */
package com.gallavio.client.monitor;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import java.util.HashMap;

public class LabelsSharingReporter {
    public static void reportAnalytics(String analytics_event_name, HashMap<String, String> analytics_params, String TAG_LOG) {
        Controller controller = Controller.getInstance();
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            if (Log.isLoggable(Log.TRACE)) {
                // The lambda defers building the trace text until the logger asks for it.
                Log.trace(TAG_LOG, () -> {
                    return "Monitor enabled: " + analytics_event_name + ", parameters: " + analytics_params.toString();
                });
            }
            controller.getMonitor().sendEvent(analytics_event_name, analytics_params);
        }
    }
}
