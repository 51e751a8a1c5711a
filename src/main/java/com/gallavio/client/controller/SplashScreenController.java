/*
 * Handles the values returned by the splash screen's web flow. It parses a title of the form
 * "username:password" into credentials and checks them with a real server login. Depending on the
 * result, it falls back to a native auth screen, reloads the web flow with an error, or saves the
 * credentials and runs the post-login checks before moving to the next screen. returnValues drives
 * this whole path, the private methods are its steps, and the closeAndOpenNextScreen overloads end
 * it. Shared state lives in the global Controller's configuration, and authController is created
 * on first use and then reused.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.ui.SplashScreen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.BasicCredentialsProvider;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

/**
 * Controller to manage the microsite workflow.
 */
public class SplashScreenController {

    private static final String TAG_LOG = SplashScreenController.class.getSimpleName();
    private final SplashScreen splashScreen;

    /**
     * Stays null until getAuthenticationController first creates it from the splash screen and the
     * global controller.
     */
    protected AuthenticationController authController;

    public SplashScreenController(SplashScreen splashScreen) {
        this.splashScreen = splashScreen;
    }
    
    /**
     * Return values from the microsite
     * @param title the title, containing a <username>:<password> string 
     * @param bwsString the bandwidth saver preference
     */
    public void returnValues(String title, String bwsString) {
        // Becomes true only when the parsed credentials differ from the stored ones, and that
        // triggers wiping the previous user's data and preferences.
        boolean reloginRequired = false;
        
        // Set intro as completed
        Controller.getInstance().getConfiguration().setIntroAlreadyShown(true);
        // The finally block marks and saves this flag again, so every exit path, including the
        // early returns, leaves the intro recorded as shown.
        Controller.getInstance().getConfiguration().save();
        
        BasicCredentials newCred = extractCredentials(title);

        // -1 means no progress dialog was opened, and hideDialog skips dismissal for that value;
        // this covers the unparsable-credentials return, which happens before any dialog opens.
        int dialog = -1;
        
        try {
            // credentials are not parsable. Go with the default auth without showing the dialog
            if (newCred == null) {
                // Unparsable input returns before the logging-in dialog is shown, and the finally
                // block still runs with dialog still -1.
                onUnparsableCredentials();
                return;
            }
            
            dialog = showLoggingInDialog();
            
            // credentials are not valid. Show the first run and login view again
            if (!areValidCredentials(newCred)) {
                onInvalidCredentials();
                return;
            }
            
            // The new credentials are compared with the currently stored basic credentials; if
            // they are equal, the existing user's data and preferences are kept.
            if (!newCred.equals(Controller.getInstance().getConfiguration().getCredentialsProvider().getBasicCredentials())) {
                reloginRequired = true;
            }
            
            if (reloginRequired) {
                // check resets of current user specific fields
                onAccountChanged();
            }
                
            Controller globalController = Controller.getInstance();
            
            // save band saver preference
            handleBandWitdhSaverPreference(bwsString);
                            
            // basic auth type
            globalController.getConfiguration().setAuthType(0);
            // Cleared before the new credentials are stored and saved; the worker threads in
            // TermsAndConditionsHandler skip their server calls while this flag is set.
            globalController.getConfiguration().setCredentialsCheckPending(false);
            globalController.getConfiguration().getCredentialsProvider().updateBasicCredentials(newCred);
            globalController.getConfiguration().save();
            
            // synchronous calls
            new TermsAndConditionsHandler(globalController).checkAcceptanceStatus(false);
            // These checks run one after another on the calling thread, all after the new
            // credentials have been saved; an exception in any of them skips the rest and goes to
            // the catch block.
            ProfileHelper profileHelper = new ProfileHelper(globalController);
            profileHelper.getUserProfile();
            profileHelper.updateVeryFirstSyncConfiguration();
            
            SubscriptionHandler subscriptionHandler = new SubscriptionHandler(globalController.getConfiguration());
            new ServerCapsHandler(globalController, subscriptionHandler).startServerCapsCheck(false, false);

            // Post-login tasks and navigation run only if every step above completed without an
            // exception.
            getAuthenticationController().performPostLoginTasks(newCred.getUsername());
            
            introNavigationCompleted();
        } catch (Exception e) {
            // By the time a failure lands here, the configuration may already hold the new
            // credentials and reset preferences; the user sees a generic error and the splash
            // screen is told that navigation failed.
            e.printStackTrace();
            String m = Controller.getInstance().getLocalization().getLanguage("webview_error_message_generic");
            Controller.getInstance().getDisplayManager().showMessage(splashScreen, m);
            splashScreen.introNavigationFailed();
        } finally {
            // Set intro as completed
            Controller.getInstance().getConfiguration().setIntroAlreadyShown(true);
            Controller.getInstance().getConfiguration().save();
            
            // Runs on every exit path, so the progress dialog, if one was shown, is dismissed.
            hideDialog(dialog);
        }
     
    }

