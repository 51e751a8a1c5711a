/*
 * Runs a screen that asks the user for an email address. initScreen prefills the device's address
 * and reports a start event. continuePressed checks the format and starts a background thread that
 * updates the email on the server. On success, the stored profile and configuration flags are
 * updated and the app moves to the next screen in the flow. On failure, a localized message is
 * shown and the error code is reported. A single progress dialog covers the request, and its id is
 * kept in a static field guarded by the class lock.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.EmailRequestScreen;
import com.gallavio.platform.DeviceInfo;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.HashMap;

public class EmailRequestScreenController {

    private static final String TAG_LOG = EmailRequestScreenController.class.getSimpleName();

    /**
     * -1 means no progress dialog is showing. Because the field is static, all instances share it,
     * so at most one of their dialogs is tracked at a time.
     */
    private static int pDialogId = -1;

    private EmailRequestScreen screen;

    private Controller controller;

    private Configuration configuration;

    private Localization localization;

    private DisplayManager displayManager;

    /**
     * Configuration, localization and display manager are read from the controller once, here.
     */
    public EmailRequestScreenController(EmailRequestScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
    }

    /**
     * The screen is only prefilled when the device reports a non-empty address.
     */
    public void initScreen() {
        // Get the default email from the device info
        DeviceInfo devInfo = configuration.getDeviceInfo();
        String defaultEmail = devInfo.getEmailAddress();
        if (StringUtil.isNotNullNorEmpty(defaultEmail)) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Found default email address: " + defaultEmail);
            }
            screen.setEmail(defaultEmail);
        }

        MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.EMAIL_REQUEST_START.toString());
    }

    /**
     * An invalid address shows a message and reports a failure event without any network call.
     * Each valid press starts a new update thread.
     */
    public void continuePressed() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "continuePressed");
        }

        MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.EMAIL_REQUEST_CONTINUE.toString());

        String email = screen.getEmail();
        if (isValidEmail(email)) {
            new UpdateEmailThread(email).start();
        } else {
            String msg = localization.getLanguage("emailrequestscreen_msgInvalidEmail");
            showMessage(msg);

            MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.EMAIL_REQUEST_FAILED_INVALID_EMAIL.toString());
        }
    }

    /**
     * Called on the update thread after the server accepts the email. It saves the profile with
     * the new address, clears the pending-email flag, marks a new account as created and persists
     * the configuration. It then swaps to the screen the flow navigator gives next; a failure
     * there is only logged.
     */
    protected void emailUpdated(String email) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "emailUpdated");
        }

        // We need to update the stored profile associated to the current user
        ProfileModel profile = configuration.getProfileModel();
        profile.setUseremail(email);
        ProfileHelper profileHelper = new ProfileHelper();
        profileHelper.saveProfileModel(profile);

        configuration.setEmailRequestPending(false);
        configuration.setNewAccountCreated(true);
        configuration.save();

        AppFlowNavigator appFlowNavigator = controller.getAppFlowNavigator();
        Controller.ScreenID nextScreen = appFlowNavigator.getNextScreenInFlow(Controller.ScreenID.EMAIL_REQUEST_SCREEN_ID);
        try {
            displayManager.hideScreen(screen);
            displayManager.showScreen(nextScreen);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot show next screen", ex);
        }
    }

    private boolean isValidEmail(String email) {
        return (StringUtil.isValidEmail(email));
    }

    public boolean backPressed() {
        return true;
    }

    /**
     * Opens a dialog only when none is tracked, so repeated calls don't stack dialogs.
     */
    protected void showProgressDialog(String msg) {
        synchronized (EmailRequestScreenController.class) {
            if (pDialogId == -1) {
                pDialogId = displayManager.showProgressDialog(screen, msg);
            }
        }
    }

    /**
     * Does nothing when no dialog is tracked. Resetting the id to -1 lets the next
     * showProgressDialog open a new one.
     */
    protected void hideProgressDialog() {
        synchronized (EmailRequestScreenController.class) {
            if (pDialogId != -1) {
                displayManager.dismissProgressDialog(screen, pDialogId);
                pDialogId = -1;
            }
        }
    }

    protected void showMessage(String msg) {
        displayManager.showMessage(screen, msg);
    }

    /**
     * Holds the address captured when Continue was pressed and does the server update off the UI
     * thread.
     */
    private class UpdateEmailThread extends Thread {
        private String email;

        public UpdateEmailThread(String email) {
            this.email  = email;
        }

        @Override
        public void run() {
            try {
                updateStarted();
                ProfileHelper profileHelper = new ProfileHelper(controller);
                profileHelper.updateUserEmail(email);
                updateSuccess(email);
            } catch (SapiException ex) {
                updateFailed(ex);
            }
        }

        private void updateStarted() {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Email update started");
            }
            showProgressDialog(localization.getLanguage("message_please_wait"));
        }

        private void updateSuccess(String email) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Email update succeeded");
            }
            hideProgressDialog();
            emailUpdated(email);

            MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.EMAIL_REQUEST_SUCCESS.toString());
        }

        /**
         * Along with the message, the exception's code is sent in the failure event's extras under
         * "code".
         */
        private void updateFailed(SapiException ex) {
            Log.error(TAG_LOG, "Email update failed", ex);
            hideProgressDialog();
            String msg = LocalizationUtils.getMessageFromException(ex, localization);
            showMessage(msg);

            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put("code", ex.getCode());
            MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.EMAIL_REQUEST_FAILED_SERVER_ERROR.toString(), extras);
        }
    }
}
