package com.gallavio.client.ui;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.StringUtil;

/**
 * This class handle the flow of the application,
 * getting the next and the previous screen.
 */
public class AppFlowNavigator {

    /**
     * Configuration holds the per-user flags that change during the flow, such as screens already
     * shown and pending checks. Customization holds the feature switches. Every decision below
     * reads both.
     */
    private final Configuration configuration;
    private final Customization customization;

    public AppFlowNavigator(Configuration configuration, Customization customization) {
        this.configuration = configuration;
        this.customization = customization;
    }

    /**
     * The id is read directly, so currentScreen must not be null.
     */
    public Controller.ScreenID getNextScreenInFlow(Screen currentScreen) {
        return getNextScreenInFlow(currentScreen.getScreenId());
    }

    /**
     * Returns the screen that follows currentScreen in the first-run and login flow. Any screen
     * not listed maps to UNDEFINED_SCREEN_ID. A null id throws NullPointerException at the switch.
     */
    public Controller.ScreenID getNextScreenInFlow(Controller.ScreenID currentScreen) {

        Controller.ScreenID nextScreen;

        switch (currentScreen) {

            case SPLASH_SCREEN_ID:
                // On splash screen the next screen depends from two things:
                // 1. Due to a server side forced upgrade the flow of execution changes
                // 2. The screen depends from the credential check state
                nextScreen = checkForOldClient();
                break;

            case INTRO_SCREEN_ID:
                // The screen depends from the credential check state
                nextScreen = checkCredentialAndGetNextScreen();
                break;

            // Both screens go on to the subscription and terms check. The terms screen is returned
            // there until configuration reports the terms as accepted. If that flag is not updated
            // first, leaving the terms screen leads back to it.
            case EMAIL_REQUEST_SCREEN_ID:
            case TERMS_OF_SERVICE_SCREEN_ID:
                nextScreen = checkSubscripionScreenAlreadyShown();
                break;

            case CHOOSE_SUBSCRIPTION_SCREEN_ID:
                // this is shown after choosing the subscription
                nextScreen = checkSetupAlreadyShown();
                break;

            // Every login variant joins the same chain: email request, then subscription or terms,
            // then setup, then home.
            case LOGIN_SCREEN_ID:
            case SIGNUP_SCREEN_ID:
            case OAUTH2_WEBVIEW_SCREEN_ID:
            case OAUTH2_NATIVE_SCREEN_ID:
                nextScreen = checkEmailRequest();
                break;

            case SETUP_SCREEN_ID:
                nextScreen = Controller.ScreenID.HOME_SCREEN_ID;
                break;

            default:
                nextScreen = Controller.ScreenID.UNDEFINED_SCREEN_ID;
                break;
        }
        return nextScreen;
    }

    public Controller.ScreenID getPreviousScreenInFlow(Screen currentScreen) {
        return getPreviousScreenInFlow(currentScreen.getScreenId());
    }

    public Controller.ScreenID getPreviousScreenInFlow(Controller.ScreenID currentScreen) {

        Controller.ScreenID previousScreen;

        switch (currentScreen) {

            case LOGIN_SCREEN_ID:
            case SIGNUP_SCREEN_ID:
                // When a first-run login URL is set, there is no back destination, even if mobile
                // signup is on. Only the signup case goes back to the welcome screen.
                if (StringUtil.isNotNullNorEmpty(customization.getFirstRunAndLoginUrl())) {
                    previousScreen = Controller.ScreenID.UNDEFINED_SCREEN_ID;
                } else if (customization.getMobileSignupEnabled()) {
                    previousScreen = Controller.ScreenID.WELCOME_SCREEN_ID;
                } else {
                    previousScreen = Controller.ScreenID.UNDEFINED_SCREEN_ID;
                }
                break;

            default:
                previousScreen = Controller.ScreenID.UNDEFINED_SCREEN_ID;
                break;
        }
        return previousScreen;
    }

