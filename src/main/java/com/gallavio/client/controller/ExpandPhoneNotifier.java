package com.gallavio.client.controller;

import com.gallavio.platform.PlatformFactory;

/**
 * Trigger for the space saver notification.
 */
public class ExpandPhoneNotifier extends NotificationTrigger {
    private static final String TAG_LOG = ExpandPhoneNotifier.class.getSimpleName();

    public ExpandPhoneNotifier(Controller controller) {

        this(controller, new NotificationTriggerCallback(() -> {
            NotificationController notificationController = controller.getNotificationController();
            notificationController.showNotificationSpaceSaverNormal();
        }, true));

    }

    public ExpandPhoneNotifier(Controller controller, NotificationTriggerCallback callback) {
        super(controller, callback);
    }

    @Override
    public void trigger() {
        triggerCallback();
    }

    @Override
    public boolean isEnabled() {
        // Alerts only when the user left them on, the device is not already low on space, and
        // freeing space could reach the alert threshold.
        return controller.getConfiguration().isExpandPhoneAlertEnabled() &&
                !isOverQuota() && isCanHelpUser();
    }

    /**
     * Defines whether using Free up Space is useful for this user. A reason is that we can help the
     * user to freeing enough space to pass below the "low space" threshold.
     * We check by comparing total released bytes to the threshold currently used to file
     * automatic notifications.
     */
    protected boolean isCanHelpUser() {
        long totalFreeableSpace = PlatformFactory.getSpaceSaver().computeSpaceSaverInfo().getSpace();
        // Equal values pass. For example, a threshold of 500 passes with 500 freeable and fails
        // with 499.
        return totalFreeableSpace >= Controller.getInstance().getCustomization().getExpandPhoneAlertThreshold();
    }

    /**
     * Defines whether the device is currently low on space
     */
    protected boolean isOverQuota() {
        return PlatformFactory.getSpaceSaver().isLowSpace();
    }
}
