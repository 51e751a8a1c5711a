/*
 * Login screen that loads its layout, requests the SMS permission as soon as it is created, and
 * identifies itself with OAUTH2_NATIVE_SCREEN_ID.
 */
package com.gallavio.android.activities;

import android.os.Bundle;

import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;

public class Oauth2NativeLoginScreen extends BasicFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_oauth2_native_login_screen);
        // savedInstanceState is not checked, so the request is made again on every creation,
        // including recreation.
        requestSmsPermission();
    }

    /**
     * Requests the SMS permission when the screen is created.
     */
    private void requestSmsPermission() {
        Permissions.Request.from(this).requestSmsPermission();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.OAUTH2_NATIVE_SCREEN_ID;
    }
}
