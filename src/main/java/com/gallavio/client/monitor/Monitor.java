/*
 * Contract for a monitoring backend. String constants name the available backends, and init sets
 * the monitor up. The methods report screen resume and pause, events, session events and errors,
 * and the start, events, errors and end of named jobs. These sit on top of the app info and event
 * calls inherited from BaseMonitor.
 */
package com.gallavio.client.monitor;

import com.gallavio.client.ui.Screen;

import java.util.HashMap;

public interface Monitor extends BaseMonitor {

    public static final String MONITOR_EMPTY_ID   = "EMPTY";
    public static final String MONITOR_CAPPTAIN_ID= "CAPPTAIN";
    public static final String MONITOR_FIREBASE   = "FIREBASE";
    public static final String MONITOR_AZURE_ID = "AZURE";
    public static final String MONITOR_MULTI  = "MULTI";

    /**
     * Initialize the monitor and event queue
     */
    public void init() ;
    public String getMonitorId() ;

    // Activity

    public void onActivityResumed(Screen screen);
    public void onActivityResumed(Screen screen, HashMap<String, String> params);
    public void onActivityResumed(Screen screen, String screenNameOnAnalytics, HashMap<String, String> params);
    public void onActivityPaused(Screen screen);

    // Events

    public void sendEvent(String event_title, HashMap<String, String> extra_params);
    public void sendSessionEvent(String session_event_title, HashMap<String, String> extra_params);
    public void sendSessionError(String session_error_title, HashMap<String, String> extra_params);
    public void sendError(String error_title, HashMap<String, String> extra_params);

    /**
     * A job is keyed by its title: job events and errors name the job they belong to, and endJob
     * takes only the title.
     */
    public void startJob(String job_title, HashMap<String, String> extra_params);
    public void sendJobEvent(String job_event, String job_title, HashMap<String, String> extra_params);
    public void sendJobError(String job_error, String job_title,  HashMap<String, String> extra_params);
    public void endJob(String job_title);

}
