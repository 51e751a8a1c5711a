package com.gallavio.android.controller;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.util.Enumeration;

/**
 * Android authentication controller
 */
public class AndroidAuthenticationController extends AuthenticationController{

    private static final String TAG_LOG = AndroidAuthenticationController.class.getSimpleName();

    private Activity authenticatorActivity;
    private Context appContext;

    public AndroidAuthenticationController(Screen screen, Controller controller, Context appContext) {
        super(screen, controller);

        // The screen must be backed by an Activity, since it serves as both context and activity
        // for native account creation. Otherwise construction fails with IllegalArgumentException.
        if (!(screen.getUiScreen() instanceof Activity)) {
            throw new IllegalArgumentException("Screen must be an Activity");
        }
        authenticatorActivity = (Activity)screen.getUiScreen();
        this.appContext = appContext;
    }

    @Override
    public void performPostLoginTasks(String username) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "performPostLoginTasks");
        }

        //
        // Create the native account matching the client one, if it does not exist yet
        //
        createNativeAccountIfNeeded(username);

        // User config and data are reset only when the login account differs from the previous
        // one.
        if (configuration.isLoginAccountChanged()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, () -> "Account changed -> reset user data, config and external account manager");
            }

            // The finally block clears and saves the flag even when a reset throws, so the reset
            // is not retried on the next login. The exception still propagates and skips the
            // remaining steps.
            try {
                //
                // Reset the client data and config file in order to remove all user-related
                // data.
                //
                resetUserConfig();
                resetUserData();
            } finally {
                // Clear the flag
                configuration.setLoginAccountChanged(false);
                configuration.save();
            }
        }

        // Broadcast the account change
        Intent i = new Intent();
        // Sent on every login, whether or not the account changed.
        i.setAction("com.gallavio.android.ACCOUNT_CHANGE_LISTENER");
        appContext.sendBroadcast(i);

        // Mark the first scan of every media source as not done
        Enumeration<SourcePlugin> sources = refreshablePluginManager.getWorkingSources();
        // Only media sources are touched. Each gets its first-scan flag cleared so it is scanned
        // again under the new login.
        while(sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            if (source instanceof MediaSourcePlugin) {
                MediaSourcePlugin mediaSource = (MediaSourcePlugin)source;
                MediaSourcePluginConfig config = (MediaSourcePluginConfig) mediaSource.getConfig();
                config.setFirstScanDone(false);
            }
        }

        // The common post-login tasks run last, after the native account exists and any reset is
        // done.
        completeAuthentication(username);

    }

    /**
     *  Create the native account matching with the client one. Do nothing if it is already created
     */
    private void createNativeAccountIfNeeded(String username) {
        // An existing native account is kept as is. A new one is added only when none is found.
        Account nativeAccount = AndroidAccountManager.getNativeAccount(authenticatorActivity);
        if (nativeAccount == null) {
            // String.replace substitutes every occurrence of ${USERNAME} in the localized
            // template.
            String accountName = localization.getLanguage("account_name").replace("${USERNAME}", username);
            AndroidAccountManager.addNewGallavioAccount(authenticatorActivity, accountName, authenticatorActivity);
        }
    }

    /**
     * Authentication successful. Run the common post login tasks
     */
    private void completeAuthentication(String username) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "About to complete authentication");
        }
        super.performPostLoginTasks(username);
    }

}
