/*
 * Drives the screen that authenticates an external service and reports the result to a listener.
 * authenticateService records the service and listener and asks the display manager to show the
 * screen. Once the screen exists it is handed over with setScreen, and initScreen on its first
 * start launches authentication, turning the screen's success or error callback into
 * onAuthComplete(true) or onAuthComplete(false). onScreenDestroyed drops the screen and listener,
 * so later callbacks are ignored. RefreshExternalServicesAndClose is a listener that, after
 * success, refreshes all external services behind a progress dialog and then closes the screen,
 * showing a failure message when authentication or the refresh fails.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.ServiceAuthenticatorScreen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Controller class for the screen that authenticates an external service.
 *
 */
public class ServiceAuthenticatorScreenController {

    private static final String TAG_LOG = ServiceAuthenticatorScreenController.class.getSimpleName();

    protected Service service;
    protected OnAuthenticationCompleteListener listener;
    protected ServiceAuthenticatorScreen screen;
    protected Controller controller;
    /**
     * Static, so one id is shared by every instance and by the nested listener, which stores the
     * id returned by the display manager; -1 means no dialog has been recorded.
     */
    private static int progressDialogId = -1;

    public interface OnAuthenticationCompleteListener {
        void onAuthComplete(boolean success);
    }

    public ServiceAuthenticatorScreenController(Controller controller) {
        this.controller = controller;
    }

    /**
     * The service and listener must be set here before initScreen runs, because initScreen hands
     * this service to the screen and reports to this listener.
     */
    public void authenticateService(Service service,
            OnAuthenticationCompleteListener listener) {
        this.service = service;
        this.listener = listener;
        // A failure to show the screen is only logged, and the listener is not called in that
        // case.
        try {
            controller.getDisplayManager().showScreen(Controller.ScreenID.SERVICE_AUTHENTICATOR_SCREEN_ID);
            MainScreenController mainScreenController = controller.getMainScreenController();
            if (mainScreenController != null) {
                mainScreenController.setChildShown();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to show service authenticator screen");
        }
    }

    /**
     * Set the screen.
     *
     * @param screen
     *            the screen to set.
     */
    public void setScreen(ServiceAuthenticatorScreen screen) {
        this.screen = screen;
    }

    /**
     * Clearing the listener makes any authentication callback that arrives after the screen is
     * gone do nothing.
     */
    public void onScreenDestroyed() {
        screen = null;
        listener = null;
    }

    /**
     * Initialize the screen.
     */
    public void initScreen(boolean firstStartOfScreen) {
        // Only the first start begins authentication, so a screen started again does not launch a
        // second one.
        if (firstStartOfScreen) {
            screen.startAuthentication(service, new WebAuthenticationListener() {
                public void onAuthComplete() {
                    if (listener != null) {
                        listener.onAuthComplete(true);
                    }
                }

                // The error text is not passed on; the listener only learns that authentication
                // failed.
                public void onAuthError(String error) {
                    if (listener != null) {
                        listener.onAuthComplete(false);
                    }
                }
            });
        }
    }

    public static interface WebAuthenticationListener {
        public void onAuthComplete();
        public void onAuthError(String error);
    }

    /**
     * Must be created with the same screen controller that shows the screen, since every dialog,
     * message and hide call targets that controller's current screen.
     */
    public static class RefreshExternalServicesAndClose implements OnAuthenticationCompleteListener,
            ExternalServices.RefreshListener {

        protected Service service;
        protected Controller controller;
        protected DisplayManager displayManager;
        protected Localization localization;
        private ServiceAuthenticatorScreenController serviceAuthenticatorScreenController;

        public RefreshExternalServicesAndClose(Service service, Controller controller,
                ServiceAuthenticatorScreenController serviceAuthenticatorScreenController) {
            this.service = service;
            this.controller = controller;
            this.displayManager = controller.getDisplayManager();
            this.localization = controller.getLocalization();
            this.serviceAuthenticatorScreenController = serviceAuthenticatorScreenController;
        }

        /**
         * On success the screen stays open until the refresh finishes; on failure it closes at
         * once and the message is shown afterwards.
         */
        public void onAuthComplete(boolean success) {
            if (success) {
                ExternalServices externalServices = controller.getExternalServices();
                externalServices.refreshAllServices(this);
            } else {
                closeScreen();
                showFailedMessage();
            }
        }

        public void onRefreshStarted() {
            showProgressDialog();
        }

        /**
         * The dialog is dismissed and the screen closed whether or not the refresh succeeded; only
         * a failed refresh adds the message.
         */
        public void onRefreshCompleted(boolean success) {
            dismissProgressDialog();
            closeScreen();
            if (!success) {
                showFailedMessage();
            }
        }
        protected void showProgressDialog() {
            progressDialogId = displayManager.showProgressDialog(getServiceAuthenticatorScreen(),
                            localization.getLanguage("message_please_wait"));
        }

        protected void dismissProgressDialog() {
            // Skips the dismiss when no dialog id has been recorded.
            if(progressDialogId != -1) {
                displayManager.dismissProgressDialog(getServiceAuthenticatorScreen(), progressDialogId);
            }
        }

        protected void closeScreen() {
            displayManager.hideScreen(getServiceAuthenticatorScreen());
        }

        protected void showFailedMessage() {

            String message = localization.getLanguage("service_authentication_failed");
            // Fills the ${SERVICE_NAME} placeholder of the localized text with the service's
            // display name.
            message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());

            displayManager.showMessage(getServiceAuthenticatorScreen(), message);
        }

        /**
         * Reads the controller's screen field on each call, so it returns null once
         * onScreenDestroyed has run.
         */
        private ServiceAuthenticatorScreen getServiceAuthenticatorScreen() {
            return serviceAuthenticatorScreenController.screen;
        }
    }
}
