package com.gallavio.client.refreshable;

/**
 * Tells whether a refreshable source or plug-in is running.
 */
public interface RefreshablePluginMonitor {

    /**
     * Implementations return true while the monitored work is still in progress.
     */
    boolean isRunning();

}
