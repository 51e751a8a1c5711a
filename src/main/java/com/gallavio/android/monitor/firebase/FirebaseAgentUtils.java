/*
 * Forwards analytics events and user properties to Firebase Analytics through one shared instance
 * reached by getInstance. Each send first refreshes the cached FirebaseAnalytics handle. The
 * handle comes from the given activity or, when none is given, from the context stored by
 * setAppContext, so setAppContext must run before sendEvent or sendAppInfo. When the handle is
 * null, the call is dropped and an error is logged instead.
 */
package com.gallavio.android.monitor.firebase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.gallavio.util.Log;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAgentUtils {
    private static final String TAG_LOG = FirebaseAgentUtils.class.getSimpleName();

    private static FirebaseAgentUtils instance = null;

    protected FirebaseAgentUtils() {
    }

    // Instance management
    public static FirebaseAgentUtils getInstance() {
        // Created lazily on the first call, and later calls return the same object, so a context
        // set through setAppContext stays visible to every caller.
        if(instance == null) {
            instance = new FirebaseAgentUtils();
        }
        return instance;
    }

    private Context appContext;

    private FirebaseAnalytics mFA;

    public void startActivity(Activity activity, String nameOnEngagement, Bundle extras) {

    }

    public void resumeActivity(Activity activity, String nameOnEngagement, Bundle extras) {
        // Passing the activity makes the handle come from it rather than from appContext.
        getFirebaseAnalytics(activity);
        if (mFA != null) {
            mFA.logEvent(nameOnEngagement, extras);
        } else {
            Log.error(TAG_LOG, ()-> "FirebaseAnalytics object null");
        }
    }

    /**
     * Sends an event with the specified event title
     *
     * @param event_title: the title to use to represent the specified event
     * @param extras: additional parameters of the event
     */
    public void sendEvent(String event_title, Bundle extras) {
        getFirebaseAnalytics(null);
        if (mFA != null) {
            mFA.logEvent(event_title, extras);
        } else {
            Log.error(TAG_LOG, ()-> "FirebaseAnalytics object null");
        }
    }

    /**
     * Sets the specified value as a Firebase Analytics user property.
     */
    public void sendAppInfo(String key, long value) {
        // The number is sent as its decimal text, for example 42 becomes "42", because
        // setUserProperty takes a string value.
        this.sendAppInfo(key, String.valueOf(value));
    }

    public void sendAppInfo(String key, String value) {
        getFirebaseAnalytics(null);
        if (mFA != null) {
            mFA.setUserProperty(key, value);
        } else {
            Log.error(TAG_LOG, ()-> "FirebaseAnalytics object null");
        }
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    private void getFirebaseAnalytics(Activity act) {
        // A null activity falls back to appContext, which stays null until setAppContext has been
        // called.
        if (act == null) mFA = FirebaseAnalytics.getInstance(appContext);
        else mFA = FirebaseAnalytics.getInstance(act);
    }

}
