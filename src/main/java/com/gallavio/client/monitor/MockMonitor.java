/*
 * In-memory Monitor that records calls as ReportEntry objects in a list instead of sending them
 * anywhere, so callers can inspect what was reported through getReportsList and reset it with
 * clearReportsList. Screen resume and pause, plain events, and app info and errors are recorded.
 * Session, error and job calls are accepted and discarded, and init and getMonitorId do nothing
 * useful.
 */
package com.gallavio.client.monitor;

import com.gallavio.client.ui.Screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MockMonitor implements Monitor {

    private List<ReportEntry> reportsList = new ArrayList<ReportEntry>();

    /**
     * Returns the live list, not a copy, so entries added later appear in it and clearing it by
     * either path affects both.
     */
    public List<ReportEntry> getReportsList() {
        return reportsList;
    }

    public void clearReportsList() {
        reportsList.clear();
    }

    @Override
    public void init() {
        // Nothing to do
    }

    @Override
    public String getMonitorId() {
        return null; // Do nothing
    }

    // Activity

    public void onActivityResumed(Screen screen) {
        // Only the screen's ID is kept; the entry's name stays empty and its extras null.
        reportsList.add(new ReportEntry(screen.getScreenId(), ReportType.ACTIVITY_RESUME));
    }

    public void onActivityResumed(Screen screen, HashMap<String, String> extra_params) {
        reportsList.add(new ReportEntry(screen.getScreenId(),ReportType.ACTIVITY_RESUME, extra_params));
    }

    public void onActivityResumed(Screen screen, String screenNameOnAnalytics, HashMap<String, String> extra_params) {
        reportsList.add(new ReportEntry(screen.getScreenId(),screenNameOnAnalytics,ReportType.ACTIVITY_RESUME, extra_params));
    }

    public void onActivityPaused(Screen screen) {
        reportsList.add(new ReportEntry(screen.getScreenId(), ReportType.ACTIVITY_PAUSE));
    }

    // Events
    public void sendEvent(String event_title, HashMap<String, String> extra_params) {
        reportsList.add(new ReportEntry(event_title,ReportType.EVENT, extra_params));
    }

    public void sendEvent(String event){
        reportsList.add(new ReportEntry(event,ReportType.EVENT));
    }


    /**
     * Session, error and job reports leave no entry, so they cannot be observed through the list.
     */
    public void sendSessionEvent(String session_event_title, HashMap<String, String> extra_params) {
    }

    public void sendSessionError(String session_error_title, HashMap<String, String> extra_params) {
    }

    public void sendError(String error_title, HashMap<String, String> extra_params) {
    }

    // Jobs

    public void startJob(String job_title, HashMap<String, String> extra_params) {
    }

    public void sendJobEvent(String job_event, String job_title, HashMap<String, String> extra_params) {
    }

    public void sendJobError(String job_error, String job_title, HashMap<String, String> extra_params) {
    }

    public void endJob(String job_title) {
    }

    // App info

    public void sendAppInfo(String key, long value) {
        // The single key-value pair becomes a one-entry map; for example key "count" with 42 is
        // stored as {"count"="42"}, and the entry has no screen and an empty name.
        HashMap<String, String> extra_params = new HashMap<String, String>();
        extra_params.put(key, String.valueOf(value));
        reportsList.add(new ReportEntry(ReportType.APP_INFO, extra_params));
    }

    public void sendAppInfo(String key, String value) {
        HashMap<String, String> extra_params = new HashMap<String, String>();
        extra_params.put(key, value);
        reportsList.add(new ReportEntry(ReportType.APP_INFO, extra_params));
    }

    public void sendAppError(String key, HashMap<String, String> value) {
        // The key is not stored; only the map passed as value becomes the entry's extras.
        reportsList.add(new ReportEntry(ReportType.APP_ERROR, value));
    }

}
