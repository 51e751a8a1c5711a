/*
 * Base class for Android monitors that adds a holder for an application Context on top of the
 * Monitor interface. It also supplies a shared list of screen classes that subclasses leave out of
 * screen reporting. The context is set from outside, as MonitorFactory does on the MultiMonitor,
 * and subclasses read it through getAppContext.
 */
package com.gallavio.android.monitor;

import android.content.Context;

import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidOpenTrackScreen;
import com.gallavio.android.activities.SimpleEditProfileActivity;
import com.gallavio.android.activities.TrackPlaybackQuestion;
import com.gallavio.client.monitor.Monitor;
import com.gallavio.client.ui.OAuth2WebViewScreen;
import com.gallavio.client.ui.SplashScreen;

import java.util.ArrayList;
import java.util.List;

public abstract class AndroidMonitor implements Monitor {

    protected Context appContext;

    public void setAppContext(Context context) {
        this.appContext = context;
    }

    public Context getAppContext() {
        return this.appContext;
    }

    /**
     * Builds a new list on every call, so a caller may keep or change it without affecting others.
     * AzureMonitor turns these classes into engagement names and skips resume reports for them.
     */
    protected static List<Class> getIgnoredScreens() {
        List<Class> result = new ArrayList<Class>();
        result.add(AndroidOpenTrackScreen.class);
        result.add(AndroidMainScreen.class);
        result.add(OAuth2WebViewScreen.class);
        result.add(AndroidDebugToolScreen.class);
        result.add(SplashScreen.class);
        result.add(SimpleEditProfileActivity.class);
        result.add(TrackPlaybackQuestion.class);
        return result;
    }
}
