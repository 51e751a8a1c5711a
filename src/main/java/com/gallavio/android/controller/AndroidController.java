/*
 * Builds the app controller by passing every common manager to Controller. It also keeps the
 * display manager under its Android type and replaces the inherited monitor with an Android
 * monitor. That monitor is chosen from the customization and bound to the application context.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.monitor.AndroidMonitor;
import com.gallavio.android.monitor.MonitorFactory;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NetworkOperationsReporter;
import com.gallavio.client.controller.Store;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.MediaContentResolver;
import com.gallavio.client.source.WatchFolderController;

/**
 * The Android controller: the one Controller of the process, built by AppInitializer. Besides the
 * common managers it holds the Android display manager and the analytics monitor that the
 * resources choose.
 */
public class AndroidController extends Controller {

    /**
     * This is the same object handed to the superclass as its display manager, kept with its
     * Android type so callers need no cast.
     */
    private final AndroidDisplayManager androidDisplayManager;

    public AndroidController(Configuration configuration, AndroidCustomization customization,
            Localization localization, RefreshablePluginManager refreshablePluginManager,
            AndroidDisplayManager displayManager, NetworkTaskExecutor networkTaskExecutor,
            DownloadMonitor downloadMonitor, NetworkOperationsReporter operationsReporter,
            MediaContentResolver contentResolver, WatchFolderController watchFolderController,
            Store store, Context appContext) {
        super(configuration, customization, localization, refreshablePluginManager, displayManager,
                networkTaskExecutor, downloadMonitor, operationsReporter, contentResolver,
                watchFolderController, store);
        this.androidDisplayManager = displayManager;
        // MonitorFactory picks the monitor from the customization's custom monitor setting, and it
        // gets the application context before it is stored. This runs after super(...), so the
        // monitor field holds the inherited value until the superclass constructor has returned.
        AndroidMonitor androidMonitor = MonitorFactory.getMonitorByFactory(appContext, customization.getCustomMonitor());
        androidMonitor.setAppContext(appContext);
        this.monitor = androidMonitor;
    }

    /**
     * Returns the very instance passed to the constructor.
     */
    public AndroidDisplayManager getAndroidDisplayManager() {
        return androidDisplayManager;
    }
}
