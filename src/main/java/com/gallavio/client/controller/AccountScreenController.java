package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sync.BasicCredentials;

/**
 * Base of the controllers of the screens where the user gives the account's credentials.
 */
public abstract class AccountScreenController {

    protected final Controller controller;
    protected final Screen screen;
    protected final NetworkStatus networkStatus;
    protected final Configuration configuration;
    protected final DisplayManager displayManager;
    protected final Localization localization;

    public AccountScreenController(Controller controller, Screen screen, NetworkStatus networkStatus) {
        this.controller = controller;
        this.screen = screen;
        this.networkStatus = networkStatus;
        this.configuration = controller.getConfiguration();
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
    }

    /**
     * Called when the screen is shown: after a forced logout it tells the user why (the password
     * changed on the server, or the user was disabled).
     */
    public void initScreen() {
        if (configuration.isForceLogoutWarning()) {
            AutologoutWarningDisplayer.invalidCredentials(controller);
        }
        if (configuration.getUserDisabledDialog()) {
            AutologoutWarningDisplayer.userDisabled(controller, screen);
        }
    }

    /**
     * Stores the given user name and password as the account's credentials and logs in with them;
     * the authentication controller goes on to the next screen when the server accepts them.
     */
    public void login(String username, String password) {
        login(username, password, null);
    }

    /**
     * Logs in like {@link #login(String, String)}; the given task (if not null) runs on the login
     * thread once the server has accepted the credentials, before the next screen is shown.
     */
    public void login(String username, String password, Runnable afterLogin) {
        if (networkStatus != null && !networkStatus.isConnected()) {
            displayManager.showMessage(screen, localization.getLanguage("no_connection_toast"));
            return;
        }
        configuration.setAuthType(0);
        configuration.getCredentialsProvider().updateBasicCredentials(
                new BasicCredentials(username, password, null));
        configuration.save();
        AuthenticationController authenticationController = PlatformFactory.createAuthenticationController(screen, controller);
        if (afterLogin != null) {
            authenticationController.getPostLoginTaskQueue().add(afterLogin);
        }
        authenticationController.login();
    }

    protected abstract Controller.ScreenID getScreenId();
}
