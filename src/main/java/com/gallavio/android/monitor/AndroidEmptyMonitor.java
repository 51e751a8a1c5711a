/*
 * A monitor that accepts every reporting call and discards it. Each lifecycle, event, session,
 * job, error and app-info method has an empty body, and init sets nothing up. MonitorFactory falls
 * back to it when no backend monitor was added, so callers always have a non-null monitor to
 * report through and never need to check which backends are enabled.
 */
package com.gallavio.android.monitor;

import com.gallavio.client.ui.Screen;

import java.util.HashMap;

public class AndroidEmptyMonitor extends AndroidMonitor {

    @Override
    public String getMonitorId() {
        // This fixed id is the only value the class produces, so it is the one way to tell this
        // placeholder apart from a real monitor such as the Azure one with id "AZURE".
        return "EMPTY";
    }

    @Override
    public void init() {

    }

    @Override
    public void onActivityResumed(Screen screen) {

    }

    @Override
    public void onActivityResumed(Screen screen, HashMap<String, String> extras) {

    }

    @Override
    public void onActivityResumed(Screen screen, String activityNameOnAnalytics, HashMap<String, String> extras) {

    }

    @Override
    public void onActivityPaused(Screen screen) {

    }

    @Override
    public void sendEvent(String event_title, HashMap<String, String> extras) {

    }

    @Override
    public void sendSessionEvent(String session_event_title, HashMap<String, String> extras) {

    }

    @Override
    public void sendSessionError(String session_error_title, HashMap<String, String> extras) {

    }

    @Override
    public void sendError(String error_title, HashMap<String, String> extras) {

    }

    @Override
    public void startJob(String job_title, HashMap<String, String> extras) {

    }

    @Override
    public void sendJobEvent(String job_event, String job_title, HashMap<String, String> extras) {

    }

    @Override
    public void sendJobError(String job_error, String job_title, HashMap<String, String> extras) {

    }

    @Override
    public void endJob(String job_title) {

    }

    @Override
    public void sendAppInfo(String key, long value) {

    }

    @Override
    public void sendAppInfo(String key, String value) {

    }

    @Override
    public void sendAppError(String key, HashMap<String, String> map) {

    }

    @Override
    public void sendEvent(String event) {

    }

}
