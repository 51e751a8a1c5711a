package com.gallavio.client.monitor;

import java.util.HashMap;

/**
 * Minimal reporting contract; Monitor extends it with screen, session, error and job calls.
 */
public interface BaseMonitor {
    /**
     * Log a new application info event.
     * @param key the event key
     * @param value the event value
     */
    public void sendAppInfo(String key, long value);
    public void sendAppInfo(String key, String value);

    /**
     * Log a new application error.
     * @param key the event key
     * @param value the event value
     */
    public void sendAppError(String key, HashMap<String, String> value);

    /**
     * Log a new event to the monitor
     */
    void sendEvent(String event_title);
}
