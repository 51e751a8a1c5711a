/*
 * Entry screen offering sign-up and login buttons, which delegate to a WelcomeScreenController.
 * The sign-up button is hidden when mobile sign-up is disabled in the customization. If the
 * configuration flags that the user-disabled dialog is due, the controller is asked to check on
 * creation. onActivityResult takes the title returned by the web view screen, Base64-decodes it as
 * UTF-8, splits it into a username and a password, and hands them to the controller for automatic
 * login.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.WelcomeScreenController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.WelcomeScreen;
import com.gallavio.platform.font.FontUtils;
import com.gallavio.util.Base64;
import com.gallavio.util.Log;

public class AndroidWelcomeScreen extends BasicFragmentActivity implements WelcomeScreen {

    private static final String TAG_LOG = AndroidWelcomeScreen.class.getSimpleName();

    private WelcomeScreenController welcomeScreenController;
    private Customization customization;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, which is why this comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        AppInitializer initializer = AppInitializer.i(this);
        Controller controller = initializer.getController();

        welcomeScreenController = new WelcomeScreenController(this, controller);

        setContentView(R.layout.actwelcomescreen);
        // The same toolbar is looked up again in onPostCreate to apply the custom font.
        Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(toolbar);

        Button signup = (Button) findViewById(R.id.welcomescreen_btnsignup);
        signup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (welcomeScreenController != null) {
                    welcomeScreenController.signupButtonSelected();    
                }
            }
        });

        customization = initializer.getCustomization();
        // Only sign-up can be hidden. The login button is always shown.
        if (!customization.getMobileSignupEnabled()) {
            signup.setVisibility(View.GONE);
        }

        Button login = (Button) findViewById(R.id.welcomescreen_btnlogin);

        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (welcomeScreenController != null) {
                    welcomeScreenController.loginButtonSelected();
                }
            }
        });

        Configuration configuration = controller.getConfiguration();

        /*
         * If the last session ended with an HTTP 403 error (user disabled),
         * show the user disabled dialog.
         */
        if (configuration.getUserDisabledDialog()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Last session encounter an HTTP 403 ERROR, user disabled. " +
                          "Forced logout and dialog shown to user.");
            }
            welcomeScreenController.checkUserDisabled();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // Reacts only to a RESULT_OK whose request code equals the ordinal of WEB_VIEW_SCREEN_ID.
        // It also needs the RESULT_TITLE extra, which the web view screen adds only when it closes
        // on its completion marker.
        if((requestCode == Controller.ScreenID.WEB_VIEW_SCREEN_ID.ordinal()) && (resultCode == Activity.RESULT_OK)) {
            if (resultIntent.hasExtra("RESULT_TITLE")){

                String baseCredentials = resultIntent.getStringExtra("RESULT_TITLE");

                try {
                    String credentialsString =  Base64.decode(baseCredentials, "UTF-8");
                    // The limit of 2 splits only at the first colon, so the password may contain
                    // colons. For example, "user:pa:ss" gives "user" and "pa:ss". Text with no
                    // colon gives one part and is skipped.
                    String[] credentials = credentialsString.split(":", 2);

                    if ((credentials != null) && (credentials.length == 2)) {

                        String username = credentials[0];
                        String password = credentials[1];

                        if (welcomeScreenController != null) {
                            welcomeScreenController.performAutoLogin(username, password);
                        }
                    }
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Failed to parse credentials", ex);
                }
            }
        }
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        // The toolbar font is applied after creation finishes, once the toolbar from onCreate is
        // in place.
        FontUtils.setToolbarCustomFont(toolbar, this);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.WELCOME_SCREEN_ID;
    }
}
