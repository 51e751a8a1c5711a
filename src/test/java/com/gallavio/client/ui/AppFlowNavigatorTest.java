/*
 * Checks which screen the navigator picks next or previous by changing flags in the program's
 * configuration and asking again. Each test starts the program with PartsDriver.start() and takes
 * the navigator and configuration from it. In the second and third tests a setter's effect shows
 * up on the same navigator without a restart, so the navigator reads the configuration on each
 * call. The first test also saves the flags and starts again, so a new navigator sees what was
 * stored.
 */
package com.gallavio.client.ui;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.PartsDriver;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller.ScreenID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * The first-run and login flow: the next screen the program's navigator picks from the states
 * kept in its configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFlowNavigatorTest {

    @Test public void aReturningUserGoesFromSplashStraightHome() throws Exception {
        AppInitializer app = PartsDriver.start();
        AppFlowNavigator flow = app.getController().getAppFlowNavigator();
        Configuration c = app.getConfiguration();
        // A fresh start has not shown the intro, so the splash leads there; once the intro is
        // marked shown, the same navigator answers the welcome screen instead.
        assertEquals(ScreenID.INTRO_SCREEN_ID, flow.getNextScreenInFlow(ScreenID.SPLASH_SCREEN_ID));
        c.setIntroAlreadyShown(true);
        assertEquals(ScreenID.WELCOME_SCREEN_ID, flow.getNextScreenInFlow(ScreenID.SPLASH_SCREEN_ID));

        // Each of these flags is set to its passed state so that no step of the flow stays
        // pending; save() stores them for the next start.
        c.setCredentialsCheckPending(false);
        c.setEmailRequestPending(false);
        c.setSubscriptionsEnabled(true);
        c.setSubscriptionScreenAlreadyShown(true);
        c.setTermsAndConditionsAccepted(true);
        c.setSetupAlreadyShown(true);
        c.save();

        // A new start builds a new navigator from the saved configuration; going from splash
        // straight to home shows that the saved flags were all read back.
        flow = PartsDriver.start().getController().getAppFlowNavigator();
        assertEquals(ScreenID.HOME_SCREEN_ID, flow.getNextScreenInFlow(ScreenID.SPLASH_SCREEN_ID));
    }

    @Test public void theLoginScreenFollowsTheAuthenticationAndLogoutState() throws Exception {
        AppInitializer app = PartsDriver.start();
        AppFlowNavigator flow = app.getController().getAppFlowNavigator();
        Configuration c = app.getConfiguration();
        assertEquals(ScreenID.WELCOME_SCREEN_ID, flow.getNextScreenInFlow(ScreenID.INTRO_SCREEN_ID));
        // Going back from the login screen leads to the welcome screen.
        assertEquals(ScreenID.WELCOME_SCREEN_ID, flow.getPreviousScreenInFlow(ScreenID.LOGIN_SCREEN_ID));

        // With the forced-logout warning pending, the intro leads straight to the login screen and
        // the welcome screen is skipped.
        c.setForceLogoutWarning(true);
        assertEquals(ScreenID.LOGIN_SCREEN_ID, flow.getNextScreenInFlow(ScreenID.INTRO_SCREEN_ID));

        // With the auth type set to 1, the same step leads to the OAuth2 web view screen instead
        // of the login screen.
        c.setAuthType(1);
        assertEquals(ScreenID.OAUTH2_WEBVIEW_SCREEN_ID, flow.getNextScreenInFlow(ScreenID.INTRO_SCREEN_ID));
    }

    @Test public void termsComeBeforeSetupWhenNoSubscriptionIsOffered() throws Exception {
        AppInitializer app = PartsDriver.start();
        AppFlowNavigator flow = app.getController().getAppFlowNavigator();
        Configuration c = app.getConfiguration();
        // With subscriptions off, the login screen is followed by the e-mail request and then the
        // terms, with no plan screen in between.
        c.setSubscriptionsEnabled(false);
        assertEquals(ScreenID.EMAIL_REQUEST_SCREEN_ID, flow.getNextScreenInFlow(ScreenID.LOGIN_SCREEN_ID));
        assertEquals(ScreenID.TERMS_OF_SERVICE_SCREEN_ID, flow.getNextScreenInFlow(ScreenID.EMAIL_REQUEST_SCREEN_ID));

        // Once the terms are accepted, setup follows them; once setup is also shown, even the plan
        // screen leads straight home.
        c.setTermsAndConditionsAccepted(true);
        assertEquals(ScreenID.SETUP_SCREEN_ID, flow.getNextScreenInFlow(ScreenID.TERMS_OF_SERVICE_SCREEN_ID));
        c.setSetupAlreadyShown(true);
        assertEquals(ScreenID.HOME_SCREEN_ID, flow.getNextScreenInFlow(ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID));
    }
}
