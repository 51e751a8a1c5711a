/*
 * Logs the user out in three cases: a request from the account settings screen, a user-disabled
 * error and an invalid-credentials error. Each public entry point first runs the shared logout(),
 * which hides croutons, cancels refresh and network tasks, marks email and credentials checks
 * pending, disables notifications, saves the configuration and resets cookies. It then picks a
 * screen to restart from through getScreenToRestartFrom. A bus handler registered at construction
 * chooses between the two error paths when an InvalidCredentialsMessage arrives. logout() also
 * assigns the display manager field, so it must run before anything touches dm.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.CancellableTask;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.Task;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.HashMap;
import java.util.Map;

/**
 * This handler takes care of the logout logic.
 * It handles invalid credentials, user disabled and logout actions.
 */
public class LogoutHandler {

    private static final String TAG_LOG = LogoutHandler.class.getSimpleName();

    private Controller controller;
    /**
     * Set only by logout(), so it stays null until the first logout; every method that uses it
     * calls logout() first.
     */
    private DisplayManager dm;
    private LogoutMessageHandler logoutMessageHandler;

    public LogoutHandler(Controller controller) {
        this.controller = controller;
        logoutMessageHandler = new LogoutMessageHandler();
        // Registered in the constructor, so invalid-credentials messages are handled as soon as
        // the handler exists.
        BusService.registerMessageHandler(InvalidCredentialsMessage.class, logoutMessageHandler);
    }

