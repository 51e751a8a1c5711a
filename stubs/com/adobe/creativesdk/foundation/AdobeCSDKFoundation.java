// Stand-in for com.adobe.creativesdk.foundation.AdobeCSDKFoundation (Adobe Creative SDK, not
// served). The SDK's image editor is not here (see aviary.AdobeImageIntent, which hands the picture
// to an editor the host provides); initializing only checks that the application gives its client
// credentials, as the SDK requires.
package com.adobe.creativesdk.foundation;

import android.content.Context;
import android.util.Log;

import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;

/**
 * Initializes the Creative SDK.
 */
public final class AdobeCSDKFoundation {

    private static final String TAG_LOG = AdobeCSDKFoundation.class.getSimpleName();

    private AdobeCSDKFoundation() {
    }

    /**
     * Initializes the SDK for the application.
     *
     * @throws IllegalStateException if the application does not implement
     *         IAdobeAuthClientCredentials
     */
    public static void initializeCSDKFoundation(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (!(app instanceof IAdobeAuthClientCredentials)) {
            throw new IllegalStateException("The Application must implement IAdobeAuthClientCredentials");
        }
        Log.d(TAG_LOG, "Creative SDK initialized for client " + ((IAdobeAuthClientCredentials) app).getClientID());
    }
}
