/*
 * Shows a message whose text is looked up by localization key, using the display manager and
 * localization of the shared Controller instance.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;

public class ToastUtils {
    
    public static void showToastMessageForLocalizationKey(String key) {
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        Localization localization = Controller.getInstance().getLocalization();
        displayManager.showMessage(localization.getLanguage(key));
    }
}
