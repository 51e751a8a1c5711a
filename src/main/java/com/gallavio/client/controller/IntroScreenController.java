/*
 * Ends the intro. On exit it asks the app flow navigator which screen follows the intro, shows
 * that screen and hides the intro. It then marks the intro as shown in configuration, whether or
 * not the switch succeeded. initScreen must be called first, because hideScreen and the dialogs
 * target the stored intro screen. The lifecycle callbacks do nothing.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.IntroScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

public class IntroScreenController implements ScreenController {

    private static final String TAG_LOG = IntroScreenController.class.getSimpleName();

    private final Controller controller  ;
    private final Configuration configuration;
    private final Customization customization;
    private final Localization localization;
    private final DisplayManager displayManager;

    /**
     * Static, so it is shared by all instances. The value -1 means no progress dialog is open.
     */
    private static int pDialogId = -1 ;

    private IntroScreen introScreen;

    public IntroScreenController(Controller controller) {
        this.controller= controller;
        configuration = controller.getConfiguration();
        customization = controller.getCustomization();
        localization  = controller.getLocalization();
        displayManager = controller.getDisplayManager();
    }

    public void initScreen(IntroScreen introScreen) {

        this.introScreen = introScreen;
    }

    public void exit() {
        finallyExit();
    }


    private void finallyExit() {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "finallyExit");
        }

        AppFlowNavigator appFlowNavigator = controller.getAppFlowNavigator();
        Controller.ScreenID nextScreenId =
                appFlowNavigator.getNextScreenInFlow(Controller.ScreenID.INTRO_SCREEN_ID);

        try {
            // Shows the next screen before hiding the intro. If either call throws, the error is
            // logged and the intro may stay visible.
            displayManager.showScreen(nextScreenId);
            displayManager.hideScreen(introScreen);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot instantiate next screen", ex);
        } finally {
            // In finally, so the flag is saved even when the next screen could not be shown.
            configuration.setIntroAlreadyShown(true);
            configuration.save();
        }
    }

    private void forceExit() {
        displayManager.hideScreen(introScreen);
    }
    
    private void showMessage(String msg, Runnable onClick, boolean cancelable) {
        controller.getDisplayManager().showOkDialog(
            introScreen, 
            msg,
            localization.getLanguage("dialog_ok"),
            onClick,
            cancelable);
    }

    private void showPleaseWaitDialog() {
        pDialogId = displayManager.showProgressDialog(introScreen,
                                      localization.getLanguage("message_please_wait"));
    }

    private void hidePleaseWaitDialog() {
        // Dismisses only when an id was recorded, then resets it, so a second call does nothing.
        if (pDialogId != -1) {
            displayManager.dismissProgressDialog(introScreen, pDialogId);
            
            pDialogId = -1;
        }
    }
    
    public void onPause() {
        // do nothing
    }
    
    public void onResume(Screen screen) {
        // do nothing
    }

    public void onDestroy() {
    }
}
