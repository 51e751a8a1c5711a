/*
 * Shows and hides a localized progress dialog, and reports failures with a localized alert, during
 * a social credential flow on one screen. Dismissal relies on the dialog id saved by the last show
 * call, so showLoggingIn(true) must come before showLoggingIn(false).
 */
package com.gallavio.android.controller;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

class SocialLoginController {

    protected static final String TAG_LOG = SocialLoginController.class.getSimpleName();
    /**
     * Holds the id from the latest showProgressDialog. A second show overwrites it, leaving the
     * earlier dialog with no id here to dismiss it by.
     */
    private int dialogId;

    protected final Screen screen;

    SocialLoginController(Screen screen) {
        this.screen = screen;
    }

    protected void showLoggingIn(boolean show){
        if (show) {
            String perfomingValidation = Controller.getInstance().getLocalization().getLanguage("social_credential_validation_ongoing");
            dialogId = Controller.getInstance().getDisplayManager().showProgressDialog(screen, perfomingValidation);
        } else {
            Controller.getInstance().getDisplayManager().dismissProgressDialog(screen, dialogId);
        }
    }

    /**
     * The user sees only the fixed localized texts; the throwable goes to the log alone.
     */
    protected void onFlowError(Throwable throwable) {
        Localization localization = Controller.getInstance().getLocalization();
        String message = localization.getLanguage("social_credential_flow_error_message");
        String title = localization.getLanguage("social_credential_flow_error_title");
        String okButton = localization.getLanguage("social_credential_flow_error_ok_button");

        PlatformFactory.getDialogManager().showAlertDialog(screen, title, message, okButton);
        Log.error(TAG_LOG, "error in social_credential flow ", throwable);
    }
}
