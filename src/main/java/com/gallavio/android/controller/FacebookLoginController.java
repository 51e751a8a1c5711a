/*
 * Validates a Facebook token against the sync server's sapi endpoint and, on success, saves the
 * returned OAuth tokens and starts the app login. validate builds the client from the configured
 * sync URL, optionally adds an account-kit code plus the session in lastSession, and runs the call
 * on an io thread with results delivered on the main thread. handleResponse picks one of three
 * outcomes: launch the account-kit step, show a localized error dialog, or save tokens and log in.
 * lastSession is only set by the missing-accountkit response, so a validate call with a code made
 * before that sends a null session id.
 */
package com.gallavio.android.controller;

import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OAuth2ScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AKTrigger;
import com.gallavio.client.ui.Screen;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import sapi.client.SapiClient;
import sapi.models.BaseApiWrapper;
import sapi.models.credential.AccountKitValidateRequest;
import sapi.models.credential.ExtendedInfo;
import sapi.models.credential.OauthTokens;

public class FacebookLoginController extends SocialLoginController{

    private final AKTrigger trigger;
    /**
     * Session id taken from the error data of a missing-accountkit response; it is sent back in
     * the ExtendedInfo of the next validate call that carries a code.
     */
    private String lastSession;

    private String TAG_LOG = FacebookLoginController.class.getSimpleName();


    public FacebookLoginController(Screen screen, AKTrigger trigger) {
        super(screen);
        this.trigger = trigger;
    }

    public void validate(String token, String code){
        String baseUrl = Controller.getInstance().getConfiguration().getSyncUrl();
        baseUrl = StringUtil.extractAddressFromUrl(baseUrl);
        SapiClient client = new SapiClient(baseUrl+"/sapi/");
        ExtendedInfo akData =  null;

        // ExtendedInfo is built only when an account-kit code is given; a null or empty code
        // leaves akData null, and the request is sent without it.
        if(StringUtil.isNotNullNorEmpty(code)){
            AccountKitValidateRequest accountKitData = new AccountKitValidateRequest();
            accountKitData.setCode(code);
            akData = new ExtendedInfo();
            akData.setAccountkit(accountKitData);
            akData.setSessionid(lastSession);
        }

        String deviceId = Controller.getInstance().getConfiguration().getDeviceId();
        // The indicator is turned on at subscription and off in doFinally, so it clears after both
        // success and error; results arrive on the main thread because handleResponse shows
        // dialogs and drives the screen.
        client.validateFacebook(token, deviceId, "android", akData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showLoggingIn(true))
                .doFinally(() -> showLoggingIn(false))
                .subscribe(response -> handleResponse(response),
                    throwable -> onFlowError(throwable));

    }

    protected void handleResponse(BaseApiWrapper<OauthTokens> response) {

        if(isMissingAccountkit(response)){

            // For this error the server's data field holds the session id needed to resume
            // validation after the account-kit step.
            lastSession = response.getError().getData();
            startAccountkit();

        }else{
            if(response.getError() != null){
                Localization loc = Controller.getInstance().getLocalization();
                String msg = loc.getLanguage("social_credential_flow_error_message");
                String title = loc.getLanguage("social_credential_flow_error_title");
                String button = loc.getLanguage("social_credential_flow_error_ok_button");
                PlatformFactory.getDialogManager().showAlertDialog(screen, title, msg, button);
                Log.error(TAG_LOG,"error during social_credential validation "+response.getError().getCode());
            }else{
                try {
                    JSONObject jsonObject;
                    // The token model is serialized with Gson and re-parsed into this JSONObject
                    // type, because saveAccessToken takes that type.
                    jsonObject = new JSONObject(new Gson().toJson(response.getData()));
                    OAuth2ScreenController controller = new OAuth2ScreenController(null,
                            Controller.getInstance());
                    controller.saveAccessToken(jsonObject);
                    (new AuthenticationController(screen, Controller.getInstance())).login();
                } catch (JSONException e) {
                    // On a JSON failure no login follows; the error dialog is shown instead.
                    onFlowError(e);
                }
            }
        }



    }

    private void startAccountkit() {
        trigger.showAccountKitActivity();
    }

    // True when the server rejected the credential because the accountkit parameter is required
    private boolean isMissingAccountkit( BaseApiWrapper<OauthTokens> response){
        boolean result = false;

        if(response.getError() != null){

            // A match needs both the code CRD-1002 and a parameter whose "param" entry is
            // "accountkit"; CRD-1002 naming only other parameters returns false and so reaches the
            // error dialog. Each parameter is read as a Map.
            if (response.getError().getCode().equals("CRD-1002")) {

                for (Object parameter : response.getError().getParameters()) {
                    Object value = ((Map) parameter).get("param");
                    if (value.toString().equals("accountkit")) {
                        result = true;
                        break;
                    }
                }

            }
        }

        return result;
    }

}
