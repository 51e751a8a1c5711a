/*
 * Runs the account login flow. login resets the SapiStore singleton and starts a SapiLoginThread.
 * That thread's executeLoginOperation blocks on SapiSyncHandler.login, reads the profile, runs the
 * server caps, terms and language checks, then calls performPostLoginTasks to refresh services and
 * devices, drain the queued post-login tasks and move to the next screen. Any exception goes to
 * loginFailed, which marks credentials as pending, may redirect a payment-required error to plan
 * selection, and otherwise shows a localized error. A static progress dialog id links loginStarted
 * to the dismissal on either outcome, and protected factory methods let subclasses swap the thread
 * and handlers.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Devices;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OAuth2WebViewScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.sapi.SapiStore;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * The Controller responsible for performing login operations
 *
 */
public class AuthenticationController {

    private static final String TAG_LOG = AuthenticationController.class.getSimpleName();
    
    /**
     * Screen the login is started from: dialogs are shown on it, it is hidden when moving on, and
     * loginFailed checks whether it is an OAuth2WebViewScreen.
     */
    protected Screen screen;
    protected Controller controller;
    protected Configuration configuration;
    protected Localization localization;
    protected DisplayManager displayManager;
    protected RefreshablePluginManager refreshablePluginManager;
    /**
     * executeLoginOperation skips its connectivity check when this is null.
     */
    protected NetworkStatus networkStatus;

    /**
     * Stores a reference to the progress dialog displayed to the user during login operations.
     */
    private static int pDialogId = -1;

    /**
     * tasks that are called at the end of performPostLoginTasks call
     */
    protected Queue<Runnable> postLoginTaskQueue;

    /**
     * Used by resetUserData through getUserDataDeleter, so a subclass can override the getter to
     * change which deleter runs.
     */
    protected UserDataDeleter userDataDeleter;

    /**
     * Collaborators are read from the controller once here, so this instance keeps these
     * references for its lifetime.
     */
    public AuthenticationController(Screen screen, Controller controller) {
        this.postLoginTaskQueue = new LinkedList<Runnable>();
        this.screen = screen;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.refreshablePluginManager = controller.getRefreshablePluginManager();
        this.networkStatus = PlatformFactory.createNetworkStatus();
        this.userDataDeleter = PlatformFactory.createUserDataDeleter(controller);
    }

    /**
     * Executes operations necessary for login.
     */
    public void login() {
        // The reset happens synchronously on the caller's thread, before the background login
        // begins.
        SapiStore.getInstance().reset();
        // login returns at once; the outcome is reported only through dialogs, screens, the bus
        // and configuration flags.
        getSapiLoginThread().start();
    }

    /**
     * A new thread is built on each call because a Thread can only be started once; subclasses may
     * return their own subclass.
     */
    protected SapiLoginThread getSapiLoginThread(){
        return new SapiLoginThread();
    }

    /**
     * Executes the operations that must be done after the active account has been logged in,
     * runs the queued post login tasks and shows the next screen in the flow.
     *
     * @param username
     */
    public void performPostLoginTasks(String username) {

        if(Log.isLoggable(Log.TRACE)){
            Log.trace(TAG_LOG, "performPostLoginTasks");
        }

        // Reports the successful account phase to the monitor under localized tag keys;
        // loginFailed sends the same tag with the failed phase.
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put(localization.getLanguage("monitor_tag_phase"), localization.getLanguage("monitor_tag_account_phase_successful"));
        displayManager.reportToMonitor(localization.getLanguage("monitor_tag_account_login"), extras);

        controller.getExternalServices().refreshAllServices(null);

        // Device refresh is skipped when the controller has no Devices instance.
        Devices devices = controller.getDevices();
        if(devices != null) {
            devices.refreshDevices();
        }

        FamilyHubActionHandler familyHubActionHandler = new FamilyHubActionHandler(controller);
        familyHubActionHandler.updateFamilyMembersAndEnabledStatus();

        // execute task in the queue
        while(!postLoginTaskQueue.isEmpty()) {
            // Tasks are removed as they run, so each queued task runs once, and a task added
            // during the loop also runs before it ends. An exception from a task leaves the rest
            // queued, skips the screen change below and propagates to executeLoginOperation, which
            // treats the login as failed.
            Runnable task = postLoginTaskQueue.poll();
            task.run();
        }

        AppFlowNavigator appFlowNavigator = controller.getAppFlowNavigator();
        // The next screen is computed from the current one before the current screen is hidden.
        Controller.ScreenID nextScreen = appFlowNavigator.getNextScreenInFlow(screen);
        // Screen switching failures are only logged, so the timestamp update and dialog dismissal
        // below still run; if showScreen throws, the force-logout warning flag stays unchanged.
        try {
            displayManager.hideLastCrouton();
            displayManager.hideScreen(screen);
            displayManager.showScreen(nextScreen);
            controller.getConfiguration().setForceLogoutWarning(false);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot show next screen", ex);
        }

        // Reset the timestamp of the last native notification user alert
        configuration.setLastNativeNotificationUserAlertTimestamp(System.currentTimeMillis());

        // The dialog opened by loginStarted is dismissed last, after the next screen is shown.
        hideProgressDialog();
    }

