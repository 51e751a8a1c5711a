package com.gallavio.client.ui;

import com.gallavio.client.ui.view.RefreshablePluginViewContainer;

/**
 * This interface has to aim to enable a ProtectedTab to operate with a screen/fragment, but is not directly linked with any
 * existing screen/fragment (e.g. PopUpActivity).
 */
public interface MainScreen extends Screen, RefreshablePluginViewContainer {

    /**
     * Key under which a widget id reaches this screen in its extras. The sender must use the same
     * constant.
     */
    public final static String EXTRA_WIDGET_ID = "EXTRA_WIDGET_ID";

    /**
     * Show balloon help when the specified tabIndex button is highlighted
     * @param tabIndex the tabIndex to identify the button
     * @param balloonMessage the message to show
     */
    public void showBalloonHelp(int tabIndex, String balloonMessage);

    /**
     * Hides current balloon help
     */
    public void hideBalloonHelp();



    /**
     * Returns if the balloon help is visible now
     * @return
     */
    boolean isBalloonHelpVisible();

    /**
     * Updates the Side Menu Banner visibility
     * @param visible
     */
    void updateSideMenuBannerVisibility(boolean visible);

    /**
     * Closes this screen
     */
    void close();

    /**
     * Sets drawer runnable to execute drawer idle actions
     * @param runnable
     */
    void setDrawerIdleRunnable(Runnable runnable);

    /**
     *  Close drawer if it is open
     */
    void hideDrawer();

    /***
     * Returns if the operation view used to show the state of background operations is visible
     */
    boolean isOperationViewVisible();

    /**
     * Set new highlights count shown in global tab icon badge
     * @param newHighlights
     */
    void setNewHighlightsBadgeCount(int newHighlights);

    /**
     * Report the current session to the monitor
     */
    void reportSessionToMonitor();

    /**
     * Replaces the title shown by this screen.
     */
    void setTitle(String title);

    /**
     * Shows the invitation to rate the app. Updates the shown status in the user preferences.
     * This method must be called in the UI thread.
     */
    void showInvitationToRate();

    /**
     * Handle the new position of the bottom bar, so the UI can be adjusted accordingly. Called when
     * the position changed for any reason, like the orientation changed on a table.
     * @param newPosition the new position of the bottom bar
     */
    void onBottomBarPositionChanged(int newPosition);
}