    /**
     * Save the bandwidth saver preference
     */
    private void handleBandWitdhSaverPreference(String bwsString) {
        // Only 0, 1 or 2 are stored. A null, non-numeric or out-of-range string leaves -1, and
        // then nothing is saved. For example, "3" parses to 3, fails the range check and becomes
        // -1, while "1" is stored and also marks setup as already shown.
        int bws = -1;
        try {
            bws = Integer.valueOf(bwsString);
        } catch (Exception e) {
        }
        if (bws > 2 || bws < 0) {
            bws = -1;
        }
        if (bws != -1) {
            Controller.getInstance().getConfiguration().setBandwidthSaverStatus(bws);
            // signalize that we saved the setting 
            Controller.getInstance().getConfiguration().setSetupAlreadyShown(true);
        }
    }

    /**
     * actions to perform when the older user credentials are different from
     * the ones provided by the microsite
     */
    private void onAccountChanged() {
        // remove last user data
        getAuthenticationController().resetUserData();
        // remove last user settings
        Controller.getInstance().getConfiguration().resetUserPreferences();
    }

    /**
     * what to do when the provided credentials are not valid ones
     */
    private void onInvalidCredentials() {
        // go again with the first run and login microsite
        String url = Controller.getInstance().getCustomization().getFirstRunAndLoginUrl();
        boolean firstRun = !Controller.getInstance().getConfiguration().isIntroAlreadyShown(); 
        
        // The configured first-run-and-login URL and the first-run flag are combined into the
        // address that the splash screen reloads.
        String newIntroUrl = StringUtil.getFirstRunAndLoginWebviewUrlWithParameters(url, firstRun);
        splashScreen.showFirstRunAndLoginView(newIntroUrl);
        String m = Controller.getInstance().getLocalization().getLanguage("webview_error_message_generic");
        Controller.getInstance().getDisplayManager().showMessage(splashScreen, m);
    }

