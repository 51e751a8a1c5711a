// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics): the served
// AARs need AndroidX, which clashes with the support library this app uses. There is no analytics
// backend here: events and user properties are written to the Android log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Logs analytics events and user properties.
 */
public class FirebaseAnalytics {

    private static final String TAG_LOG = FirebaseAnalytics.class.getSimpleName();

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /**
     * Returns the analytics instance of the application the context belongs to.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Logs an event with its parameters (which may be null).
     */
    public void logEvent(String name, Bundle params) {
        Log.d(TAG_LOG, "event " + name + (params != null ? " " + params : ""));
    }

    /**
     * Sets a user property; a null value clears it.
     */
    public void setUserProperty(String name, String value) {
        Log.d(TAG_LOG, "user property " + name + "=" + value);
    }
}
