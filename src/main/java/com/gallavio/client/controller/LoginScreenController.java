/*
 * Drives the login screen on top of the shared account-screen base, reporting its screen id and,
 * on back press, clearing the forced-logout warning and returning to whichever screen the
 * navigator lists before login in the current flow.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.LoginScreen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.util.Log;

public class LoginScreenController extends AccountScreenController {

    private static final String TAG_LOG = LoginScreenController.class.getSimpleName();

    // Constructor
    public LoginScreenController(Controller controller, LoginScreen screen, NetworkStatus networkStatus) {
        super(controller, screen, networkStatus);
    }

    @Override
    public void initScreen() {
        super.initScreen();
    }

    protected Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LOGIN_SCREEN_ID;
    }

    public LoginScreen getLoginScreen() {
        return (LoginScreen)screen;
    }

    public boolean backPressed(){

        boolean ret = false;
        // Cleared first, so a forced-logout warning does not outlive leaving the login screen,
        // which lets LogoutHandler start another invalid-credentials logout later.
        configuration.setForceLogoutWarning(false);

        AppFlowNavigator nav = controller.appFlowNavigator;
        Controller.ScreenID previous = nav.getPreviousScreenInFlow(Controller.ScreenID.LOGIN_SCREEN_ID);

        try {
            displayManager.hideScreen(getLoginScreen());
            // With no previous screen in the flow the login screen is only hidden, yet the method
            // still returns true; only an exception yields false.
            if (previous != Controller.ScreenID.UNDEFINED_SCREEN_ID) {
                displayManager.showScreen(previous);
            }
            ret = true;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot show previous screen: " + previous);
        }

        return ret;
    }
}
