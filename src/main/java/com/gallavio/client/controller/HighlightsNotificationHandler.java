package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.Label;

/**
 * This class computes if the device should receive a new notification for this highlight.
 */
public class HighlightsNotificationHandler { 
   
    private Controller controller;
    
    /** Once every three days we can emit one highlight notification */
    private static final long HIGHLIGHT_NOTIFICATION_THROUGHPUT_LIMIT = 259200000L; // 3 days.
    private Configuration configuration;

    public HighlightsNotificationHandler(Controller controller) {
        this.controller = controller;
        configuration = controller.getConfiguration();
    }

    public void notifyNewHighlight(Label newHighlight) {
        long currentNotificationTimestamp = System.currentTimeMillis();
        long lastNotificationTimestamp = configuration.getLastHighlightNotificationTimestamp();
        // Let's check the throughput to see if we can show a notification 
        if (currentNotificationTimestamp > lastNotificationTimestamp + HIGHLIGHT_NOTIFICATION_THROUGHPUT_LIMIT) {
            showNewHighlightNotification(newHighlight);
        }
    }

    private void showNewHighlightNotification(Label highlightLabel) {
        NotificationController notificationController = new NotificationController(controller);
        notificationController.showNotificationNewHighlgiht(highlightLabel);
        updateConfiguration();
    }

    /**
     * The timestamp moves only when a notification is actually shown, so suppressed highlights
     * don't extend the window.
     */
    private void updateConfiguration() {
        configuration.setLastHighlightNotificationTimestamp(System.currentTimeMillis());
        configuration.save();
    }

}
