package com.gallavio.client.source.family;

import com.gallavio.util.bus.BusMessage;

/**
 * Bus message sent when the family model (members and invites) changes.
 */
public class FamilyModelChangeBusMessage extends BusMessage {

    private final FamilyModel oldModel;
    private final FamilyModel newModel;

    public FamilyModelChangeBusMessage(FamilyModel oldModel, FamilyModel newModel) {
        this.oldModel = oldModel;
        this.newModel = newModel;
    }

    /** The model before the change. */
    public FamilyModel getOldModel() {
        return oldModel;
    }

    /** The model after the change. */
    public FamilyModel getNewModel() {
        return newModel;
    }
}
