package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

import java.util.List;

/**
 * Collects what changed in the shared albums during a labels sync and tells the user at the end.
 */
public interface ILabelsNotificationHandler {

    void addNewItemForLabel(Label label, String itemGuid);

    void addNewUserForLabel(Label label, String userId);

    void notifyLabels();

    /**
     * The changes collected and not yet notified.
     */
    List<LabelsNotificationHandler.LabelNotification> getAllPendingNotifications();
}
