package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;

import java.util.HashMap;

/**
 * This class handles notification round robin between available native notifications trigger.
 * We try to trigger notifications according round robin specification (the one following the
 * last executed notification).
 * Maintains the config parameters for internal handling
 */
public class RoundRobinNativeNotificationHandler {

    private static final String TAG_LOG = RoundRobinNativeNotificationHandler.class.getSimpleName();

    private HashMap<NotificationTriggerFactory.Type, NotificationTrigger> notificationProviders;

    /**
     * The configuration is fetched from the Controller singleton on every call, not stored, so
     * this always uses whatever configuration the Controller holds at the time.
     */
    private Configuration getConfiguration() {
        return Controller.getInstance().getConfiguration();
    }

    public RoundRobinNativeNotificationHandler(Controller controller) {
        notificationProviders = NotificationTriggerFactory.getNotificationsProvidersMap(controller);
    }

    /**
     * Triggers the check if the native notification are to be sent and if is to be sent,
     * sends them, if not nothing happen
     */
    public void checkAndNotifyIfNeeded() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Running native notification checker");
        }
        // The type after the stored last one is the next to try. The stored value must not be
        // null, since its ordinal is read.
        NotificationTriggerFactory.Type last = getConfiguration().getLastNativeNotificationUserAlertType();
        NotificationTriggerFactory.Type notificationExpected = nextNotificationTypeExpected(last);
        // The last type is stored only when the check passes, so a type that is enabled but
        // notified less than a week ago blocks the rotation. Later runs retry the same type.
        if (isWeeklyCheckPassed(notificationExpected)) {
            Log.debug(TAG_LOG, "Handling native notification for type: " + notificationExpected);
            handleNativeNotification(notificationExpected);
            getConfiguration().setLastNativeNotificationUserAlertType(notificationExpected);
            getConfiguration().save();
        }
    }

    /**
     * If existing trigger then triggers it if enabled
     */
    private void handleNativeNotification(NotificationTriggerFactory.Type type) {
        if(notificationProviders.containsKey(type)) {
            NotificationTrigger notificationTrigger = notificationProviders.get(type);
            if (notificationTrigger.isEnabled()) {
                notificationTrigger.trigger();
            }
        }
    }

    private NotificationTriggerFactory.Type nextNotificationTypeExpected(NotificationTriggerFactory.Type notificationType) {
        // Wraps around the enum, so the last constant is followed by the first. Example: with 3
        // types, ordinal 2 gives (2 + 1) % 3 = 0.
        int next = (notificationType.ordinal() + 1) % NotificationTriggerFactory.Type.values().length;
        return NotificationTriggerFactory.Type.values()[next];
    }

    /**
     * Checks if the last notification of the desired type is older than a week.
     * If the trigger is disabled, the type is saved as the last notification alert type.
     * @return true if the last notification passed was a week ago so we can trigger again
     * false if the last was produced in the last week or the trigger is disabled.
     */
    private boolean isWeeklyCheckPassed(NotificationTriggerFactory.Type type) {
        NotificationTrigger notificationTrigger = notificationProviders.get(type);
        boolean checkPassed;
        // Storing a disabled type here makes the next run move on to the following type instead of
        // retrying this one forever.
        if (!notificationTrigger.isEnabled()) {
            Log.debug(TAG_LOG, "Checkbox is disabled blocking notification and saving last notification alert type");
            getConfiguration().setLastNativeNotificationUserAlertType(type);
            getConfiguration().save();
            checkPassed = false;
        } else {
            checkPassed = notificationTrigger.isLastNotificationOlderThanAWeek();
        }
        return checkPassed;
    }
}