    /**
     * Performs the common logout steps: cancels running tasks, resets the
     * configuration flags and the cookies.
     */
    protected void logout() {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "logout fired");
        }

        Configuration configuration = controller.getConfiguration();
        dm = controller.getDisplayManager();

        // Hide all the crouton except when we are logged out because of
        // incorrect user credentials. In this case we want to show a
        // proper message explaining the reason for which the user was
        // logged out, so we want the crouton to be shown.
        if (!configuration.isForceLogoutWarning()) {
            dm.hideAllCroutons();
        }

        // Network tasks are cancelled on a separate thread, so some may still be running when
        // logout() returns.
        cancelRunningTasks();

        configuration.setEmailRequestPending(true);
        // While the credentials check is pending, LogoutMessageHandler ignores every
        // InvalidCredentialsMessage, so errors from requests still in flight cannot start a second
        // logout.
        configuration.setCredentialsCheckPending(true);

        // disable notification
        controller.getNotificationController().disableNotifications();

        // reset the welcome boolean
        configuration.setNewAccountCreated(false);
        configuration.setMediaVeryFirstSync(false);

        // persist the changes
        configuration.save();

        // destroy all cookies
        Thread t = new Thread() {
            @Override
            public void run() {
                // Cookies are reset on a separate thread so the caller does not wait on the HTTP
                // adapter.
                PlatformFactory.createHttpConnectionAdapter().resetCookies();
            }
        };
        t.start();
        // The main screen controller can be null; its wifi and balloon state are reset only when
        // it exists.
        if (controller.getMainScreenController() != null) {
            controller.getMainScreenController().releaseWifi();
            controller.getMainScreenController().resetAllBallonStatus();
        }
    }

    private void cancelRunningTasks() {
        RefreshTrigger refreshTrigger = controller.getRefreshTrigger();
        if (refreshTrigger.isRefreshInProgress()) {
            refreshTrigger.cancelRefresh();
        }

        // CancelNetworkTasks runs on its own thread, so this method returns without waiting for
        // the tasks to be cancelled.
        new CancelNetworkTasks(controller).start();
    }

    /**
     * Invoked when logout is requested from the AccountSettingScreen.
     */
    public void logoutAccountSettingScreen(Screen screen) {

        // logout() runs first because it assigns dm, which every following step uses.
        logout();
        // clean the initialImportItems
        dm.clearInitialImportItemsList(controller);

        try {
            // A non-empty first-run and login URL sends the user to the splash screen with
            // hideSplashScreen set to true; otherwise getScreenToRestartFrom(false) picks the
            // screen.
            if (StringUtil.isNotNullNorEmpty(controller.getCustomization().getFirstRunAndLoginUrl())) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("hideSplashScreen", true);
                dm.showScreen(
                    Controller.ScreenID.SPLASH_SCREEN_ID,
                    params);
            } else {
                Controller.ScreenID nextScreenId = getScreenToRestartFrom(false);
                dm.showScreen(nextScreenId);
            }
            // The next screen is shown before the settings and main screens are hidden.
            dm.hideScreen(screen);

            if (controller.getMainScreenController() != null) {
                dm.hideScreen(controller.getMainScreenController().mainScreen);
            }
        } catch (Exception ex) {
            // Any failure while switching screens is logged and swallowed; the logout steps
            // already done stay in effect.
            Log.error(TAG_LOG, "Unable to logout", ex);
        }
    }

    /**
     * Auth type 1 maps to the native or webview OAuth2 screen by customization. Otherwise a
     * first-run URL leads to splash, mobile signup leads to welcome unless isForceLogout is true,
     * and anything else leads to login. Example: auth type other than 1, no first-run URL, signup
     * enabled: isForceLogout true gives LOGIN_SCREEN_ID, false gives WELCOME_SCREEN_ID.
     */
    private Controller.ScreenID getScreenToRestartFrom(boolean isForceLogout) {
        Controller.ScreenID nextScreenId;
        if (controller.getConfiguration().getAuthType() == 1) {
            switch (controller.getCustomization().getOauthLoginScreenType()) {
                case NATIVE:
                    nextScreenId = Controller.ScreenID.OAUTH2_NATIVE_SCREEN_ID;
                    break;
                default:
                    nextScreenId = Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID;
                    break;
            }
        } else {
            if (StringUtil.isNotNullNorEmpty(controller.getCustomization().getFirstRunAndLoginUrl())) {
                nextScreenId = Controller.ScreenID.SPLASH_SCREEN_ID;
            } else {
                if (controller.getCustomization().getMobileSignupEnabled() && !isForceLogout) {
                    nextScreenId = Controller.ScreenID.WELCOME_SCREEN_ID;
                } else {
                    nextScreenId = Controller.ScreenID.LOGIN_SCREEN_ID;
                }
            }
        }
        return nextScreenId;
    }

    /**
     * Invoked when logout is requested after receiving a user-disabled error.
     */
    public void logoutUserDisabled() {

        Controller.ScreenID nextScreenId;
        logout();

        // In OAuth2 this is not supported so do not anything
        if (controller.getConfiguration().getAuthType() != 1) {
            try {
                // This null check only decides which debug message is logged; it does not change
                // the flow.
                if (dm.getCurrentUiScreen() != null) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Screen is valid, screenStack have an entry");
                    }
                } else {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Screen is invalid, screenStack is empty");
                    }
                }

                // We hide the current main screen (or the current screen)
                MainScreenController mainScreenController = controller.getMainScreenController();
                // The main screen is hidden when it is in the foreground; otherwise the current UI
                // screen is hidden instead.
                if (mainScreenController != null && mainScreenController.isInForeground()) {
                    Screen scr = mainScreenController.getMainScreen();
                    dm.hideScreen(scr);
                } else {
                    dm.hideScreen((Screen)dm.getCurrentUiScreen());
                }

                // Passing false lets the user land on the welcome screen when mobile signup is
                // enabled.
                nextScreenId = getScreenToRestartFrom(false);
                dm.showScreen(nextScreenId);

            } catch (Exception ex) {
                Log.error(TAG_LOG, "Unable to logout", ex);
            }
        }
    }

    /**
     * Invoked when logout is requested after receiving a invalid credentials
     * error.
     */
    public void logoutInvalidCredentials() {

        Controller.ScreenID nextScreenId;
        logout();
        // Credentials are replaced after the common logout steps and before any screen change.
        invalidateCredentials();

        try {
            if (dm.getCurrentUiScreen() != null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Screen is valid, screenStack have an entry");
                }
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Screen is invalid, screenStack is empty");
                }
            }

            // In the background no screen is shown; a changed-credentials notification is posted
            // instead, and the main screen is still hidden below.
            if (dm.isAppInBackground()) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Show notification force logout because credentials incorrect");
                }
                controller.getNotificationController().showNotificationChangedCredentials();
            } else {
                // Passing true skips the welcome screen, so the user goes to login, splash or
                // OAuth2.
                nextScreenId = getScreenToRestartFrom(true);
                dm.showScreen(nextScreenId);
            }

            MainScreenController mainScreenController = controller.getMainScreenController();
            if (mainScreenController != null) {
                Screen scr = mainScreenController.getMainScreen();
                if (scr != null) {
                    dm.hideScreen(scr);
                }
            }

        } catch (Exception ex) {
            Log.error(TAG_LOG, "Unable to logout", ex);
        }
    }

    /**
     * Only basic credentials are replaced, with the default user, password and credentials info
     * from customization; other credential kinds are left untouched.
     */
    private void invalidateCredentials() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Invalidate credentials");
        }

        if (controller != null) {
            Customization customization = controller.getCustomization();
            Configuration configuration = controller.getConfiguration();
            CredentialsProvider credentialsProvider = configuration.getCredentialsProvider();

            if (credentialsProvider.isBasicCredentials()) {
                // We should always use basic credentials
                BasicCredentials basicCredentials = new BasicCredentials(customization.getUserDefault(),
                        customization.getPasswordDefault(), customization.getCredentialsInfoDefault());
                credentialsProvider.updateBasicCredentials(basicCredentials);
            }
        }
    }

    /**
     * Walks the network executor's task list off the calling thread and cancels only tasks that
     * are CancellableTask; other tasks keep running.
     */
    private static class CancelNetworkTasks extends Thread {

        final Controller controller;

        public CancelNetworkTasks(Controller controller) {
            this.controller = controller;
        }

        @Override
        public void run() {
            for (Task task : controller.getNetworkTaskExecutor().getTasks()) {
                if (task instanceof CancellableTask) {
                    CancellableTask cancellableTask = (CancellableTask)task;
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Cancelling task " + cancellableTask.getId());
                    }
                    cancellableTask.cancel();
                }
            }
        }
    }

    /**
     * Routes InvalidCredentialsMessage to a logout path and ignores other messages. Nothing
     * happens while a credentials check is pending. Error 403 sets the user-disabled dialog flag
     * and logs out as user disabled. Any other code logs out for invalid credentials, but only
     * when no forced-logout warning is set yet, so repeated messages cause one logout until the
     * flag is cleared, as LoginScreenController.backPressed does.
     */
    private class LogoutMessageHandler implements BusMessageHandler {

        @Override
        public void receiveMessage(BusMessage message) {
            if (message instanceof InvalidCredentialsMessage) {
                InvalidCredentialsMessage connectionIssue = (InvalidCredentialsMessage)message;
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Received InvalidCredentialsMessage, HTTP Code: " + connectionIssue.getError());
                }
                Configuration configuration = controller.getConfiguration();
                if (!configuration.isCredentialsCheckPending()) {
                    if (connectionIssue.getError() == 403) {
                        configuration.setUserDisabledDialog(true);
                        logoutUserDisabled();
                    } else {
                        if (!configuration.isForceLogoutWarning()) {
                            if (controller.getConfiguration().getAuthType() == 1) {
                                // With auth type 1 the OAuth2 forced-logout flag is also set
                                // before logging out.
                                configuration.setOauth2ForcedToLogout(true);
                            }
                            configuration.setForceLogoutWarning(true);
                            logoutInvalidCredentials();
                        }
                    }
                }
            }
        }

        @Override
        public boolean runOnSeparateThread() {
            return false;
        }
    }

}
