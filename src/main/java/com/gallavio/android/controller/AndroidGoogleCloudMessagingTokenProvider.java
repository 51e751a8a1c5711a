/*
 * Supplies the push-messaging token by asking the Firebase instance-id service for its current
 * token, and logs each request at debug level.
 */
package com.gallavio.android.controller;

import com.gallavio.platform.GoogleCloudMessagingTokenProvider;
import com.gallavio.util.Log;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class AndroidGoogleCloudMessagingTokenProvider implements GoogleCloudMessagingTokenProvider {

    private static final String TAG_LOG = AndroidGoogleCloudMessagingTokenProvider.class.getSimpleName();

    @Override
    public String getToken() throws IOException {
        Log.debug(TAG_LOG, "Retrieving firebase token");
        return FirebaseInstanceId.getInstance().getToken();
    }
}