    /**
     * Shows a progress dialog on top of the class screen with the specified message.
     *
     * @param msg the message that should be displayed to the user.
     */
    private void showProgressDialog(String msg) {
        // The id goes into a static field shared by every AuthenticationController instance;
        // hideProgressDialog reads it to know whether a dialog is open.
        pDialogId = displayManager.showProgressDialog(screen, msg);
    }

    /**
     * Dismisses the progress dialog that was previously displayed
     *
     */
    private void hideProgressDialog() {
        // -1 means no dialog is open, and resetting to -1 after dismissal makes repeated calls
        // no-ops.
        if (pDialogId != -1) {
            displayManager.dismissProgressDialog(screen, pDialogId);
            pDialogId = -1;
        }
    }

    /**
     * Shows an error message dialog box
     *
     * @param msg a String containing the message to show to the user
     */
    protected void showMessage(String msg) {
        displayManager.showMessage(screen, msg);
    }

    /**
     * loginFailed uses this for user-disabled errors on screens other than the OAuth2 web view,
     * with the button label from the dialog_ok key.
     */
    protected void showOkDialog(String msg) {
        // show ok button to confirm the dialog shown
        String okLabel = localization.getLanguage("dialog_ok");
        displayManager.showOkDialog(screen, msg, okLabel);
    }

    /**
     * A SapiException counts as payment required when its code is exactly HTTP-402; any other
     * exception type gives false.
     */
    protected static boolean isPaymentRequiredException(Exception ex) {
        if (ex instanceof SapiException) {
            return ((SapiException)ex).getCode().equals("HTTP-402");
        } else {
            return false;
        }
    }

    /**
     * Same test with code HTTP-403; loginFailed uses it to pick the user-disabled text and an OK
     * dialog.
     */
    protected static boolean isUserDisabledException(Exception ex) {
        if (ex instanceof SapiException) {
            return ((SapiException)ex).getCode().equals("HTTP-403");
        } else {
            return false;
        }
    }

    /**
     * loginFailed passes "paymentRequired" as the action, which is handed to the subscription
     * screen together with a null third argument.
     */
    protected void showPlanSelectionScreen(String action) {
        displayManager.hideScreen(screen);
        displayManager.showScreen(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, action, null);
    }

    /**
     * This is the thread used to login into the current active SAPI account.
     */
    protected class SapiLoginThread extends Thread {


        /**
         * The whole login, including the blocking server call and every dialog and screen change,
         * runs on this thread.
         */
        @SuppressWarnings("unused")
        @Override
        public void run() {

            executeLoginOperation();
        }

