/*
 * Shows the reset screen for one source plugin, chosen by an int id in the launching intent. The
 * reset button reads the checked radio button when it is clicked and passes the resulting
 * direction to a ResetScreenController. The home button goes back, and session reporting sends the
 * localized source tag to the monitor.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ResetScreenController;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;

import java.util.HashMap;

/**
 * This class implements the reset screen. Allows the user to specify which
 * reset operation has to be done.
 */
public class ResetActivity extends BasicFragmentActivity implements Screen {

    /**
     * Intent extra key for the source plugin id; when the extra is absent, -1 is used.
     */
    public static final String SOURCE_EXTRA = "source_id";

    private ResetScreenController resetScreenController;
    private AppCompatButton resetButton;
    private SourcePlugin sourcePlugin;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.actreset);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        int sourceId = intent.getIntExtra(SOURCE_EXTRA, -1);

        sourcePlugin = AppInitializer.i(this)
                .getRefreshablePluginManager()
                .getSourcePlugin(sourceId);

        AppInitializer appInitializer = AppInitializer.i(this);
        // The title is localized with the source tag, so it depends on the plugin lookup above
        // finding a plugin for the id.
        setTitle(appInitializer.getLocalization().getLanguageWithSource("reset_screen_title", sourcePlugin.getTag()));

        resetButton = (AppCompatButton) findViewById(R.id.resetButton);

        resetScreenController = new ResetScreenController(appInitializer.getController(), sourcePlugin, this);
        // The direction is read at click time, so the selection current when the button is pressed
        // is the one sent.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetScreenController.reset(getResetDirection());
            }
        });
    }

    /**
     * Only the home button is handled; any other item returns false without consulting the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        if (item.getItemId() == android.R.id.home) {
            // user tapped the home button
            handled = true;
            onBackPressed();
        }

        return handled;
    }

    /**
     * Allows to obtain the direction of the reset operation:
     *  - 0 server to device
     *  - 1 device to server
     *  - -1 if none is selected
     */
    protected int getResetDirection() {

        // For example, with device-to-server checked the result is 1; with nothing checked
        // RadioGroup reports -1, which falls to the default and also yields -1.
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroupResetDirection);

        int resetDirection;
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.radioServerToDevice:
                resetDirection = 0;
                break;

            case R.id.radioDeviceToServer:
                resetDirection = 1;
                break;

            default:
                resetDirection = -1;
        }
        return resetDirection;
    }

    @Override
    protected void reportSessionToMonitor(Activity activity) {
        Controller controller = AppInitializer.i(this).getController();
        // Nothing is reported without a controller or when the monitor framework is disabled or
        // not allowed by the user.
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            HashMap<String, String> appData = new HashMap<>();
            appData.put(MonitorReporterUtils.Extra.ITEM.toString(), controller.getLocalization().getLanguage(sourcePlugin.getTag()));
            controller.getMonitor().onActivityResumed((Screen) activity, appData);
        }
    }

    @Override
    public Object getUiScreen() {
        // The activity itself serves as the UI screen object.
        return (this);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.RESET_SCREEN_ID;
    }
}
