/*
 * Fans monitoring calls out to a list of AndroidMonitor instances: each override loops over the
 * list and calls the same method with the same arguments, so one MultiMonitor can stand where a
 * single monitor is expected. The order of the list is the order in which the monitors receive
 * each call. setAppContext also runs the inherited implementation, and getMonitorId answers for
 * itself; the other overrides only forward.
 */
package com.gallavio.android.monitor.multimonitor;

import android.content.Context;

import com.gallavio.android.monitor.AndroidMonitor;
import com.gallavio.client.ui.Screen;

import java.util.HashMap;
import java.util.List;

/**
 * A monitor that passes every call on to each of its monitors, in order.
 */
public class MultiMonitor extends AndroidMonitor {

    /**
     * Held as passed in; with an empty list the forwarding overrides do nothing.
     */
    private final List<AndroidMonitor> monitors;

    public MultiMonitor(List<AndroidMonitor> monitors) {
        this.monitors = monitors;
    }

    @Override
    public void setAppContext(Context context) {
        // The context is stored through the superclass first, then passed to each child, so this
        // monitor and all of its children hold the same context.
        super.setAppContext(context);
        for (AndroidMonitor monitor : monitors) {
            monitor.setAppContext(context);
        }
    }

    @Override
    public String getMonitorId() {
        // Reports its own id, not any child's, however many monitors it wraps.
        return MONITOR_MULTI;
    }

    @Override
    public void init() {
        // Children are initialized in list order; an exception from one ends the loop, and the
        // monitors after it are not initialized. The same holds for every forwarding loop below.
        for (AndroidMonitor monitor : monitors) {
            monitor.init();
        }
    }

    @Override
    public void onActivityResumed(Screen screen) {
        // Each overload of onActivityResumed forwards to the same overload on the children, so a
        // child sees exactly the arguments the caller passed.
        for (AndroidMonitor monitor : monitors) {
            monitor.onActivityResumed(screen);
        }
    }

    @Override
    public void onActivityResumed(Screen screen, HashMap<String, String> params) {
        for (AndroidMonitor monitor : monitors) {
            monitor.onActivityResumed(screen, params);
        }
    }

    @Override
    public void onActivityResumed(Screen screen, String screenNameOnAnalytics, HashMap<String, String> params) {
        for (AndroidMonitor monitor : monitors) {
            monitor.onActivityResumed(screen, screenNameOnAnalytics, params);
        }
    }

    @Override
    public void onActivityPaused(Screen screen) {
        for (AndroidMonitor monitor : monitors) {
            monitor.onActivityPaused(screen);
        }
    }

    @Override
    public void sendEvent(String eventTitle, HashMap<String, String> extraParams) {
        // The same map object goes to every child, so a child that changes extraParams changes
        // what the children after it receive.
        for (AndroidMonitor monitor : monitors) {
            monitor.sendEvent(eventTitle, extraParams);
        }
    }

    @Override
    public void sendEvent(String eventTitle) {
        for (AndroidMonitor monitor : monitors) {
            monitor.sendEvent(eventTitle);
        }
    }

    @Override
    public void sendSessionEvent(String sessionEventTitle, HashMap<String, String> extraParams) {
        for (AndroidMonitor monitor : monitors) {
            monitor.sendSessionEvent(sessionEventTitle, extraParams);
        }
    }

    @Override
    public void sendSessionError(String sessionErrorTitle, HashMap<String, String> extraParams) {
        for (AndroidMonitor monitor : monitors) {
            monitor.sendSessionError(sessionErrorTitle, extraParams);
        }
    }

    @Override
    public void sendError(String errorTitle, HashMap<String, String> extraParams) {
        for (AndroidMonitor monitor : monitors) {
            monitor.sendError(errorTitle, extraParams);
        }
    }

    @Override
    public void startJob(String jobTitle, HashMap<String, String> extraParams) {
        // Job calls are forwarded one at a time, so each child sees startJob, the job events and
        // endJob in the order the caller makes them.
        for (AndroidMonitor monitor : monitors) {
            monitor.startJob(jobTitle, extraParams);
        }
    }

    @Override
    public void sendJobEvent(String jobEvent, String jobTitle, HashMap<String, String> extraParams) {
        for (AndroidMonitor monitor : monitors) {
            monitor.sendJobEvent(jobEvent, jobTitle, extraParams);
        }
    }

    @Override
    public void sendJobError(String jobError, String jobTitle, HashMap<String, String> extraParams) {
        for (AndroidMonitor monitor : monitors) {
            monitor.sendJobError(jobError, jobTitle, extraParams);
        }
    }

    @Override
    public void endJob(String jobTitle) {
        for (AndroidMonitor monitor : monitors) {
            monitor.endJob(jobTitle);
        }
    }

    @Override
    public void sendAppInfo(String key, long value) {
        for (AndroidMonitor monitor : monitors) {
            monitor.sendAppInfo(key, value);
        }
    }

    @Override
    public void sendAppInfo(String key, String value) {
        for (AndroidMonitor monitor : monitors) {
            monitor.sendAppInfo(key, value);
        }
    }

    @Override
    public void sendAppError(String key, HashMap<String, String> value) {
        for (AndroidMonitor monitor : monitors) {
            monitor.sendAppError(key, value);
        }
    }
}
