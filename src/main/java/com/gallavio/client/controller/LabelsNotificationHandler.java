/*
 * Collects new-member and new-item events per label and later turns them into user notifications
 * in one batch. Each add call finds or creates the entry for the label's guid, and duplicate user
 * or item ids are ignored. notifyLabels shows at most one item notification and one member
 * notification per label, lets only the first notification shown play a sound, then clears all
 * pending state.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LabelsNotificationHandler implements ILabelsNotificationHandler {

    public static final String LABEL_NOTIFICATION_TYPE   = "LABEL_NOTIFICATION_TYPE";
    public static final String USER_NOTIFICATION_TYPE    = "USER_NOTIFICATION_TYPE";
    public static final String ITEM_NOTIFICATION_TYPE    = "ITEM_NOTIFICATION_TYPE";
    public static final String LABEL_ID_FROM_NOTIFICATION= "LABEL_ID_FROM_NOTIFICATION";

    /**
     * Keyed by label guid; holds pending events until notifyLabels clears them.
     */
    private Map<String, LabelNotification> labelNotificationsMap;
    private NotificationController notificationController;

    public class LabelNotification {
        private List<String> newUsers;
        private List<String> newItems;
        /**
         * The Label object from the first event for a guid is kept; later events with the same
         * guid do not replace it.
         */
        private Label label;

        LabelNotification(Label label) {
            this.label = label;
            newUsers = new ArrayList<String>();
            newItems = new ArrayList<String>();
        }

        void addNewUser(String userId) {
            // The linear contains check keeps each id once per label.
            if (!newUsers.contains(userId)) {
                newUsers.add(userId);
            }
        }

        void addNewItem(String newItem) {
            if (!newItems.contains(newItem)) {
                newItems.add(newItem);
            }
        }

        public List<String> getNewUsers() {
            return newUsers;
        }

        public List<String> getNewItems() {
            return newItems;
        }

        public Label getLabel() {
            return label;
        }
    }

    public static ILabelsNotificationHandler getNewInstance() {
        return new LabelsNotificationHandler(new NotificationController(Controller.getInstance()));
    }

    public LabelsNotificationHandler(NotificationController notificationController) {
        labelNotificationsMap = new HashMap<String, LabelNotification>();
        this.notificationController = notificationController;
    }

    @Override
    public void addNewUserForLabel(Label label, String userId) {
        // Entries are created on first use, so a label appears here only after at least one event.
        if (!labelNotificationsMap.containsKey(label.getGuid())) {
            labelNotificationsMap.put(label.getGuid(), new LabelNotification(label));
        }

        labelNotificationsMap.get(label.getGuid()).addNewUser(userId);
    }

    @Override
    public void addNewItemForLabel(Label label, String itemGuid) {
        if (!labelNotificationsMap.containsKey(label.getGuid())) {
            labelNotificationsMap.put(label.getGuid(), new LabelNotification(label));
        }

        labelNotificationsMap.get(label.getGuid()).addNewItem(itemGuid);
    }

    @Override
    public List<LabelNotification> getAllPendingNotifications() {
        // The list is a fresh copy, but its entries are the live notification objects.
        return new ArrayList<LabelNotification>(labelNotificationsMap.values());
    }

    @Override
    public void notifyLabels() {

        // Only the first notification shown in a batch sounds; HashMap iteration order decides
        // which label that is.
        boolean makeSound = true;

        for (String labelGuid : labelNotificationsMap.keySet()) {

            LabelNotification labelNotification = labelNotificationsMap.get(labelGuid);
            Label labelObj = labelNotification.getLabel();

            if (!labelNotification.getNewItems().isEmpty()) {
                notificationController.showNotificationNewItemsIntoLabel(labelObj, makeSound);
                makeSound = false;
            }

            if (!labelNotification.getNewUsers().isEmpty()) {
                notificationController.showNotificationNewUsersJoinedLabel(labelObj, labelNotification.getNewUsers(), makeSound);
                makeSound = false;
            }
        }
        // Clearing after the loop means each event is notified once; new events start a fresh
        // batch.
        labelNotificationsMap.clear();
    }
}
