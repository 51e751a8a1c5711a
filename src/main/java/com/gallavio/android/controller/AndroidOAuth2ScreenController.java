/*
 * Android version of the OAuth2 screen controller that keeps an Android Context and hands it to
 * the authentication controller it builds.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OAuth2ScreenController;
import com.gallavio.client.ui.OAuth2WebViewScreen;

public class AndroidOAuth2ScreenController extends OAuth2ScreenController {

    private Context appContext;

    public AndroidOAuth2ScreenController(OAuth2WebViewScreen oauth2WebViewScreen, Controller c, Context context) {
        super(oauth2WebViewScreen, c);
        this.appContext = context;
    }

    /**
     * Supplies an AndroidAuthenticationController bound to the web view screen, controller and
     * stored context.
     */
    @Override
    protected AuthenticationController createAuthenticationController() {
        return new AndroidAuthenticationController(oauth2WebViewScreen,
                controller, appContext);
    }

}
