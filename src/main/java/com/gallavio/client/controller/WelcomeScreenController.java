/*
 * Routes the welcome screen's actions to other screens through the display manager. Signup goes
 * either to a web view with the customization's signup URL and callback, or to the terms of
 * service screen flagged to sign up on acceptance. Login and auto login both open the login
 * screen, and auto login passes the credentials as parameters. Every path except the web view
 * hides the welcome screen.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.WelcomeScreen;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Controls the interaction between the welcome screen and other parts of the system
 */
public class WelcomeScreenController {

    /** TAG for log */
    private static final String TAG_LOG = WelcomeScreenController.class.getSimpleName();
    private WelcomeScreen welcomeScreen;
    private Controller controller;
    private DisplayManager displayManager;
    private Customization customization;

    public WelcomeScreenController(WelcomeScreen welcomeScreen,
    		Controller controller) {
        this.welcomeScreen = welcomeScreen;
        this.controller = controller;
        this.displayManager = controller.getDisplayManager();
        this.customization = controller.getCustomization();        
    }

    public void signupButtonSelected() {
		if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "signupButtonSelected");
        }
        
		if (customization.isSignupFromExternalUrlAvailable()) {
            // Shows a web view
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("PARAM_URL", customization.getSignupUrl());
            params.put("PARAM_CALLBACK", customization.getSignupCallback());
			
			// The web view is opened with the welcome screen as its parent, and the welcome screen
			// is not hidden, unlike in the other branch.
			displayManager.showScreenFromParent(Controller.ScreenID.WEB_VIEW_SCREEN_ID, welcomeScreen, params);
		} else {
            // Shows the terms and condition screen
            Map<String, Object> m = new HashMap<String, Object>();
            // Tells the terms of service screen that accepting the terms continues into signup.
            m.put("signup_on_accept", true);
            displayManager.showScreen(Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID, m);
            displayManager.hideScreen(welcomeScreen);
		}
    }
	
    public void loginButtonSelected() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "loginButtonSelected");
        }

        displayManager.showScreen(Controller.ScreenID.LOGIN_SCREEN_ID);
        displayManager.hideScreen(welcomeScreen);
    }

    /**
     * Starts the login with the given credentials
     */
    public void performAutoLogin(String username, String password) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "performAutoLogin");
        }

        Map<String, Object> params = new HashMap<String, Object>();
        // The credentials reach the login screen only through this parameter map.
        params.put("AUTO_LOGIN_USERNAME", username);
        params.put("AUTO_LOGIN_PASSWORD", password);
        displayManager.showScreen(Controller.ScreenID.LOGIN_SCREEN_ID, params);
        displayManager.hideScreen(welcomeScreen);
    }
    
    /**
     * Checks whether the user has been disabled
     */
    public void checkUserDisabled() {
        // Delegates the check and any warning to AutologoutWarningDisplayer, passing the welcome
        // screen.
        AutologoutWarningDisplayer.userDisabled(controller, welcomeScreen);
    }

}
