/*
 * Handles the account settings screen's actions: logout and discard-changes prompts, opening the
 * subscription screen, phone number formatting, and the trash and quota flows. Quota and trash
 * work runs on background threads that call back into the screen. The trashed-item count that one
 * thread fetches is kept in itemsToTrash, and emptyTrash reads it to choose between a confirmation
 * dialog and a plain message. Once the trash has been emptied, a quota refresh thread ends the
 * loading state that the trash thread started.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.AccountQuota;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AccountSettingsScreen;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;

public class AccountSettingsScreenController {

    private static final String TAG_LOG = AccountSettingsScreenController.class.getSimpleName();

    /**
     * Passed as the parameter when the subscription screen is opened.
     */
    private static String UPDATE_PLAN = "updatePlan";

    private AccountSettingsScreen screen = null;
    private Controller controller = null;
    private Localization localization = null;
    private Configuration configuration = null;
    private DisplayManager displayManager = null;
    private ProfileHelper profileHelper = null;
    /**
     * Stays -1 until InitTrashedItemsCountThread stores a count, and keeps its old value if that
     * fetch fails. While it is not above 0, emptyTrash shows the empty-trash message instead of
     * asking for confirmation.
     */
    private int itemsToTrash = -1;
    // Handler for quota operations
    private AccountQuotaHandler accountQuotaHandler; 

    
    public AccountSettingsScreenController(Controller controller, final AccountSettingsScreen screen) {
        this.controller = controller;
        localization = controller.getLocalization();
        configuration = controller.getConfiguration();
        displayManager = controller.getDisplayManager();
        this.screen = screen;
        // Called from the constructor, so an override must not rely on its own subclass's fields,
        // because they are not yet initialized at this point.
        this.accountQuotaHandler = createAccountQuotaHandler(configuration);
        profileHelper = new ProfileHelper(this.controller);
    }
    
    /**
     * Can be overridden to provide a different quota handler
     */
    protected AccountQuotaHandler createAccountQuotaHandler(final Configuration configuration) {
        return new AccountQuotaHandler(configuration);
    }


    public static class ProfileUpdatedMessage extends BusMessage {
    }
    
    public void initQuotaSettingsTab() {
        initQuotaSettingsTab(null);
    }
    
    /**
     * A given quota string goes to the screen directly, with no network call. With null, only the
     * trashed-item count is fetched in the background, and the quota itself is not loaded here.
     */
    public void initQuotaSettingsTab(final String quota) {
        if (quota != null) {
            screen.setQuota(null, quota, null, null, false);
        } else {
            new InitTrashedItemsCountThread().start();
        }        
    }

    
    /**
     * Puts phone numbers into international form: "0039123" becomes "+39123", "39123" becomes
     * "+39123", and "+39123" stays as it is. Null or empty input is returned unchanged.
     */
    public String normalizePhoneNumber(String phoneNumber) {
        if (StringUtil.isNotNullNorEmpty(phoneNumber)) {
            if (phoneNumber.startsWith("00")) {
                phoneNumber = "+" + phoneNumber.substring(2);
            } else if (!phoneNumber.startsWith("+")) {
                phoneNumber = "+" + phoneNumber;
            }
        }
        return phoneNumber;
    }


    public void promptLogout() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "logout");
        }
        String message = localization.getLanguage("dialog_logout");
        // On yes: log out, then end casting, then tell the screen that the account changed. No
        // does nothing.
        Runnable yesAction = new Runnable() {
            public void run() {
                controller.getLogoutHandler().logoutAccountSettingScreen(screen);
                screen.disconnectCast();
                screen.notifyAccountChange();
            }
        };
        Runnable noAction = new Runnable() {
            public void run() {
            }
        };
        displayManager.askYesNoQuestion(screen, message, yesAction, noAction, 0);
    }

    
    public void promptConfirmExit() {
        String message = localization.getLanguage("account_prompt_discard_changes");
        
        // On OK the screen exits and its unsaved profile changes are discarded. Cancel keeps the
        // user on the screen.
        Runnable yesAction = new Runnable() {
            public void run() {
                screen.performExit();    
            }
        };
        Runnable noAction = new Runnable() {
            public void run() {
            }
        };
        displayManager.askOkCancelQuestion(screen, message, yesAction, noAction, 0);        
    }

    public void emptyTrash() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "emptyTrash");
        }
        try {
            // Connectivity is checked before the dialog and again in the yes action, because the
            // connection can drop while the dialog is open. Any exception here is only logged.
            if (displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
                // For example, with 5 trashed items the question shows the number 5. With 0, or
                // with -1 when no count was loaded, only the empty-trash message is shown.
                if (itemsToTrash > 0) {
                    String message = localization.getLanguageWithNumber("accountsettings_dialog_trash_question", itemsToTrash);
                    Runnable yesAction = new Runnable() {
                        @Override
                        public void run() {
                            if (displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {

                                new EmptyTrashThread().start();
                            }
                        }
                    };
                    displayManager.askEmptyTrashQuestion(screen, message, yesAction, null , 0);
                } else {
                    String message = localization.getLanguage("accountsettings_dialog_empty_trash_message");
                    displayManager.showMessage(screen, message);
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot do empty trash.", ex);
        }
    }

    public void chooseSubscription() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "chooseSubscription");
        }
        try {
            if (displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
                // open the subscriptionScreen
                displayManager.showScreen(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, UPDATE_PLAN, null);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot show choose subscription screen", ex);
        }
    }

    public boolean checkForChanges() {
        return screen.hasProfileChanges();
    }

    public  void displayMessage(String message) {
        displayManager.showMessage(screen, message);
    }

    /**
     * Fetches and saves the quota. Loading always ends in finally, with null when the fetch
     * failed, so the screen leaves its loading state either way.
     */
    private class InitQuotaThread extends Thread {
        public void run() {
            AccountQuota quota = null;
            try {
                startLoading();
                quota = accountQuotaHandler.getAccountQuota();
                accountQuotaHandler.saveAccountQuota(quota);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to retrieve account quota", ex);
            } finally {
                endLoading(quota);
            }
        }

        private void startLoading() {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Start loading quota");
            }
            screen.startLoadingQuota();
        }

        private void endLoading(AccountQuota quota) {
            if (Log.isLoggable(Log.DEBUG) && (quota != null)) {
                Log.debug(TAG_LOG, "End loading quota: " + quota);
            }
            screen.endLoadingQuota(quota);
        }
    }

    private class InitTrashedItemsCountThread extends Thread {
        public void run() {
            try {
                // Written on this background thread and read later by emptyTrash and
                // EmptyTrashThread.
                itemsToTrash = accountQuotaHandler.getAllTrashedItemsCount();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to retrieve trashed items count", ex);
            }
        }
    }


    private class EmptyTrashThread extends Thread {
        public void run() {
            boolean deleted = false;
            try {
                startLoading();
                // deleted turns true only once the call returns without throwing, so the success
                // message appears only after a real delete.
                accountQuotaHandler.deleteAllSoftDeletedItems();
                deleted = true;
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to empty trash ", ex);
            } finally {
                endLoading(deleted);
            }
        }

        private void startLoading() {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Start empty trash");
            }
            screen.startLoadingQuota();
        }

        /**
         * The message uses the count before it is reset to 0, so a later emptyTrash shows the
         * empty message until a new count is fetched. A quota refresh starts whether or not the
         * delete succeeded, and its endLoadingQuota call closes the loading state opened in
         * startLoading.
         */
        private void endLoading(boolean deleted) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "End empty trash");
            }
            if (deleted) {
                String message = localization.getLanguageWithNumber("accountsettings_trash_message", itemsToTrash);
                displayManager.showMessage(screen, message);
                itemsToTrash = 0;
            }
            // update quota and trash values
            new InitQuotaThread().start();

        }
    }
}