        public void executeLoginOperation() {
            // Without a connection only the network error is shown: no progress dialog, no log
            // level change and no configuration save.
            if(networkStatus != null && !networkStatus.isConnected()) {
                showMessage(localization.getLanguage("login_signin_network_error"));
                return;
            }
            try {
                // always trace the whole login process and errors
                configuration.setTempLogLevel(Log.TRACE);

                // Captured before login so an OAuth2 login can detect that a different account
                // signed in.
                String oldUserId = configuration.getProfileModel().getUserid();

                // Opens the progress dialog, which is dismissed at the end of
                // performPostLoginTasks or in loginFailed.
                loginStarted();

                SapiSyncHandler sapiHandler = createSapiSyncHandler();

                // The following call blocks until the login operation is done (success
                // or fail)
                sapiHandler.login();

                ProfileHelper profileHelper = createProfileHelper();

                ProfileModel profile = profileHelper.getUserProfile();
                // The stored username wins; when it is null or empty the profile's user id is
                // used, e.g. an empty username with profile id "u1" passes "u1" on.
                String profileUsername = configuration.getUsername();
                if(StringUtil.isNullOrEmpty(configuration.getUsername())) {
                    profileUsername = profile.getUserid();
                }

                // Only for OAuth2 credentials, and only when both ids are known: a user id
                // different from the one stored before login sets the account-changed flag and
                // saves at once.
                if (configuration.getCredentialsProvider().isOAuth2Credentials()) {
                    if (oldUserId != null && profile.getUserid() != null) {
                        String newAccountId = profile.getUserid();
                        if (!oldUserId.equals(newAccountId)) {
                            configuration.setLoginAccountChanged(true);
                            configuration.save();
                        }
                    }
                }

                // Cleared only once login has succeeded; loginFailed sets it back to true.
                configuration.setCredentialsCheckPending(false);

                profileHelper.updateVeryFirstSyncConfiguration();

                // first check the caps
                startServerCapsCheck();

                // after caps check proceed with terms & conditions
                checkTermsAndConditions();

                // manage user prefs
                checkLanguage();

                // performPostLoginTasks runs inside this try, so exceptions from its queued tasks
                // or refreshes are handled as a login failure.
                performPostLoginTasks(profileUsername);

            } catch (SapiException sex) {
                // loginFailed runs before the bus message below, so the failure UI is handled
                // first.
                loginFailed(sex);

                if("HTTP-403".equals(sex.getCode())) {
                    Log.debug(TAG_LOG, "Sending message after 403 error");
                    // A 403 also broadcasts an InvalidCredentialsMessage carrying
                    // HttpURLConnection.HTTP_FORBIDDEN so bus listeners can react.
                    InvalidCredentialsMessage um = new InvalidCredentialsMessage(HttpURLConnection.HTTP_FORBIDDEN);
                    Bus.getInstance().sendMessage(um);
                }
            } catch (Exception ex) {
                // Manage the exception
                loginFailed(ex);
            } finally {
                // Restore the log level settings
                configuration.restoreLogLevel();

                // Saves configuration on every outcome after the temporary TRACE level is
                // restored.
                configuration.save();
            }
        }

        protected void checkTermsAndConditions() {
            TermsAndConditionsHandler tcHandler = new TermsAndConditionsHandler(controller);
            tcHandler.checkAcceptanceStatus(false);
        }

        protected void checkLanguage() {
            UserLanguageHandler handler = new UserLanguageHandler(controller);
            handler.saveUserLanguageStatus(false);
        }


        /**
         * Start a server caps check into the remote server.
         *
         */
        protected void startServerCapsCheck() {

            // Uses the outer getSubscriptionHandler factory, so a subclass override affects both
            // this caps check and the plan lookup in loginFailed.
            SubscriptionHandler subscriptionHandler = getSubscriptionHandler();
            ServerCapsHandler serverCapsHandler = new ServerCapsHandler(controller, subscriptionHandler);
            serverCapsHandler.startServerCapsCheck(false, false);
        }

        private void loginStarted() {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Login started");
            }
            String msg = localization.getLanguage("logging_in_message");

