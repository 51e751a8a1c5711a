package com.gallavio.android.activities;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LoginScreenController;
import com.gallavio.client.ui.LoginScreen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.StringUtil;

/**
 * Log in with user name and password. The LoginScreenController stores the credentials and logs
 * in with them; a failure (e.g. a wrong password) is shown on this screen, a success goes on to
 * the next screen of the flow. The welcome screen may pass the credentials to log in with at once
 * (AUTO_LOGIN_USERNAME, AUTO_LOGIN_PASSWORD).
 */
public class AndroidLoginScreen extends BasicFragmentActivity implements LoginScreen {

    protected LoginScreenController loginScreenController;
    protected EditText usernameField;
    protected EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);
        setTitle(R.string.login_title);

        Controller controller = AppInitializer.i(this).getController();
        loginScreenController = new LoginScreenController(controller, this, PlatformFactory.createNetworkStatus());

        usernameField = (EditText) findViewById(R.id.login_username);
        passwordField = (EditText) findViewById(R.id.login_password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        CheckBox showPassword = (CheckBox) findViewById(R.id.login_show_password);
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPasswordVisible(isChecked);
            }
        });

        loginScreenController.initScreen();

        if (savedInstanceState == null) {
            usernameField.setText(controller.getConfiguration().getUsername());
            String autoUsername = getIntent().getStringExtra("AUTO_LOGIN_USERNAME");
            String autoPassword = getIntent().getStringExtra("AUTO_LOGIN_PASSWORD");
            if (autoUsername != null && autoPassword != null) {
                usernameField.setText(autoUsername);
                passwordField.setText(autoPassword);
                submit();
            }
        }
    }

    /**
     * Shows the password in clear text, or hides it.
     */
    protected void setPasswordVisible(boolean visible) {
        int type = InputType.TYPE_CLASS_TEXT | (visible
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setInputType(type);
        passwordField.setSelection(passwordField.length());
    }

    /**
     * Checks that the fields are filled and logs in.
     */
    protected void submit() {
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (StringUtil.isNullOrEmpty(username)) {
            usernameField.setError(getString(R.string.login_field_required));
        } else if (StringUtil.isNullOrEmpty(password)) {
            passwordField.setError(getString(R.string.login_field_required));
        } else {
            loginScreenController.login(username, password);
        }
    }

    /**
     * The warning of a forced logout (a crouton) is shown on this screen.
     */
    @Override
    protected boolean showCrouton() {
        return true;
    }

    @Override
    public void onBackPressed() {
        if (!loginScreenController.backPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LOGIN_SCREEN_ID;
    }
}
