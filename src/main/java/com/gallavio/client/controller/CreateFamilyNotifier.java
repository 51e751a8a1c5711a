/*
 * Shows a create-your-family notification through the controller's notification controller, and
 * reports itself enabled only when the family side-menu alert setting is on and no family exists
 * yet.
 */
package com.gallavio.client.controller;

public class CreateFamilyNotifier extends NotificationTrigger {

    public CreateFamilyNotifier(Controller c) {
        this(c, new NotificationTrigger.NotificationTriggerCallback(() -> {
            NotificationController nc = c.getNotificationController();
            nc.showNotificationCreateYourFamily();
        }, true));
    }

    /**
     * Lets a different callback be supplied in place of the default one that shows the
     * notification.
     */
    public CreateFamilyNotifier(Controller c, NotificationTrigger.NotificationTriggerCallback callback) {
        super(c, callback);
    }

    // Nothing else to do in the trigger, so call the implementation directly
    @Override
    public void trigger() {
        triggerCallback();
    }

    @Override
    public boolean isEnabled() {
        return controller.getConfiguration().isFamilyCreateSidemenuAlertCheckBoxStatusEnabled()
                && !FamilyHelper.getInstance().familyExists();
    }
}
