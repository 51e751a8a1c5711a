/*
 * Base for notifiers that each decide through isEnabled whether they apply and through trigger
 * what they do. triggerCallback runs the caller's Runnable and, when the callback asks for it,
 * records the current time as the last alert, clears the highlight-dismissed flag and saves the
 * configuration. isLastNotificationOlderThanAWeek reads that stored time back and compares it
 * against one week.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;

public abstract class NotificationTrigger {

    /**
     * 1000*60*60*24*7 = 604,800,000, computed in int arithmetic and still below Integer.MAX_VALUE
     * before widening to long.
     */
    public static final long ONE_WEEK_MILLIS = 1000*60*60*24*7;

    private static final String TAG_LOG = NotificationTrigger.class.getSimpleName();
    Controller controller;
    Configuration configuration;
    NotificationTriggerCallback callback;

    public NotificationTrigger(Controller controller, NotificationTriggerCallback callback) {
        this.controller = controller;
        // triggerCallback dereferences the callback, so it must be non-null before that method
        // runs.
        this.configuration = controller.getConfiguration();
        this.callback = callback;
    }

    public abstract boolean isEnabled();
    public abstract void trigger();

    void triggerCallback() {
        callback.execute();
        if(callback.getUpdateTimestamp()) {
            // Reached only after the Runnable returns normally; if the Runnable throws, the
            // timestamp and the flag are left unchanged.
            configuration.setLastNativeNotificationUserAlertTimestamp(System.currentTimeMillis());
            configuration.setHighlightNotificationDismissed(false);
            configuration.save();
        }
    }

    public boolean isLastNotificationOlderThanAWeek() {
        long lastNativeNotificationUserAlert = controller.getConfiguration().getLastNativeNotificationUserAlertTimestamp();
        // Strictly greater: an alert exactly 604,800,000 ms ago gives false, and one 8 days ago
        // (691,200,000 ms) gives true; the timestamp is read through the controller rather than
        // the cached field.
        final boolean lastCheckOccioredMoreThanWeekAgo = System.currentTimeMillis() - lastNativeNotificationUserAlert > ONE_WEEK_MILLIS;
        Log.info(TAG_LOG, () -> "This check was done more than a week ago: " + lastCheckOccioredMoreThanWeekAgo);
        return lastCheckOccioredMoreThanWeekAgo;
    }

    public static class NotificationTriggerCallback {

        Runnable runnable;
        /**
         * When false, triggerCallback runs the Runnable without touching the stored alert
         * timestamp.
         */
        boolean updateTimestamp;

        /**
         * Defines a callback that will run after the message
         * is displayed
         * @param runnable
         * @param updateTimestamp
         */
        public NotificationTriggerCallback(Runnable runnable, boolean updateTimestamp) {
            this.runnable = runnable;
            this.updateTimestamp = updateTimestamp;
        }

        protected boolean getUpdateTimestamp() {
            return this.updateTimestamp;
        }

        protected void execute() {
            this.runnable.run();
        }
    }
}
