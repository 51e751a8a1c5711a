// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID): the served
// firebase-iid AARs need AndroidX, which clashes with the support library this app uses.
// A messaging token is issued by the Firebase messaging backend to a registered Firebase project;
// there is neither here, so no token is ever issued and getToken() answers null, as the library
// does while it has no token yet (the app's callers handle that).
package com.google.firebase.iid;

/**
 * Gives the push messaging token of this app instance.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    /**
     * Returns the instance of the default app.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Returns the messaging token, or null while none has been issued (always, here: see above).
     */
    public String getToken() {
        return null;
    }
}
