package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.TermsAndConditionsHandler;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.StringUtil;

/**
 * Sign up: the new user chooses a user name and a password, typed twice. The account is created
 * on the server, then entered with them like at login (the flow goes on to the same screens). The
 * password can be shown in clear text when the customization offers it.
 */
public class AndroidSignupScreen extends AndroidLoginScreen {

    private EditText confirmPasswordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.signup_title);
        confirmPasswordField = (EditText) findViewById(R.id.login_confirm_password);
        confirmPasswordField.setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.login_button)).setText(R.string.signup_button);
        boolean showPasswordField = AppInitializer.i(this).getCustomization().getAddShowPasswordField();
        findViewById(R.id.login_show_password).setVisibility(showPasswordField ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setPasswordVisible(boolean visible) {
        super.setPasswordVisible(visible);
        confirmPasswordField.setInputType(passwordField.getInputType());
    }

    /**
     * The two passwords must be equal; then the account is created and entered.
     */
    @Override
    protected void submit() {
        final String username = usernameField.getText().toString().trim();
        final String password = passwordField.getText().toString();
        if (!password.equals(confirmPasswordField.getText().toString())) {
            confirmPasswordField.setError(getString(R.string.signup_passwords_differ));
        } else if (StringUtil.isNullOrEmpty(username) || StringUtil.isNullOrEmpty(password)) {
            super.submit();
        } else {
            new Thread(new Runnable() {
                public void run() {
                    signUp(username, password);
                }
            }).start();
        }
    }

    /**
     * Asks the server to create the account (profile/signup, no session needed) and logs in with
     * it, storing the acceptance of the terms once logged in; a refusal (e.g. a user name already
     * taken) is shown on this screen.
     */
    private void signUp(final String username, final String password) {
        final Controller controller = AppInitializer.i(this).getController();
        String message;
        try {
            JSONObject generic = new JSONObject();
            generic.put("userid", username);
            generic.put("password", password);
            JSONObject user = new JSONObject();
            user.put("generic", generic);
            JSONObject data = new JSONObject();
            data.put("user", user);
            JSONObject request = new JSONObject();
            request.put("data", data);
            JSONObject reply = new SapiHandler(controller.getConfiguration(), null)
                    .query("profile", "signup", null, null, request, "POST");
            if (!SapiResultError.hasError(reply)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        loginScreenController.login(username, password, new Runnable() {
                            public void run() {
                                // The terms were accepted before signing up: they are stored now
                                // that the account exists and is logged in.
                                TermsAndConditionsHandler terms = new TermsAndConditionsHandler(controller);
                                terms.saveAcceptanceStatus(false);
                                terms.checkAcceptanceStatus(false);
                            }
                        });
                    }
                });
                return;
            }
            message = SapiResultError.extractFromSapiResponse(reply).getMessage();
        } catch (Exception e) {
            message = LocalizationUtils.getMessageFromException(e, controller.getLocalization());
        }
        controller.getDisplayManager().showMessage(this, message);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SIGNUP_SCREEN_ID;
    }
}
