// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): the served
// firebase-messaging AARs need AndroidX, which clashes with the support library this app uses.
// Only the members the app calls.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

/**
 * A push message delivered to a {@link FirebaseMessagingService}: its data payload.
 */
public class RemoteMessage {

    private final Map<String, String> data;

    RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(data);
    }

    /**
     * Returns the data payload of the message (key/value strings); never null.
     */
    public Map<String, String> getData() {
        return data;
    }
}