    /**
     * Check if the application needs to exit because it is too old for the server
     */
    protected Controller.ScreenID checkForOldClient() {
        // The forced-upgrade check runs first, so an outdated client never reaches the intro or
        // login screens.
        if (configuration.getExitAppBecauseOfOldClient()) {
            return Controller.ScreenID.EXIT_FROM_OLD_CLIENT_SCREEN_ID;
        } else {
            return checkIntroScreen();
        }
    }

    /**
     * Check if the intro screen has to be shown and return it or go to the next step with credentials
     */
    protected Controller.ScreenID checkIntroScreen() {
        // Configuration must record the intro as shown. Until it does, the splash keeps leading to
        // INTRO_SCREEN_ID.
        if (customization.isShowIntroScreen() && !configuration.isIntroAlreadyShown()) {
            return Controller.ScreenID.INTRO_SCREEN_ID;
        } else {
            return checkCredentialAndGetNextScreen();
        }
    }

    /**
     * Check if the setup screen has already shown and return it or go to Home screen
     */
    protected Controller.ScreenID checkSetupAlreadyShown() {
        if (customization.isInteractiveSetupEnabled() && !configuration.isSetupAlreadyShown()) {
            return Controller.ScreenID.SETUP_SCREEN_ID;
        } else {
            return Controller.ScreenID.HOME_SCREEN_ID;
        }
    }

    /**
     * Check if the choose subscription screen or the terms of service screen have to be shown
     * and return it, otherwise continue with the setup check
     */
    protected Controller.ScreenID checkSubscripionScreenAlreadyShown() {
        // Subscription is checked ahead of terms of service, so it wins when both apply.
        if (customization.isSubscriptionShownAtLogin() &&
                configuration.getSubscriptionsEnabled() &&
                !configuration.isSubscriptionScreenAlreadyShown()) {
            return Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID;
        } else if (!configuration.getTermsAndConditionsAccepted() &&
                customization.isTermsAndConditionsShownAtLogin()) {
            return Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID;
        } else {
            return checkSetupAlreadyShown();
        }
    }

    /**
     * Check if a credential check is pending and return the proper login screen
     * or if a credential check has been completed, continue with email request or
     * subscription screen
     */
    protected Controller.ScreenID checkCredentialAndGetNextScreen() {
        Controller.ScreenID nextScreen;

        if (configuration.isCredentialsCheckPending()) {
            // A first-run login URL takes precedence over the auth type and sends the flow back to
            // the splash screen.
            if (StringUtil.isNotNullNorEmpty(customization.getFirstRunAndLoginUrl())) {
                nextScreen = Controller.ScreenID.SPLASH_SCREEN_ID;
            } else if (isOauth()) {
                // Any login screen type other than NATIVE uses the web view.
                switch (customization.getOauthLoginScreenType()) {
                    case NATIVE:
                       nextScreen = Controller.ScreenID.OAUTH2_NATIVE_SCREEN_ID;
                       break;
                    default:
                       nextScreen = Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID;
                       break;
                }
            } else if (customization.getMobileSignupEnabled() && !configuration.isForceLogoutWarning()) {
                nextScreen = Controller.ScreenID.WELCOME_SCREEN_ID;
            } else {
                nextScreen = Controller.ScreenID.LOGIN_SCREEN_ID;
            }
        } else {
            nextScreen = checkEmailRequest();
        }

        return nextScreen;
    }

    /**
     * Check if the login is oAuth
     */
    private boolean isOauth() {
        // An auth type of 1 counts as OAuth. Any other value uses the welcome or login screens.
        final int oAuthAuthentication = 1;
        return configuration.getAuthType() == oAuthAuthentication;
    }

    protected Controller.ScreenID checkEmailRequest() {
        // Both conditions are required: the feature must be enabled and the configuration must
        // flag an email as pending.
        if (customization.isEmailRequestScreenEnabled() && configuration.getEmailRequestPending()) {
            return Controller.ScreenID.EMAIL_REQUEST_SCREEN_ID;
        } else {
            return checkSubscripionScreenAlreadyShown();
        }
    }
}
