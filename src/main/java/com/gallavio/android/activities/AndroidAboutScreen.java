package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SendLogHandler;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.StringUtil;

import java.util.Hashtable;

/**
 * About the app: its name, version and copyright, with links to the terms and conditions and the
 * privacy policy, which open in the web view screen, and the sending of the app's log to the
 * server.
 */
public class AndroidAboutScreen extends BasicFragmentBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_about);
        setTitle(R.string.menu_about);

        AndroidCustomization customization = AppInitializer.i(this).getCustomization();

        ImageView icon = (ImageView) findViewById(R.id.about_icon);
        // The icon is the app's own launcher icon, loaded from its application info rather than
        // from a layout resource.
        icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        TextView version = (TextView) findViewById(R.id.about_version);
        // The customization's version is passed as the format argument of the about_version string
        // resource.
        version.setText(getString(R.string.about_version, customization.getVersion()));
        TextView copyright = (TextView) findViewById(R.id.about_copyright);
        copyright.setText(customization.getCopyright());

        // Hidden: a long press on the version opens the debug tools, one on the icon the memory game.
        version.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppInitializer.i(AndroidAboutScreen.this).getDisplayManager().showScreen(Controller.ScreenID.DEBUG_TOOL_ID);
                return true;
            }
        });
        icon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startActivity(new Intent(AndroidAboutScreen.this, AndroidMemoryScreen.class));
                return true;
            }
        });

        setupLink(R.id.about_terms, customization.getTermsAndConditionsUrl(), R.string.about_terms);
        setupLink(R.id.about_privacy, customization.getPrivacyPolicyUrl(), R.string.about_privacy);

        View sendLog = findViewById(R.id.about_send_log);
        // The send button is hidden unless the customization enables sending the log; the click
        // listener is set either way.
        sendLog.setVisibility(customization.sendLogEnabled() ? View.VISIBLE : View.GONE);
        sendLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLog();
            }
        });
    }

    /**
     * Sends the app's log to the server, showing a progress dialog meanwhile and the outcome
     * afterwards.
     */
    private void sendLog() {
        Controller controller = AppInitializer.i(this).getController();
        new SendLogHandler(controller).sendLog(new SendLogHandler.SendLogObserver() {
            // Written by sendLogStarted and read by sendLogCompleted, both only inside runnables
            // run on the UI thread.
            private DialogManager.ProgressDialogHandler progress;

            @Override
            public void sendLogStarted() {
                // Dialogs must be shown on the UI thread, so creation goes through runOnUiThread
                // whatever thread calls the observer.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress = PlatformFactory.getDialogManager().showProgressDialog(AndroidAboutScreen.this,
                                null, getString(R.string.about_send_log_sending));
                    }
                });
            }

            @Override
            public void sendLogCompleted(final int status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The handle is null when no progress dialog was created before
                        // completion, so it is dismissed only if present.
                        if (progress != null) {
                            progress.dismiss();
                        }
                        // Any status other than SEND_LOG_STATUS_OK is reported to the user as a
                        // failure.
                        Toast.makeText(AndroidAboutScreen.this, status == SendLogHandler.SEND_LOG_STATUS_OK
                                ? R.string.about_send_log_sent : R.string.about_send_log_failed, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Shows the link only when there is an address to open.
     */
    private void setupLink(int viewId, final String url, final int titleId) {
        View link = findViewById(viewId);
        // A null or empty address hides the link and leaves it without a click listener.
        if (StringUtil.isNullOrEmpty(url)) {
            link.setVisibility(View.GONE);
            return;
        }
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address and the localized title go to the web view screen as string
                // parameters under the keys PARAM_URL and PARAM_TITLE.
                Hashtable<String, String> params = new Hashtable<String, String>();
                params.put("PARAM_URL", url);
                params.put("PARAM_TITLE", getString(titleId));
                AppInitializer.i(AndroidAboutScreen.this).getDisplayManager()
                        .showScreen(Controller.ScreenID.WEB_VIEW_SCREEN_ID, params);
            }
        });
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.ABOUT_SCREEN_ID;
    }
}
