/*
 * Runs the app-wide startup in onCreate. It initializes AppsFlyer, builds the Dagger component
 * that other code reads through getAppComponent, and then turns on the Adobe Creative SDK, a
 * default Calligraphy font and StrictMode, each only when its resource flag or OS check allows it.
 * The class also gives the Adobe SDK its client credentials from string resources, so the client
 * id resource both enables the Adobe setup and is returned by getClientID.
 */
package com.gallavio.android;

import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.gallavio.android.DI.AppComponent;
import com.gallavio.android.DI.DaggerAppComponent;
import com.gallavio.android.activities.JoinLabelModule;
import com.gallavio.android.monitor.appsflyer.AppsFlyerInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.collection.CollectionModule;
import com.gallavio.sapisync.SapiModule;
import com.gallavio.util.StringUtil;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The main, application-wide, initialization
 */
public class CustomApplication extends MultiDexApplication implements IAdobeAuthClientCredentials {
    /**
     * Assigned once in onCreate; getAppComponent returns null if it is called before onCreate has
     * run.
     */
    private AppComponent appComponent;

    @Override
    public void onCreate() {
        AppsFlyerInitializer.getNewInstance(this, getResources()).init();
        setupAppComponent();
        if (isUsingAdobeSdk()) {
            setupAdobeSdk();
        }
        if (isUsingCustomFont()) {
            setupCustomFont();
        }
        if (isUsingStrictMode()) {
            enableStrictMode();
        }
        super.onCreate();
    }

    /*
     * Enables StrictMode logging of thread and VM policy violations.
     */
    private static void enableStrictMode() {
        // Below API 16 nothing is installed, even when the use_strict_mode flag is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Application.onCreate runs on the main thread, so this Handler posts to the main
            // looper. The policies are applied when that message runs, ahead of any other queued
            // messages, not right away.
            new Handler().postAtFrontOfQueue(new Runnable() {
                public void run() {
                    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                            .detectAll()
                            .penaltyLog()
                            .build());
                    // Leaked activities, SQLite objects and closeables are only logged, never
                    // fatal.
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                            .detectActivityLeaks()
                            .detectLeakedSqlLiteObjects()
                            .detectLeakedClosableObjects()
                            .penaltyLog()
                            .build());
                }
            });
        }
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    private boolean isUsingCustomFont() {
        return getResources().getBoolean(R.bool.use_custom_font);
    }

    private void setupCustomFont() {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("customFont.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    private boolean isUsingStrictMode() {
        return getResources().getBoolean(R.bool.use_strict_mode);
    }

    private void setupAppComponent() {
        appComponent = DaggerAppComponent.builder()
                .collectionModule(new CollectionModule())
                .sapiModule(new SapiModule())
                .joinLabelModule(new JoinLabelModule())
                .build();
    }

    private boolean isUsingAdobeSdk() {
        try {
            // The SDK is enabled only on API 16 or newer and when the client id is non-empty. Any
            // exception while reading the resource, such as a missing string, gives false, so
            // setupAdobeSdk is skipped.
            boolean sdkSupportedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
            String clientId = getResources().getString(R.string.adobe_creative_sdk_client_id);
            return sdkSupportedVersion && StringUtil.isNotNullNorEmpty(clientId);
        } catch (Exception ex) {
            return false;
        }
    }

    private void setupAdobeSdk() {
        AdobeCSDKFoundation.initializeCSDKFoundation(getApplicationContext());
    }

    @Override
    public String getClientID() {
        return getResources().getString(R.string.adobe_creative_sdk_client_id);
    }

    @Override
    public String getClientSecret() {
        return getResources().getString(R.string.adobe_creative_sdk_secret);

    }

    @Override
    public String getRedirectURI() {
        return getResources().getString(R.string.adobe_creative_sdk_redirect_uri);
    }

    @Override
    public String[] getAdditionalScopesList() {
        // A new fixed array on every call, listing scopes requested in addition to the SDK
        // defaults.
        return new String[]{"email", "profile", "address"};
    }
}