    /**
     * Returns false for any exception from the login, not only a rejected password, so a network
     * error also sends the user back to the web flow.
     */
    private boolean areValidCredentials(BasicCredentials newCred) {
        try {
            // Wrapping the new credentials in their own provider lets the login test them without
            // replacing the stored credentials first.
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider(newCred);
            String baseUrl = Controller.getInstance().getConfiguration().getSyncUrl();
            // throws exception if credentials are invalid
            verifyCredentials(Controller.getInstance(), credentialsProvider, baseUrl);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    
    private void onUnparsableCredentials() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "unparsable credentials from the microsite, we go the the native login / signup flow");
        }
        // The default auth type is set first because computeNextScreenOnInvalidCredentials reads
        // it to choose between the OAuth screens and the welcome or login screen.
        int defaultAuthType = Controller.getInstance().getCustomization().getAuthTypeDefault();
        Controller.getInstance().getConfiguration().setAuthType(defaultAuthType);
        Controller.ScreenID nextScreen = computeNextScreenOnInvalidCredentials();
        closeAndOpenNextScreen(nextScreen);
    }
    
    /**
     * Extracts the credentials from the given string
     * @param title should follow the format: <username>:<password>
     * @return the extracted credentials, null if not in the correct format
     */
    private BasicCredentials extractCredentials(String title) {
        BasicCredentials credentials = null;
        try {
            // Only InvalidParameterException is caught here, and it turns into a null result.
            credentials = BasicCredentials.from(title);
        } catch (InvalidParameterException ex) {
            // credentials will be null
        }
        return credentials;
    }
    
    protected void hideDialog(int dialog) {
        if (dialog != -1) {
            Controller.getInstance().getDisplayManager().dismissProgressDialog(splashScreen, dialog);
        }
    }

    /**
     * Returns the dialog id from the display manager, which returnValues keeps and later passes to
     * hideDialog.
     */
    protected int showLoggingInDialog() {
        String msg = Controller.getInstance().getLocalization().getLanguage("logging_in_message");
        return Controller.getInstance().getDisplayManager().showProgressDialog(splashScreen, msg);
    }

    /**
     * Performs a real login against baseUrl; areValidCredentials treats any exception thrown here
     * as invalid credentials.
     */
    protected void verifyCredentials(Controller globalController,
            CredentialsProvider credentialsProvider, String baseUrl) throws SapiException {
        // throws exception if credentials are invalid
        new SapiSyncHandler(baseUrl, credentialsProvider, globalController.getConfiguration()).login();
    }
    
    // Screen navigation
    public void closeAndOpenNextScreen(Map<String, Object> m) {
        // The app flow navigator picks the screen that follows the splash screen, and the map is
        // passed unchanged to the display manager.
        Controller.ScreenID nextScreen = Controller.getInstance().getAppFlowNavigator().getNextScreenInFlow(splashScreen);
        closeAndOpenNextScreen(nextScreen, m);
    }
    
    public void closeAndOpenNextScreen() {
        Controller.ScreenID nextScreen = Controller.getInstance().getAppFlowNavigator().getNextScreenInFlow(splashScreen);
        closeAndOpenNextScreen(nextScreen);
    }
    
    public void closeAndOpenNextScreen(Controller.ScreenID nextScreen) {
        closeAndOpenNextScreen(nextScreen, new HashMap<String, Object>());
    }
    
    public void closeAndOpenNextScreen(Controller.ScreenID nextScreen, Map<String, Object> m) {
        // Shows the next screen first and only then hides the splash screen.
        Controller.getInstance().getDisplayManager().showScreen(nextScreen, m);
        Controller.getInstance().getDisplayManager().hideScreen(splashScreen);
    }

    /**
     * performs post navigation action (update intro status, close current screen and open next one)
     */
    public void introNavigationCompleted() {
        // This method is public, so it marks and saves the intro flag itself rather than relying
        // on returnValues having done so.
        Controller.getInstance().getConfiguration().setIntroAlreadyShown(true);
        Controller.getInstance().getConfiguration().save();
        closeAndOpenNextScreen();
    }

    /**
     * Creates the controller through PlatformFactory on the first call and returns the same
     * instance afterwards.
     */
    protected AuthenticationController getAuthenticationController() {
        if (authController == null) {
            authController = PlatformFactory.createAuthenticationController(splashScreen, Controller.getInstance());    
        }
        return authController;
    }
    
    /**
     * Compute next screen to open if some errors ocurred during the microsite process
     */
    public Controller.ScreenID computeNextScreenOnInvalidCredentials() {
        Log.info(TAG_LOG, "got invalid credentials from microsite, choosing next screen id");
        // The welcome screen is the default. Auth type 1 picks an OAuth screen: NATIVE gives the
        // native screen and any other type the web view. Otherwise the login screen replaces
        // welcome when mobile signup is disabled or a forced-logout warning is pending. For
        // example, auth type 0 with signup enabled and no warning keeps the welcome screen.
        Controller.ScreenID nextScreenId = Controller.ScreenID.WELCOME_SCREEN_ID;
        
        if (Controller.getInstance().getConfiguration().getAuthType() == 1) {
            switch (Controller.getInstance().getCustomization().getOauthLoginScreenType()) {
                case NATIVE:
                    nextScreenId = Controller.ScreenID.OAUTH2_NATIVE_SCREEN_ID;
                    break;
                default:
                    nextScreenId = Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID;
                    break;
            }
        } else {
            if (!Controller.getInstance().getCustomization().getMobileSignupEnabled() 
                    || Controller.getInstance().getConfiguration().isForceLogoutWarning()) {
                nextScreenId = Controller.ScreenID.LOGIN_SCREEN_ID;
            } 
        }
        
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "returning next screen id " + nextScreenId);
        }
        
        return nextScreenId;
    }
    
}
