/*
 * Checks whether WebViewVersionChecker reports the CT problem for the current WebView, and only
 * then shows a non-cancelable dialog inviting an upgrade. The dialog's message carries the
 * localized app name, and each of its two buttons finishes the activity.
 */
package com.gallavio.android.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtil;

public class WebviewHelper {

    public static void ensureWorkingWebview(final Activity activity) {
        if (WebViewVersionChecker.currentWebViewHasCTProblem()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String inviteToUpgrade = Controller.getInstance().getLocalization().getLanguage("webview_upgrade_webview_should_be_upgraded");
            // Each "${APP_NAME}" in the message is replaced with the localized app_name text.
            inviteToUpgrade = StringUtil.replaceAll(inviteToUpgrade, "${APP_NAME}", Controller.getInstance().getLocalization().getLanguage("app_name"));
            // setCancelable(false) means back or an outside tap cannot dismiss the dialog. The
            // positive label depends on hasPlayStore, but its action is the same either way.
            builder.setMessage(inviteToUpgrade)
                    .setCancelable(false)
                    .setPositiveButton(WebViewVersionChecker.hasPlayStore(activity) ?
                                    activity.getString(R.string.webview_upgrade_go_to_play_store):
                                    activity.getString(R.string.webview_upgrade_will_update_manually),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // The activity finishes right after the update request, so the
                                    // positive path closes the screen just as the negative one
                                    // does.
                                    WebViewVersionChecker.invokePlayStoreToUpdateWebView(activity);
                                    activity.finish();
                                }
                            })
                    .setNegativeButton(activity.getString(R.string.webview_upgrade_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    activity.finish();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

}
