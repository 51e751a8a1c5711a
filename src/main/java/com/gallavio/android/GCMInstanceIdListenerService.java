package com.gallavio.android;

import com.facebook.appevents.AppEventsLogger;
import com.gallavio.client.controller.GCMController;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Handles the token refresh.
 */
public class GCMInstanceIdListenerService extends FirebaseInstanceIdService {

    private static final String TAG_LOG = GCMInstanceIdListenerService.class.getSimpleName();

    /**
     * Called when the InstanceID token is updated; sends the new token to the server.
     */
    @Override
    public void onTokenRefresh() {
        // Kept first because this service can run without any activity having started, and the
        // token update below goes through the controller.
        AppInitializer.getInstance(getApplicationContext()); // Initializing Controller
        GCMController.updateTokenAndSendToServer();
        sendTokenToFacebookSdk();
    }

    /**
     * Passes the refreshed token to the Facebook SDK as push registration id
     */
    private void sendTokenToFacebookSdk() {
        // The token is read again from Firebase and passed on as is, even when it is null.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AppEventsLogger.setPushNotificationsRegistrationId(refreshedToken);
    }

}
