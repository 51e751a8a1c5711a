/*
 * Activity used as the web-view error screen. It inflates the error layout and replaces the
 * message with a check-your-connection text when AndroidNetworkStatus reports the device
 * disconnected. It closes itself when the retry button is tapped, and reports itself to the
 * controller as a Screen under WEBVIEW_ERROR_SCREEN_ID.
 */
package com.gallavio.androidsync;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gallavio.android.activities.BasicFragmentActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.net.AndroidNetworkStatus;

public class WebviewGenericError extends BasicFragmentActivity implements Screen {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        setContentView(R.layout.act_webview_generic_error);
        
        Button b = (Button) findViewById(R.id.webview_retry_button);
        TextView tv = (TextView) findViewById(R.id.webview_textview_message);
        
        AndroidNetworkStatus networkState = new AndroidNetworkStatus();
        // When the device is connected, the layout's default message text stays.
        if (networkState.isDisconnected()) {
            tv.setText(getString(R.string.webview_error_message_check_your_connection));
        }

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry only finishes this activity, so whatever activity is beneath it in the
                // back stack resumes.
                finish();
            }
        });
    }
    
    @Override
    public Object getUiScreen() {
        return this;
    }
    
    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.WEBVIEW_ERROR_SCREEN_ID;
    }
}
