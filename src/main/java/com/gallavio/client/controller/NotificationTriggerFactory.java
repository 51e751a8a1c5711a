/*
 * Maps each Type to a new instance of a NotificationTrigger subclass, with one overload passing a
 * callback to the constructor and one without. getNotificationsProvidersMap builds one trigger for
 * each of the five types through the callback-less overload, so every call returns fresh
 * instances. Adding a Type means updating both switches and the map builder; otherwise the
 * switches return null for the new type and the map leaves it out.
 */
package com.gallavio.client.controller;

import java.util.HashMap;

public class NotificationTriggerFactory {

    public enum Type {
        THIS_DEVICE,
        MY_CONNECTION,
        FAMILY,
        EXPAND_PHONE,
        ENABLE_FACE_CONSENT
    }

    /**
     * A null type throws NullPointerException at the switch; the trailing return null is reached
     * only for a type that no case names.
     */
    public static NotificationTrigger getNotificationProviderForType(Type type, Controller controller) {
        switch (type) {
            case THIS_DEVICE:
                return new UnprotectedItemsNotifier(controller);
            case MY_CONNECTION:
                return new UnconnectedServiceNotifier(controller);
            case FAMILY:
                return new CreateFamilyNotifier(controller);
            case EXPAND_PHONE:
                return new ExpandPhoneNotifier(controller);
            case ENABLE_FACE_CONSENT:
                return new EnableFaceNotifier(controller);
        }

        return null;
    }

    /**
     * Same mapping as the overload above; both must list the same cases to stay in step.
     */
    public static NotificationTrigger getNotificationProviderForType(Type type, Controller controller, NotificationTrigger.NotificationTriggerCallback callback) {
        switch (type) {
            case THIS_DEVICE:
                return new UnprotectedItemsNotifier(controller, callback);
            case MY_CONNECTION:
                return new UnconnectedServiceNotifier(controller, callback);
            case FAMILY:
                return new CreateFamilyNotifier(controller, callback);
            case EXPAND_PHONE:
                return new ExpandPhoneNotifier(controller, callback);
            case ENABLE_FACE_CONSENT:
                return new EnableFaceNotifier(controller, callback);
        }

        return null;
    }

    public static HashMap<Type, NotificationTrigger> getNotificationsProvidersMap(Controller controller) {
        // A fresh HashMap is built on each call, so changes a caller makes to it are not seen by
        // other callers.
        HashMap<Type, NotificationTrigger> result = new HashMap<>();
        result.put(Type.THIS_DEVICE, getNotificationProviderForType(Type.THIS_DEVICE, controller));
        result.put(Type.MY_CONNECTION, getNotificationProviderForType(Type.MY_CONNECTION, controller));
        result.put(Type.FAMILY, getNotificationProviderForType(Type.FAMILY, controller));
        result.put(Type.EXPAND_PHONE, getNotificationProviderForType(Type.EXPAND_PHONE, controller));
        result.put(Type.ENABLE_FACE_CONSENT, getNotificationProviderForType(Type.ENABLE_FACE_CONSENT, controller));

        return result;
    }
}
