/*
 * Reacts to family model change messages by comparing the member user ids of the old and new
 * models and showing a new-members notification when the new model has ids the old one lacked. A
 * change from an empty old model is skipped, so it raises no notification. Each notification goes
 * through a fresh NotificationController built from the stored controller.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class FamilyModelMessageHandler implements BusMessageHandler {

    private Controller controller;

    public FamilyModelMessageHandler(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof FamilyModelChangeBusMessage) {
            FamilyModelChangeBusMessage familyModelMessage = (FamilyModelChangeBusMessage) message;
            handleFamilyModelChangeBusMessage(familyModelMessage);
        }
    }

    private void handleFamilyModelChangeBusMessage(FamilyModelChangeBusMessage message) {
        FamilyModel newModel = message.getNewModel();
        FamilyModel oldModel = message.getOldModel();
        if(!oldModel.isEmpty()){
            Set<String> newUserIds = newIdsInModel(oldModel, newModel);
            if(!newUserIds.isEmpty()) {
                notifyNewUsersInFamily(newModel, newUserIds);
            }
        }
    }

    /**
     * Set difference, new minus old: old {a,b} and new {b,c} give {c}, and removed members are not
     * reported; it returns the set built from newModel, so neither model is altered.
     */
    protected Set<String> newIdsInModel(FamilyModel oldModel, FamilyModel newModel) {
        Set<String> oldModelIds = extractUserIds(oldModel);
        Set<String> newModelIds = extractUserIds(newModel);
        newModelIds.removeAll(oldModelIds);
        return newModelIds;
    }

    private Set<String> extractUserIds(FamilyModel model) {
        // Duplicate user ids among members collapse into one entry.
        Set<String> result = new HashSet<String>();
        Vector<FamilyModel.FamilyMember> members = model.getMembers();
        for (FamilyModel.FamilyMember familyMember : members) {
            result.add(familyMember.getUserId());
        }
        return result;
    }

    /**
     * Shows one notification for the whole set, using neither the model nor the ids, so one new
     * member and many give the same notification; being protected, a subclass may override it.
     */
    protected void notifyNewUsersInFamily(FamilyModel model, Set<String> userIds) {
        showNewMembersNotification();
    }

    /**
     * Returns the first member whose user id equals id, or null; a member with a null user id
     * makes equals throw NullPointerException.
     */
    private FamilyModel.FamilyMember findUserById(String id, FamilyModel model) {
        Vector<FamilyModel.FamilyMember> members = model.getMembers();
        for (FamilyModel.FamilyMember currMember : members) {
            if(currMember.getUserId().equals(id)){
                return currMember;
            }
        }
        return null;
    }

    /**
     * Builds a new NotificationController on each call, as showNewMembersNotification does.
     */
    protected void showNewMemberNotification(String username) {
        NotificationController notificationController = new NotificationController(controller);
        notificationController.showNotificationNewMemberInYourFamily(username);
    }

    protected void showNewMembersNotification() {
        NotificationController notificationController = new NotificationController(controller);
        notificationController.showNotificationNewMembersInYourFamily();
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
