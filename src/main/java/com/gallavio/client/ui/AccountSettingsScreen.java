package com.gallavio.client.ui;

import com.gallavio.client.account.AccountQuota;

/**
 * A Widget to show and update the user account settings.
 */
public interface AccountSettingsScreen extends Screen {

    /**
     * Notifies the view the account has changed.
     */
    void notifyAccountChange();

    /**
     * Disables the quota information.
     */
    void disableQuota();

    /**
     * Informs the screen that the quota is loading.
     */
    void startLoadingQuota();

    /**
     * The quota is now loaded and the ui must be refreshed.
     * 
     * @param aq the quota status object
     */
    void endLoadingQuota(AccountQuota aq);

    /**
     * Exit the screen
     */
    void performExit();

    /**
     * Inform the view that the user profile has been sent to the server
     * and the operation is complete.
     */
    void endUpdateUserProfile();

    /**
     * Returns whether the user profile has been changed and
     * the data can be sent to the server.
     */
    boolean hasProfileChanges();

    /**
     * Disconnect the Cast session. Revert account back to previous
     * account logged into.
     */
    void disconnectCast();

    /**
     * Sets the two links, the message text and the button label used by the quota area, and
     * whether that area is visible. The quota values themselves arrive through endLoadingQuota.
     */
    void setQuota(final String buyUrl, final String billUrl, final String text, String buttonText, 
                final boolean visible);
}
