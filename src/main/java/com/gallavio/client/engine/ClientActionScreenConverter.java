/*
 * Translates a screen name taken from a client-action URI into a target screen id plus a Bundle of
 * extras for opening it. The documents and family names both land on the home screen and differ
 * only in the widget id extra.
 */
package com.gallavio.client.engine;

import android.os.Bundle;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.util.Pair;

public class ClientActionScreenConverter {

    private static final String SETTINGS_UPLOAD = "settings-upload";
    private static final String DOCUMENTS = "documents";
    private static final String FAMILY = "family";
    private static final String MY_DEVICE = "mydevice";
    private static final String MY_CONNECTIONS = "myconnections";
    private static final String PLAN_SUBSCRIPTION = "plan-subscription";

    /**
     * Names match exactly and case-sensitively; an unknown name returns a pair with a null screen
     * id and an empty bundle, and a null name makes the string switch throw NullPointerException.
     */
    public static Pair<Controller.ScreenID, Bundle> getScreenIdFromAction(String screenName){
        Controller.ScreenID ret = null;
        Bundle extras = new Bundle();

        switch (screenName){
            case SETTINGS_UPLOAD:
                ret = Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID;
                break;
            case PLAN_SUBSCRIPTION:
                ret = Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID;
                break;
            case DOCUMENTS:
                ret =  Controller.ScreenID.HOME_SCREEN_ID;
                // The widget id goes in as a Serializable under "EXTRA_WIDGET_ID", so the reader
                // must use that same key.
                extras.putSerializable("EXTRA_WIDGET_ID", MainScreenController.WidgetId.DOCS_WIDGET);
                break;
            case FAMILY:
                ret =  Controller.ScreenID.HOME_SCREEN_ID;
                extras.putSerializable("EXTRA_WIDGET_ID", MainScreenController.WidgetId.FAMILY_WIDGET);
                break;
            case MY_DEVICE:
                ret =  Controller.ScreenID.THIS_DEVICE_SELECTION_SCREEN_ID;
                break;
            case MY_CONNECTIONS:
                ret = Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID;
                break;
        }

        return new Pair<Controller.ScreenID, Bundle>(ret, extras);
    }
}
