/*
 * Decides whether and how the app offers a plan upgrade, using the configuration's subscriptions
 * flag and several customization flags. The native subscription button and the external upgrade
 * link exclude each other, because one requires the external-link flag off and the other requires
 * it on. showSubscriptionScreen prefers the in-app choose-subscription screen. Otherwise it opens
 * the upgrade page, directly or through AccountSettingsStorageController when SSO integration is
 * set. getNewInstance takes its collaborators from the Controller singleton, while the constructor
 * lets them be passed in.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AccountSettingsStorageController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

public class SubscriptionHelper {

    /**
     * Passed to showScreen as the argument for the choose-subscription screen.
     */
    private static final String UPDATE_PLAN = "updatePlan";
    private static final String TAG_LOG = SubscriptionHelper.class.getSimpleName();

    private Controller controller;
    private Configuration configuration;
    private Customization customization;
    private DisplayManager displayManager;
    private Localization localization;

    public static SubscriptionHelper getNewInstance() {
        Controller controller = Controller.getInstance();
        return new SubscriptionHelper(controller,
                controller.getConfiguration(),
                controller.getCustomization(),
                controller.getDisplayManager(),
                controller.getLocalization());
    }

    public SubscriptionHelper(Controller controller, Configuration configuration, Customization customization, DisplayManager displayManager, Localization localization) {
        this.controller = controller;
        this.configuration = configuration;
        this.customization = customization;
        this.displayManager = displayManager;
        this.localization = localization;
    }

    public boolean isUpgradeEntryVisibleInSideMenu() {
        // True when either entry applies; because the two conditions are exclusive, at most one of
        // them holds.
        return isSubscriptionButtonAvailable() || isUpgradeLinkAvailable();
    }

    public boolean isSubscriptionButtonAvailable(){
        boolean isSubscriptionEnabled = configuration.getSubscriptionsEnabled();
        boolean isSubscriptionsButtonEnabled = customization.isSubscriptionButtonAvailable();
        boolean isUpgradeLink = customization.isExternalUpgradeLinkUrl();
        // With subscriptions enabled, the button available and the link flag false, this returns
        // true. If the link flag is true, it returns false whatever the other two flags say.
        return isSubscriptionsButtonEnabled && isSubscriptionEnabled && !isUpgradeLink;
    }

    public boolean isUpgradeLinkAvailable(){
        boolean isSubscriptionEnabled = configuration.getSubscriptionsEnabled();
        boolean isUpgradeLink = customization.isExternalUpgradeLinkUrl();
        boolean isUpgradeLinkButtonForcedToShown = customization.externalUpgradeLinkButtonForcedToShown();
        // The force flag lets the link appear even with subscriptions disabled. For example,
        // forced true, enabled false and link true give true, while link false always gives false.
        return (isUpgradeLinkButtonForcedToShown || isSubscriptionEnabled) && isUpgradeLink;
    }

    public void showSubscriptionScreen(Context context, Screen screen) {
        if (isSubscriptionButtonAvailable()) {
            showSubscriptionNativeScreen(screen);
        } else if (isUpgradeEntryVisibleInSideMenu()) {
            showSubscriptionWebPage(context, screen);
        }
    }


    private void showSubscriptionNativeScreen(Screen screen) {
        Log.debug(TAG_LOG, () -> "Opening subscription app screen");

        try {
            // The screen opens only when this check returns true; the no-connection text is passed
            // in for the other case.
            if (displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
                displayManager.showScreen(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, UPDATE_PLAN, null);
            }
        } catch (Exception ex) {
                Log.error(TAG_LOG, () -> "Cannot show choose subscription screen", ex);
        }
    }

    private void showSubscriptionWebPage(Context context, Screen screen) {
        Log.debug(TAG_LOG, () -> "Opening subscription external link");
        try {
            if (!customization.externalUpgradeLinkWithSSOIntegration()) {
                // If no activity handles this ACTION_VIEW intent, startActivity throws
                // ActivityNotFoundException, which the catch below logs.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(customization.getExternalUpgradeLinkUrl())));
            } else {
                AccountSettingsStorageController accountSettingsStorageController = new AccountSettingsStorageController(controller, screen);
                accountSettingsStorageController.fetchLinkAndOpenWebPage();
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Cannot show choose subscription screen (via link)", ex);
        }
    }
}
