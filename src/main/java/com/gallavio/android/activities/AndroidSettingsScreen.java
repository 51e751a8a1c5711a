package com.gallavio.android.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.settings.AndroidSyncSettingsTab;
import com.gallavio.android.activities.settings.SaveSettingsCallback;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

/**
 * Settings screen; settings are saved both when state is saved and when the user goes back.
 */
public class AndroidSettingsScreen extends BasicFragmentActivity implements Screen {

    // This key should be used to put an int value in the intent extras
    // to specify to the class which settings section to display
    public static final String BUNDLE_EXTRA_KEY_LAYOUT = "layout";

    private static final String TAG = "AndroidSettingsScreen";

    private Localization localization = null;

    private AndroidSyncSettingsTab settingsPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppInitializer appInitializer = AppInitializer.i(this);
        appInitializer.getController();
        localization = appInitializer.getLocalization();

        setContentView(R.layout.actsettings);

        settingsPage = (AndroidSyncSettingsTab)findViewById(R.id.settings_tabsyncsettings);
        // True only on a fresh start; after recreation from saved state it is false.
        settingsPage.initialize(savedInstanceState == null);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(localization.getLanguage("menu_settings"));
    }

    @Override
    protected boolean showCrouton() {
        // Disable global crouton display for this activity
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // No break or return, so after going back the item still reaches the superclass, whose
            // result is returned.
            case android.R.id.home: {
                onBackPressed();
            }
        }
        // Handle your other action bar items...
        return super.onOptionsItemSelected(item);
    }

    private void showSetting(int id) {
        // The id must name a view inside the settings page, because flashBackground does not
        // accept null.
        View v = settingsPage.findViewById(id);
        flashBackground(v);
    }

    // Briefly fades the view's background from gray back to its original one
    private void flashBackground(View v) {
        Drawable originalBackground = v.getBackground();
        // Without a background, fade to transparent so the transition still has a second layer.
        if (originalBackground == null) {
            originalBackground = new ColorDrawable(Color.TRANSPARENT);
        }
        Drawable[] drawables = new Drawable[2];
        drawables[0] = new ColorDrawable(Color.GRAY);
        drawables[1] = originalBackground;
        TransitionDrawable newBackground = new TransitionDrawable(drawables);
        newBackground.setDither(true);
        newBackground.setCrossFadeEnabled(true);
        v.setBackgroundDrawable(newBackground);
        // Cross-fade from gray to the original background over 600 ms.
        newBackground.startTransition(600);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (settingsPage != null) {
            settingsPage.updateAutouploadSection();
        }
        //If the external intent suggests particular layout
        if(null!=getIntent().getExtras()) {
            // getInt gives 0 when the key is missing, so this trace can show 0 before the key
            // check.
            Log.trace(TAG, "got intent extra suggesting layout id " + getIntent().getExtras().getInt("layout"));
            if(getIntent().getExtras().containsKey("layout")) {
                //Trigger visual attention to the field specified in the intent
                int layoutid = getIntent().getExtras().getInt("layout");
                showSetting(layoutid);
                //Only act once on this event, then discard it
                Bundle extras = getIntent().getExtras();
                // getExtras returns a copy, so the removal only takes effect once written back
                // with replaceExtras.
                extras.remove("layout");
                getIntent().replaceExtras(extras);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        save(true, null);

        // Calls the superclass's onSaveInstanceState after saving the settings,
        // so views in the settings screen save their state too.
        super.onSaveInstanceState(outState);

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG, "onSaveInstanceState");
        }
    }

    @Override
    public void onBackPressed() {
        // Save before the superclass handles back, which may finish the activity.
        save(true, null);
        super.onBackPressed();
    }

    /**
     * Starts saving the settings of the settings page.
     * @param needsConfirm passed to the default callback when no callback is given
     * @param callback null or a callback to be called after save.
     */
    public void save(boolean needsConfirm, SaveSettingsCallback callback) {

        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG, "Saving settings");
        }

        if(callback == null) {
            // Default callback, with a saved tab mask of 0.
            callback = new SaveCallback(needsConfirm, 0);
        }

        settingsPage.saveSettings(callback);
    }

    /**
     * Adds no behaviour; it only forwards to the base callback.
     */
    private class SaveCallback extends SaveSettingsCallback{

        public SaveCallback(boolean showDialog, int savedTabMask) {
            super(showDialog, savedTabMask);
        }

        @Override
        public void tabSettingsSaved(boolean updateUI) {
            super.tabSettingsSaved(updateUI);
        }
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SETTINGS_SCREEN_ID;
    }
}
