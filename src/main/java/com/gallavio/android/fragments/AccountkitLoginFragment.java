/*
 * Shows a button that launches the Account Kit phone-login activity and handles the result it
 * returns. showAccountKitActivity builds a PHONE login with the CODE response type, optionally
 * limited to the SMS countries read by getAllowedCountries, and starts it under a fixed request
 * code. onActivityResult matches that code and then shows an error message, shows a cancellation
 * message, or hands the authorization code to the controller for validation and login. The
 * controller is built in onAttach from the host activity, which must implement Screen.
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
import android.widget.Button;

import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.controller.AccountKitLoginController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;

import java.util.ArrayList;
import java.util.List;

/**
 * Use AccountKit to login.
 */
public class AccountkitLoginFragment extends BasicFragment {

    private static final String TAG_LOG = AccountkitLoginFragment.class.getSimpleName();

    /**
     * Arbitrary request code, used to receive result from class
     */
    private static final int ACCOUNTKIT_REQUEST_CODE = 1254;

    /**
     * {@link AccountKitLoginController} performs accountkit related processing
     * and code validation
     */
    private AccountKitLoginController akLoginController;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_aklogin, container, false);
        Button btnAk = (Button) view.findViewById(R.id.btnAccountkit);
        btnAk.setOnClickListener(v -> showAccountKitActivity());
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Recreated on every attach so that it always wraps the current host activity; the cast
        // throws ClassCastException if that activity is not a Screen.
        akLoginController = new AccountKitLoginController((Screen) activity);
    }

    /**
     * By default you start the AccountKitActivity, you can use
     * AccountKitConfiguration to change the behaviour.
     */
    public void showAccountKitActivity() {
        final Intent intent = new Intent(getContainerActivity(),
                AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(
                LoginType.PHONE,
                AccountKitActivity.ResponseType.CODE);

        // Add allowed countries using the resource "accountkit_allowed_countries"
        List<String> countryCodes = getAllowedCountries();
        // An empty resource array leaves the builder's SMS whitelist untouched; otherwise the list
        // is copied into a String array for the builder.
        if (!countryCodes.isEmpty()) {
            configurationBuilder.setSMSWhitelist(countryCodes.toArray(new String[0]));
        }

        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());
        // Because this is the fragment's startActivityForResult, the result comes back to this
        // fragment's onActivityResult with the same request code.
        startActivityForResult(intent, ACCOUNTKIT_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes are passed to super and otherwise ignored here.
        if (requestCode == ACCOUNTKIT_REQUEST_CODE) {
            // Expects Account Kit to return an intent carrying this extra for every outcome, since
            // neither data nor loginResult is checked for null.
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");

            // The error is checked before the cancel flag, so a result that carries an error is
            // reported as an error even if it is also marked cancelled.
            if (loginResult.getError() != null) {
                onLoginError(loginResult.getError().getErrorType().getMessage());
            } else if (loginResult.wasCancelled()) {
                onLoginCanceled();
            } else {
                // Only a result with no error that was not cancelled reaches this branch; with the
                // CODE response type it carries an authorization code, which the controller
                // validates before logging in.
                akLoginController.validateCodeAndLogin(loginResult.getAuthorizationCode());
            }
        }
    }

    private void onLoginError(String message) {
        Controller.getInstance().getDisplayManager().showMessage(message);
    }

    private void onLoginCanceled() {
        // The message text is looked up in the localization table under this key and shown through
        // the display manager.
        String loginCancelled = Controller.getInstance().getLocalization().getLanguage("social_credential_login_cancelled");
        Controller.getInstance().getDisplayManager().showMessage(loginCancelled);
    }

    /**
     * Retrieve the list of allowed countries
     *
     * @return the list of allowed countries, empty if not specified
     */
    @NonNull
    protected List<String> getAllowedCountries() {
        // Each entry is read as a string in resource order, so an array of two country codes
        // yields a two-element list; recycle releases the TypedArray and must come after the loop.
        TypedArray countries = getResources().obtainTypedArray(R.array.accountkit_allowed_countries);
        List<String> countryCodes = new ArrayList<>();
        for (int i = 0; i < countries.length(); i++) {
            countryCodes.add(countries.getString(i));
        }
        countries.recycle();
        return countryCodes;
    }

}
