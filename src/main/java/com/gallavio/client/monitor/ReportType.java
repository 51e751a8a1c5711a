/*
 * Kinds of calls MockMonitor records in each ReportEntry.
 */
package com.gallavio.client.monitor;

public enum ReportType {

    EVENT,
    ACTIVITY_PAUSE,
    ACTIVITY_RESUME,
    APP_INFO,
    APP_ERROR;

}
