package com.gallavio.android.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.util.Log;

/**
 * Detects the system WebView builds whose certificate transparency check rejects valid HTTPS
 * certificates (the 53 builds, after their embedded CT data expired) and sends the user to
 * update the WebView.
 */
public class WebViewVersionChecker {

    private static final String TAG_LOG = WebViewVersionChecker.class.getSimpleName();

    private static final String WEBVIEW_PACKAGE = "com.google.android.webview";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";
    private static final String CT_PROBLEM_VERSION = "53.";

    /**
     * True when the installed system WebView is one of the builds with the CT problem.
     */
    public static boolean currentWebViewHasCTProblem() {
        Context context = ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext();
        PackageInfo info = getPackageInfo(context, WEBVIEW_PACKAGE);
        return info != null && info.versionName != null && info.versionName.startsWith(CT_PROBLEM_VERSION);
    }

    public static boolean hasPlayStore(Activity activity) {
        return getPackageInfo(activity, PLAY_STORE_PACKAGE) != null;
    }

    /**
     * Opens the WebView page of the store app, or of the store web site when there is none.
     */
    public static void invokePlayStoreToUpdateWebView(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + WEBVIEW_PACKAGE)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + WEBVIEW_PACKAGE)));
        }
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.debug(TAG_LOG, packageName + " not installed");
            return null;
        }
    }
}
