/*
 * Tracks whether the configuration changes while the watch folder selection screen is visible, and
 * sends one monitoring event when the screen is paused after a change. screenResume subscribes to
 * configuration change messages on the bus and clears the flag, receiveMessage sets it, and
 * screenPause unsubscribes and reports.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * Controls the interaction between the screen for watch folder selection and
 * other parts of the system.
 */
public class WatchFolderSelectionScreenController implements BusMessageHandler {
    
    /** TAG for log */
    private static final String TAG_LOG = WatchFolderSelectionScreenController.class.getSimpleName();
    
    /**
     * Cleared on every resume, so only changes made during the latest visit to the screen are
     * reported.
     */
    private boolean configurationChanged;
    
    public void screenResume() {
        Bus.getInstance().registerMessageHandler(
                Configuration.ConfigurationChangeMessage.class, this);
        configurationChanged = false;
    }
    
    public void screenPause() {        
        Bus.getInstance().unregisterMessageHandler(
                Configuration.ConfigurationChangeMessage.class, this);
        // A single event is sent no matter how many change messages arrived.
        if (configurationChanged) {
            reportConfigurationChangedToAnalytics();
        }
    }

    private void reportConfigurationChangedToAnalytics() {
        Controller controller = Controller.getInstance();
        Log.debug(TAG_LOG, "Auto-Upload configuration changed is reported.");
        // The event tag is the localized text stored under monitor_tag_watchfolder_conf_changed.
        String tag = controller.getLocalization().getLanguage("monitor_tag_watchfolder_conf_changed");
        controller.getMonitor().sendEvent(tag);
    }

    public void receiveMessage(BusMessage message) {
        if (message instanceof Configuration.ConfigurationChangeMessage) {
            handleConfigurationChangedMessage();
        }
    }

    private void handleConfigurationChangedMessage() {
        Log.debug(TAG_LOG, "Configuration has been changed");
        configurationChanged = true;
    }

    /**
     * Returning false asks the bus not to use a separate thread for this handler.
     */
    public boolean runOnSeparateThread() {
        return false;
    }
   
}
