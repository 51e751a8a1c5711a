package com.gallavio.android;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.Log;

/**
 * Keeps the sessions of the external accounts (the social login SDKs) the user signed in to from
 * the app. reset() ends them, so a new app account does not inherit the previous user's sessions.
 */
public class ExternalAccountManager {

    private static final String TAG_LOG = ExternalAccountManager.class.getSimpleName();

    private final Context appContext;
    private final Configuration configuration;
    private final Customization customization;

    public ExternalAccountManager(Context appContext, Configuration configuration, Customization customization) {
        this.appContext = appContext;
        this.configuration = configuration;
        this.customization = customization;
    }

    /**
     * Signs out of the external account sessions kept on the device.
     */
    public void reset() {
        Log.info(TAG_LOG, "Resetting external accounts");
        try {
            if (FacebookSdk.isInitialized()) {
                LoginManager.getInstance().logOut();
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Cannot sign out of the Facebook session", t);
        }
    }
}