            // The dialog id ends up in the static pDialogId.
            showProgressDialog(msg);
        }
    }

    /**
     * Each call builds a new handler from the shared configuration; nothing is cached.
     */
    protected SubscriptionHandler getSubscriptionHandler() {
        return new SubscriptionHandler(configuration);
    }

    protected ProfileHelper createProfileHelper() {
        return new ProfileHelper(controller);
    }

    protected SapiSyncHandler createSapiSyncHandler() {
        return new SapiSyncHandler(configuration);
    }

    /**
     * Operations to be performed when the login fails.
     */
    protected void loginFailed(Exception ex) {
        Log.error(TAG_LOG, "Login failed: ", ex);

        // The pending flag is set and saved before any UI work.
        configuration.setCredentialsCheckPending(true);
        configuration.save();

        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put(localization.getLanguage("monitor_tag_phase"), localization.getLanguage("monitor_tag_account_phase_failed"));
        displayManager.reportToMonitor(localization.getLanguage("monitor_tag_account_login"), extras);

        // On payment required with no locally stored subscription, a caps check runs and plan
        // selection replaces the login screen, ending here with no error message.
        if(isPaymentRequiredException(ex)) {

            try {
                // First, check if we have stored the subscription plan on the client
                SubscriptionHandler subscriptionHandler = getSubscriptionHandler();
                SubscriptionInfo currentSubscription = null;
                try {
                    currentSubscription = subscriptionHandler.getCurrentSubscriptionInfo();
                } catch (SapiException sex) {
                    // SUB-1002 leaves currentSubscription null and so counts as no stored plan;
                    // any other SapiException is rethrown to the outer catch.
                    if (!sex.getCode().equals("SUB-1002")) {
                        throw sex;
                    }
                }

                // With a stored subscription the code falls through to the normal error message.
                if (currentSubscription == null) {

                    // If we don't have the subscription plan on the client
                    // get it from server caps.
                    ServerCapsHandler serverCapsHandler = new ServerCapsHandler(controller, subscriptionHandler);
                    serverCapsHandler.startServerCapsCheck(false, false);

                    showPlanSelectionScreen("paymentRequired");

                    hideProgressDialog();
                    return;
                }
            } catch (Exception ex2) {
                // Lookup errors are only logged, and the normal error message is shown instead.
                Log.error(TAG_LOG, "error trying to get the current plan", ex2);
            }
        }

        hideProgressDialog();

        String msg;
        // The user-disabled text depends on whether OAuth2 credentials are in use, and both
        // variants put the localized app name in place of ${APP_NAME}; other errors get a message
        // derived from the exception.
        boolean isUserDisabled = AuthenticationController.isUserDisabledException(ex);
        boolean isOauthLogin = configuration.getCredentialsProvider().isOAuth2Credentials();
        if (isUserDisabled && isOauthLogin) {
            msg = localization.getLanguage("status_user_disabled_on_login_oauth");
            msg = StringUtil.replaceAll(msg, "${APP_NAME}", localization.getLanguage("app_name"));
        } else if (isUserDisabled) {
            msg = localization.getLanguage("status_user_disabled_on_login");
            msg = StringUtil.replaceAll(msg, "${APP_NAME}", localization.getLanguage("app_name"));
        } else {
            msg = LocalizationUtils.getMessageFromException(ex, localization);
        }

        // The OAuth2 web view shows its own retry dialog; other screens get an OK dialog for
        // disabled users and a plain message otherwise.
        if(screen instanceof OAuth2WebViewScreen) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "destroy and recreate the login process");
            }

            OAuth2WebViewScreen ows = (OAuth2WebViewScreen) screen;
            ows.tryAgainDialog(msg);
        } else {
            if(AuthenticationController.isUserDisabledException(ex)) {
                showOkDialog(msg);
            } else {
                showMessage(msg);
            }
        }
    }

    public void resetUserData() {
        getUserDataDeleter().resetUserData();
    }
    /**
     * @return the tasks that are executed at the end of performPostLoginTasks method
     */
    public Queue<Runnable> getPostLoginTaskQueue() {
        // Returns the live queue itself; tasks added to it run at the end of the next
        // performPostLoginTasks and are then removed.
        return postLoginTaskQueue;
    }

    @Deprecated
    public void resetUserConfig() {
        configuration.resetUserPreferences();
    }

    protected UserDataDeleter getUserDataDeleter() {
        return userDataDeleter;
    }
}
