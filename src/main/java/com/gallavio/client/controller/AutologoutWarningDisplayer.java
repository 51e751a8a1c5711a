/*
 * Two static helpers show force-logout notices through the controller's localization and display
 * manager. invalidCredentials raises a permanent error crouton with the default image.
 * userDisabled opens an OK dialog on the given screen, and closing that dialog clears the
 * user-disabled-dialog flag in configuration. Neither helper keeps state between calls.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

/**
 * Helps in displaying auto logout warning - to avoid duplicating code and keep UI related logic in
 * one place
 */
public class AutologoutWarningDisplayer {
    private static final String TAG_LOG = AutologoutWarningDisplayer.class.getSimpleName();

    public static void invalidCredentials(Controller controller) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Show warning force logout because credentials incorrect");
        }
        String text = controller.getLocalization().getLanguage("warning_bar_invalid_credentials");
        CroutonContent content = new CroutonContent(text,
                CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
        content.setImage(CroutonContent.DEFAULT_IMAGE);
        content.setPermanent(true);

        controller.getDisplayManager().showCrouton(content);
    }

    public static void userDisabled(Controller controller, Screen screen) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Show dialog force logout because user disabled");
        }

        // Final because the anonymous Runnable captures it; the flag is cleared only when the
        // dialog is closed, not when it is shown.
        final Configuration configuration = controller.getConfiguration();
        Localization localization = controller.getLocalization();
        DisplayManager displayManager = controller.getDisplayManager();

        String continueButtonLabel = localization.getLanguage("dialog_continue");
        String message = localization.getLanguage("message_user_disabled");

        displayManager.showOkDialog(screen, message, continueButtonLabel, new Runnable() {
            @Override
            public void run() {
                // when the dialog is closed -> set false
                configuration.setUserDisabledDialog(false);
            }
        }, false);
    }


}
