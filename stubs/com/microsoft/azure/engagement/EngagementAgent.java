// Stand-in for com.microsoft.azure.engagement.EngagementAgent (Azure Mobile Engagement SDK, never
// published to a Maven repository, and its service is retired). There is no Engagement service
// here: the agent writes what it would report to the Android log. The device id is generated once
// per installation and kept in the app's shared preferences.
package com.microsoft.azure.engagement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

/**
 * Reports sessions (activities), events, errors, jobs and app info.
 */
public class EngagementAgent {

    private static final String TAG_LOG = EngagementAgent.class.getSimpleName();
    private static final String PREFERENCES = "engagement.agent";
    private static final String KEY_DEVICE_ID = "deviceId";

    private static EngagementAgent instance;

    private final Context context;
    private EngagementConfiguration configuration;
    private String currentActivity;

    /**
     * Receives an asynchronous result of the agent.
     */
    public interface Callback<T> {
        void onResult(T result);
    }

    private EngagementAgent(Context context) {
        this.context = context;
    }

    /**
     * Returns the agent of the application the context belongs to.
     */
    public static synchronized EngagementAgent getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new EngagementAgent(appContext != null ? appContext : context);
        }
        return instance;
    }

    /** Starts the agent with the configuration. */
    public synchronized void init(EngagementConfiguration configuration) {
        this.configuration = configuration;
        report("init", configuration.getConnectionString() != null ? "configured" : "no connection string", null);
    }

    /** Reports that the user is now in the named activity (starting a session if none runs). */
    public synchronized void startActivity(Activity activity, String activityName, Bundle extras) {
        currentActivity = activityName;
        report("startActivity", activityName, extras);
    }

    /** Reports that the user left the current activity. */
    public synchronized void endActivity() {
        report("endActivity", currentActivity, null);
        currentActivity = null;
    }

    /** Reports a standalone event. */
    public void sendEvent(String name, Bundle extras) {
        report("event", name, extras);
    }

    /** Reports a standalone error. */
    public void sendError(String name, Bundle extras) {
        report("error", name, extras);
    }

    /** Reports an event of the current session. */
    public void sendSessionEvent(String name, Bundle extras) {
        report("sessionEvent", name, extras);
    }

    /** Reports an error of the current session. */
    public void sendSessionError(String name, Bundle extras) {
        report("sessionError", name, extras);
    }

    /** Reports that a job started. */
    public void startJob(String name, Bundle extras) {
        report("startJob", name, extras);
    }

    /** Reports an event of a running job. */
    public void sendJobEvent(String name, String jobName, Bundle extras) {
        report("jobEvent", jobName + "/" + name, extras);
    }

    /** Reports an error of a running job. */
    public void sendJobError(String name, String jobName, Bundle extras) {
        report("jobError", jobName + "/" + name, extras);
    }

    /** Reports that a job ended. */
    public void endJob(String name) {
        report("endJob", name, null);
    }

    /** Reports app info (key/value tags of the device). */
    public void sendAppInfo(Bundle appInfo) {
        report("appInfo", null, appInfo);
    }

    /**
     * Gives the device id to the callback, on the calling thread.
     */
    public void getDeviceId(Callback<String> callback) {
        callback.onResult(getOrCreateDeviceId());
    }

    private synchronized String getOrCreateDeviceId() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    private void report(String kind, String name, Bundle extras) {
        Log.d(TAG_LOG, kind + (name != null ? " " + name : "") + (extras != null ? " " + extras : ""));
    }
}
