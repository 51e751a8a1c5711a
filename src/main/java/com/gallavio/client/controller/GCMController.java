/*
 * Keeps the device's push-messaging token in step with the server and dispatches incoming pushes.
 * updateTokenAndSendToServer clears the stored token, fetches a fresh one from the platform
 * provider, sends it through ProfileHelper and stores it only once that call succeeds. handlePush
 * first drops messages addressed to a userid other than the current profile's, then maps the type
 * string to a Push constant and runs the handler PushHandlerFactory returns for it.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.push.Push;
import com.gallavio.client.controller.push.PushHandlerFactory;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

import java.io.IOException;

public class GCMController {

    private static final String TAG_LOG = GCMController.class.getSimpleName();

    /**
     * A null recipient is accepted; otherwise the match against the profile userid is exact and
     * case-sensitive.
     */
    private static boolean isAcceptMessageFor(String userid) {

        boolean toAccept;
        if (userid == null) {

            Log.debug(TAG_LOG, "we got a message without a recipient, assuming it's ok.");
            toAccept = true;

        } else {

            Configuration cfg = Controller.getInstance().getConfiguration();
            String currUserid = cfg.getProfileModel().getUserid();
            toAccept = userid.equals(currUserid);
        }

        return toAccept;
    }

    public static void updateTokenAndSendToServer() {
        ProfileHelper profileHelper = new ProfileHelper(Controller.getInstance());
        updateTokenAndSendToServer(profileHelper);
    }

    protected static void updateTokenAndSendToServer(ProfileHelper profileHelper) {

        // Clearing first means a failed fetch or send leaves no token stored, rather than the
        // previous one.
        removeTokenFromConfig();

        try {
            String token = getToken();
            if (sendTokenToServer(token, profileHelper)) {
                saveTokenToConfig(token);
            }
        } catch (IOException e) {
            Log.info(TAG_LOG, "Unable to retrieve GCM token");
        }
    }

    /**
     * Any exception from the update is reported as false, so the caller skips saving the token.
     */
    protected static boolean sendTokenToServer(String token, ProfileHelper profileHelper) {
        try {
            profileHelper.updateDeviceToken(token);
            return true;
        } catch (Exception e) {
            Log.info(TAG_LOG, "Unable to send GCM token to server");
            return false;
        }
    }

    protected static void removeTokenFromConfig() {
        saveTokenToConfig(null);
    }

    private static void saveTokenToConfig(String token) {
        Log.debug(TAG_LOG, "Saving token to config ");
        Configuration config = Controller.getInstance().getConfiguration();
        config.setGoogleCloudMessagingToken(token);
    }

    protected static String getToken() throws IOException {
        return PlatformFactory.getGoogleCloudMessagingTokenProvider().getToken();
    }

    public static void handlePush(final String pushTypeString,
                                  final String recipient) {
        if (!isAcceptMessageFor(recipient)) {
            Log.debug(TAG_LOG, "The message is for another user, discarding " +
                    "it");
            return;
        }

        Push push;
        try {
            // Push.valueOf throws for an unknown name and for null, so both are logged and
            // discarded without running a handler.
            push = Push.valueOf(pushTypeString);
        } catch (Exception e) {
            Log.debug(TAG_LOG,
                    () -> String.format("The push type  %s is not supported, discarding it",
                    pushTypeString));
            return;
        }
        PushHandlerFactory.getHandler(push).run();
    }
}
