/*
 * Drives the terms of service screen. It keeps the screen passed to initScreen and routes accept,
 * next and exit requests to the display manager, the flow navigator and the logout handler. While
 * the screen is resumed it listens on the bus for connectivity changes and reloads the screen's
 * webview once the device is connected. initScreen must run before the other methods, since they
 * use the stored screen.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.TermsOfServiceScreen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * This class controls the Terms of Service Screen
 */
public class TermsScreenController implements ScreenController, BusMessageHandler {

    private static final String TAG_LOG = "TermsScreenController";
    private final Controller controller;
    private final Configuration configuration;
    private final DisplayManager displayManager;
    private TermsOfServiceScreen termsScreen;
    private final NetworkStatus networkStatus;

    public TermsScreenController(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.displayManager = controller.getDisplayManager();
        // Network status is created once here; onAcceptButtonClicked checks it for null before
        // use.
        this.networkStatus = PlatformFactory.createNetworkStatus();
    }

    public void initScreen(TermsOfServiceScreen termsScreen, String title) {
        this.termsScreen = termsScreen;
    }

    /**
     * exits the application
     */
    public void exitApp() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Exiting application");
        }
        try {
            LogoutHandler logoutHandler = controller.getLogoutHandler();
            // Exiting means logging out through the controller's logout handler for this screen;
            // any exception is logged and not rethrown.
            logoutHandler.logoutAccountSettingScreen(termsScreen);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot instantiate next screen", ex);
        }
    }

    /**
     * moves to the next screen defined by the screen flow
     */
    public void nextScreen() {
        // The stored acceptance flag picks the branch: accepted moves on in the flow, not accepted
        // shows an error and exits.
        boolean termsAndConditionsAccepted = configuration.getTermsAndConditionsAccepted();
        if (termsAndConditionsAccepted) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Terms accepted");
            }
            // The navigator gives the screen that follows the terms screen in the app flow.
            Controller.ScreenID nextScreenId = controller.getAppFlowNavigator()
                    .getNextScreenInFlow(Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID);
            try {
                displayManager.hideScreen(termsScreen);
                displayManager.showScreen(nextScreenId);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Cannot instantiate next screen", ex);
            }

        } else {
            if (Log.isLoggable(Log.TRACE)) {
                Log.debug(TAG_LOG, "Terms not accepted");
            }
            // The text comes from the generic error localization key and is shown on the terms
            // screen before the logout starts.
            String generic_error = controller.getLocalization().getLanguage("share_error_generic_error");
            displayManager.showMessage(termsScreen, generic_error);
            exitApp();
        }
    }

    /**
     * Verifies the terms acceptance status, updating and saving it
     */
    public void verifyAcceptance() {
        // A new handler is built on each call; the status is saved first and then checked, both
        // with false.
        TermsAndConditionsHandler terms = new TermsAndConditionsHandler(controller);

        //update the status
        terms.saveAcceptanceStatus(false);
        terms.checkAcceptanceStatus(false);
    }

    @Override
    public void onPause() {
        // Unregistering here and registering in onResume means connectivity messages arrive only
        // while the screen is in the foreground.
        Bus.getInstance().unregisterMessageHandler(ConnectivityChangeMessage.class,this);
    }

    @Override
    public void onResume(Screen screen) {
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class,this);
    }

    @Override
    public void onDestroy() {
    }

    public void onAcceptButtonClicked(boolean showSignupOnAccept) {
        // Accept is blocked only when a status object exists and reports no connection; a null
        // status lets the accept go ahead.
        if (networkStatus!=null && !networkStatus.isConnected()) {
            displayManager.showMessage(termsScreen, controller.getLocalization().getLanguage("terms_and_conditions_network_error"));

        } else {
            // With showSignupOnAccept the signup screen is shown and the terms screen is finished;
            // otherwise the screen updates its terms of use in place.
            if (showSignupOnAccept) {
                displayManager.showScreen(Controller.ScreenID.SIGNUP_SCREEN_ID);
                termsScreen.finish();
            } else {
                termsScreen.updateTermsOfUse();
            }
        }
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof ConnectivityChangeMessage) {
            // The status is read fresh from the platform factory, not from the message or the
            // field.
            NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
            if (Log.isLoggable(Log.TRACE)) {
                Log.debug(TAG_LOG, "ConnectivityChangeMessage received on TermsScreenController");
            }
            // The reload happens only when connected and only after initScreen has set a screen.
            if (networkStatus.isConnected() && termsScreen != null) {
                reloadWebview();
            }
        }
    }

    /*
     * Returns true if this message should be dispatched on a separate
     * thread, false otherwise. It should be set to false if the handled
     * message changes the UI
     */
    public boolean runOnSeparateThread() {
        return true;
    }

    private void reloadWebview() {
        termsScreen.reloadWebview();
    }
}
