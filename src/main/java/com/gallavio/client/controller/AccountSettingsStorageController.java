/*
 * Fetches an SSO id on a background thread and then opens an external upgrade page in a web view
 * screen, with the id and an expiration time in its URL. A progress dialog is shown before the
 * fetch and hidden when the listener receives the id. The listener shows the page or an error
 * message only if a result code was set through setResult before getSSOID is called, and the page
 * URL also uses the timestamp set through setTimestamp.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.GetSSOIDTask;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AccountSettingsStorageController {
    private static final String TAG_LOG = AccountSettingsStorageController.class.getSimpleName();
    /**
     * -1 means no dialog id is held, and in that case hideProgressBar does nothing.
     */
    private int progressBarId = -1;
    private Customization customization;
    private Configuration configuration;
    private DisplayManager displayManager;
    private Localization localization;
    private Screen screen;

    public AccountSettingsStorageController(Controller controller, Screen screen) {
        customization = controller.getCustomization();
        configuration = controller.getConfiguration();
        displayManager = controller.getDisplayManager();
        localization = controller.getLocalization();
        this.screen = screen;
    }

    public void fetchLinkAndOpenWebPage() {
        displayProgressBar();
        final SSOIDListener listener = new Listener();
        // The task is created and run on a new thread, so this method returns right after the
        // dialog is shown.
        Thread thread = new Thread(() -> {
            final GetSSOIDTask task = new GetSSOIDTask(listener, configuration);
            task.run();
        });
        thread.start();
    }

    private void displayProgressBar() {
        progressBarId = displayManager.showProgressDialog(screen,
                localization.getLanguage("sso_integration_message_wait"));
    }

    private void hideProgressBar() {
        if (progressBarId != -1)
            displayManager.dismissProgressDialog(screen, progressBarId);
    }

        /**
         * Holds the result code and timestamp of one fetch, starting at -1 and 0.
         */
        public class Listener extends SSOIDListener {
            private int result = -1;
            private long timestamp = 0;

            @Override
            public void getSSOID(String ssoid) {
                // The dialog is hidden before the result is checked, so it closes whatever the
                // result is.
                hideProgressBar();
                // Result -1 (never set) shows nothing, 0 opens the upgrade page, 1 shows the error
                // message, and any other value shows nothing.
                if (result != -1) {
                    if (result == 0) {
                        StringBuilder upgradeLinkUrl = new StringBuilder();
                        // For example, base URL U, id abc and timestamp 42 give
                        // U?ssoid=abc&expirationtime=42.
                        upgradeLinkUrl.append(customization.getExternalUpgradeLinkUrl())
                                .append("?ssoid=")
                                .append(ssoid)
                                .append("&expirationtime=")
                                .append(String.valueOf(timestamp));

                        // the SSO id is kept out of the log
                        if (Log.isLoggable(Log.TRACE))
                            Log.trace(TAG_LOG, "upgradeLink: " + customization.getExternalUpgradeLinkUrl());

                        // The web view screen receives the full URL under PARAM_URL and the
                        // customization's callback value under PARAM_CALLBACK.
                        Map<String, Object> params = new HashMap<>();
                        params.put("PARAM_URL", upgradeLinkUrl.toString());
                        params.put("PARAM_CALLBACK", customization.externalUpgradeLinkWithSSOIntegrationCallback());
                        displayManager.showScreenFromParent(Controller.ScreenID.WEB_VIEW_SCREEN_ID, screen, params);
                    } else if (result == 1) {
                        displayManager.showMessage(screen, localization.getLanguage("sso_integration_message_error"));
                    }
                }
            }

            @Override
            public int getResult() {
                return result;
            }

            @Override
            public void setResult(int result) {
                this.result = result;
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }

            @Override
            public void setTimestamp(long timestamp) {
                this.timestamp = timestamp;
            }

        }

}
