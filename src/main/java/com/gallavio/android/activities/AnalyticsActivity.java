/*
 * Base activity that reports each resume, with extra key-value data, and each pause to the monitor
 * taken from Controller.getInstance() in onCreate; subclasses change the resume data by replacing
 * resumeAnalyticsBundleProvider.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;

import com.gallavio.android.AnalyticsBundleProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.monitor.Monitor;
import com.gallavio.client.ui.Screen;

import java.util.HashMap;

/**
 * Activity responsible for reporting analytics events when activities are resumed
 * and/or paused.
 * 
 *
 */
public class AnalyticsActivity extends Activity {

    protected Monitor monitor;

    /**
     * Defaults to a provider of an empty map, so resumes report no extras unless a subclass swaps
     * it.
     */
    protected AnalyticsBundleProvider resumeAnalyticsBundleProvider = new EmptyAnalyticsBundleProvider();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        monitor = Controller.getInstance().getMonitor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (monitor != null) {
            HashMap<String, String> extras = resumeAnalyticsBundleProvider.generateBundle();
            // Casts this to Screen, so a subclass must implement Screen or resuming throws
            // ClassCastException; with a null monitor, nothing is reported.
            monitor.onActivityResumed((Screen)this, extras);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (monitor != null) {
            monitor.onActivityPaused((Screen)this);
        }
    }

    static class EmptyAnalyticsBundleProvider implements AnalyticsBundleProvider {
        @Override
        public HashMap<String, String> generateBundle() {
            return new HashMap<String, String>();
        }
    }
}
