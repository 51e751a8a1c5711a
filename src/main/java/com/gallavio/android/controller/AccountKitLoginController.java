/*
 * Exchanges an authorization code for OAuth tokens, then saves the tokens and starts a login. The
 * request goes through a SapiClient built from the configured sync URL and runs on the io
 * scheduler. Results are handled on the Android main thread, and a logging-in indicator is shown
 * on subscribe and cleared in doFinally on both success and failure. handleResponse and
 * onAccountkitFlowError show the same localized error dialog on the inherited screen.
 */
package com.gallavio.android.controller;

import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OAuth2ScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import sapi.client.SapiClient;
import sapi.models.BaseApiWrapper;
import sapi.models.credential.OauthTokens;

public class AccountKitLoginController extends SocialLoginController {

    private static final String TAG_LOG = AccountKitLoginController.class.getSimpleName();

    public AccountKitLoginController(Screen screen) {
        super(screen);
    }


    public void validateCodeAndLogin(String authorizationCode) {
        // The sync URL is cut down to its address before "/sapi/" is appended to form the client's
        // base URL.
        String syncUrl = Controller.getInstance().getConfiguration().getSyncUrl();
        syncUrl = StringUtil.extractAddressFromUrl(syncUrl);
        SapiClient sapiClient = new SapiClient(syncUrl + "/sapi/");
        // Sends the code with the configured device id and the platform string "android".
        sapiClient.validateAccountKit(authorizationCode,
                Controller.getInstance().getConfiguration().getDeviceId(), "android").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showLoggingIn(true))
                .doFinally(() -> showLoggingIn(false))
                .subscribe(response -> handleResponse(response),
                        throwable -> onAccountkitFlowError(throwable));
    }

    /**
     * Handles both errors from the request stream and JSON conversion failures from
     * handleResponse. It shows the dialog and logs the throwable.
     */
    final void onAccountkitFlowError(Throwable throwable) {
        Localization localization = Controller.getInstance().getLocalization();
        String message = localization.getLanguage("social_credential_flow_error_message");
        String title = localization.getLanguage("social_credential_flow_error_title");
        String ok = localization.getLanguage("social_credential_flow_error_ok_button");

        PlatformFactory.getDialogManager().showAlertDialog(screen, title, message, ok);
        Log.error(TAG_LOG, "error in social_credential flow ", throwable);
    }


    final void handleResponse(BaseApiWrapper<OauthTokens> response) {
        // An error in the response wrapper shows the same dialog but logs only the error code,
        // with no throwable.
        if (response.getError() != null) {
            //display error dialog
            Localization localization = Controller.getInstance().getLocalization();
            String message = localization.getLanguage("social_credential_flow_error_message");
            String title = localization.getLanguage("social_credential_flow_error_title");
            String ok = localization.getLanguage("social_credential_flow_error_ok_button");
            PlatformFactory.getDialogManager().showAlertDialog(screen, title, message, ok);
            Log.error(TAG_LOG, "error during social_credential validation " + response.getError().getCode());
        } else {
            try {
                // Gson serializes the response data to JSON text, which is then parsed into the
                // client's JSONObject type that saveAccessToken takes.
                JSONObject json = new JSONObject(new Gson().toJson(response.getData()));
                // The controller is built with a null screen and used here only to save the token.
                OAuth2ScreenController oAuth2ScreenController = new OAuth2ScreenController(
                        null, Controller.getInstance());
                oAuth2ScreenController.saveAccessToken(json);
                AuthenticationController auth = new AuthenticationController(screen, Controller.getInstance());
                // Login starts only after the token has been saved. On a JSONException no login
                // follows; the error dialog is shown and doFinally still clears the indicator.
                auth.login();
            } catch (JSONException e) {
                onAccountkitFlowError(e);
            }

        }

    }
}
