/*
 * Hosts a Facebook login button and an Account Kit phone login, and passes the resulting
 * credentials to a FacebookLoginController created in onAttach. A successful Facebook login stores
 * the access token and validates it alone. showAccountKitActivity, the AKTrigger method, starts
 * the phone flow. Its result comes back in onActivityResult and is validated together with the
 * stored token. The Facebook session is logged out on every pause.
 */
package com.gallavio.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.controller.FacebookLoginController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.AKTrigger;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FacebookLoginFragment extends BasicFragment implements AKTrigger {

    static final String TAG_LOG = FacebookLoginFragment.class.getSimpleName();

    private static final int FB_ACCOUNTKIT_REQUEST_CODE = 7554;

    private CallbackManager callbackManager;

    FacebookLoginController facebookLoginController;

    /**
     * Set by each successful Facebook login and reused when the Account Kit result arrives. It
     * stays null if no Facebook login has succeeded in this instance.
     */
    String lastAccessToken;

    private FacebookCallback<LoginResult> theFacebookCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.debug(TAG_LOG, () -> "Login succeeded");
            // The token is kept so the phone-login step can send it along with the authorization
            // code.
            lastAccessToken = loginResult.getAccessToken().getToken();
            facebookLoginController.validate(lastAccessToken, null);
        }

        @Override
        public void onCancel() {
            Log.debug(TAG_LOG, () -> "User canceled the login");
        }

        @Override
        public void onError(FacebookException e) {
            Log.error(TAG_LOG, () -> "Error during login");
        }
    };

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Forwards every result to the Facebook SDK so the login button's callback fires.
        // callbackManager is created in onCreateView, so this relies on the view having been made.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FB_ACCOUNTKIT_REQUEST_CODE) { // confirm that this response matches your request
            // Error is checked before cancellation. Only a result with neither is validated,
            // pairing the Account Kit authorization code with the stored Facebook token.
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            if (loginResult.getError() != null) {
                onLoginError(loginResult.getError().getErrorType().getMessage());
            } else if (loginResult.wasCancelled()) {
                onLoginCanceled();
            } else {
                facebookLoginController.validate(lastAccessToken, loginResult.getAuthorizationCode());
            }
        }

    }

    private void onLoginError(String message) {
        Controller.getInstance().getDisplayManager().showMessage(message);
    }

    private void onLoginCanceled() {
        String txt = Controller.getInstance().
                getLocalization().getLanguage("social_credential_login_cancelled");
        Controller.getInstance().getDisplayManager().showMessage(txt);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Logging out on each pause means a returning user starts a new Facebook login.
        closeFacebookSession();
    }

    private void closeFacebookSession() {
        LoginManager.getInstance().logOut(); //disconnect the login manager
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fra_fblogin, container, false);

        // init facebook callback
        callbackManager = CallbackManager.Factory.create();
        LoginButton authButton = v.findViewById(R.id.facebook_login_button);
        // setFragment makes the button start login from this fragment, so its result reaches this
        // fragment's onActivityResult.
        authButton.setFragment(this);
        authButton.registerCallback(callbackManager, theFacebookCallback);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity is cast to Screen, so a host activity that does not implement it fails here
        // with ClassCastException.
        facebookLoginController = new FacebookLoginController((Screen) activity, this);

    }


    @Override
    public void showAccountKitActivity() {
        final Intent intent = new Intent(getActivity(), AccountKitActivity.class);

        // Phone login asks for an authorization code rather than a token; that code is what
        // onActivityResult passes to validate.
        final AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(
                LoginType.PHONE,
                AccountKitActivity.ResponseType.CODE);

        final List<String> allowedCodes = getAllowedCountries();
        // An empty resource array leaves the SMS whitelist unset rather than setting an empty one.
        if (!allowedCodes.isEmpty()){
            configurationBuilder.setSMSWhitelist(allowedCodes.toArray(new String[]{}));
        }

        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());
        startActivityForResult(intent, FB_ACCOUNTKIT_REQUEST_CODE);

    }

    @NonNull
    protected List<String> getAllowedCountries(){
        final TypedArray typedArray = getResources().obtainTypedArray(R.array.accountkit_allowed_countries);
        final List<String> ret = new ArrayList<>();
        for (int i=0;i<typedArray.length();i++){
            ret.add(typedArray.getString(i));
        }
        typedArray.recycle();
        return ret;
    }
}
