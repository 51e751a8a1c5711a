/*
 * Shows a screen where the user enters an email address, with its logic delegated to an
 * EmailRequestScreenController that reads and writes the field through getEmail and setEmail.
 * onCreate builds the layout, wires the continue button to the controller and then asks the
 * controller to initialise the screen. The back key is offered to the controller first, and
 * onPostCreate applies a custom font to the toolbar once creation has finished.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EmailRequestScreenController;
import com.gallavio.client.ui.EmailRequestScreen;
import com.gallavio.platform.font.FontUtils;

public class AndroidEmailRequestScreen extends BasicFragmentActivity implements EmailRequestScreen {

    private EmailRequestScreenController emailRequestScreenController;
    private EditText emailEditField;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        AppInitializer appInitializer = AppInitializer.i(this);
        Controller controller = appInitializer.getController();

        setContentView(R.layout.actemailrequest);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        emailEditField = (EditText) findViewById(R.id.emailrequestscreen_lblemail);
        emailEditField.setInputType (EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button continueBtn = (Button) findViewById(R.id.emailrequestscreen_btncontinue);

        // The listener reads the controller field at click time, so it works even though the
        // controller is assigned a few lines below.
        continueBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AndroidEmailRequestScreen.this.emailRequestScreenController.continuePressed();
            }
        });

        // Created only after emailEditField is assigned, so initScreen and later controller calls
        // can go through getEmail and setEmail.
        emailRequestScreenController = new EmailRequestScreenController(this, controller);
        emailRequestScreenController.initScreen();
    }

    public String getEmail() {
        return emailEditField.getText().toString();
    }

    public void setEmail(String email) {
        emailEditField.setText(email);
    }

    public Object getUiScreen() {
        return this;
    }

    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.EMAIL_REQUEST_SCREEN_ID;
    }

    @Override
    public void onBackPressed() {
        // backPressed returns true when the controller handles the key; only otherwise does the
        // activity fall back to the default back behaviour.
        if (!emailRequestScreenController.backPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        FontUtils.setToolbarCustomFont(toolbar, this);
    }
}
