package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;

/**
 * Sign up: the new user chooses a user name and a password, typed twice, and the account is
 * entered with them like at login (the flow goes on to the same screens). The password can be
 * shown in clear text when the customization offers it.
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
     * The two passwords must be equal.
     */
    @Override
    protected void submit() {
        if (!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
            confirmPasswordField.setError(getString(R.string.signup_passwords_differ));
        } else {
            super.submit();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SIGNUP_SCREEN_ID;
    }
}
