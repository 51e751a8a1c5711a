/*
 * Lets the user browse to a folder for a media source plugin and returns it as the activity
 * result. onCreate reads the plugin id extra, resolves the plugin and hosts an
 * AndroidSaveToFileBrowserView, reusing one that the fragment manager restored. The save menu item
 * accepts the browser's current folder only if it can be read and written. It then returns the
 * folder under RESULT_PATH_SELECTED with RESULT_OK, stores its path as the plugin's last save-to
 * location, and finishes. Back presses go to the browser fragment first.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.fragments.AndroidSaveToFileBrowserView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.util.Log;

import java.io.File;

public class AndroidSaveToScreen extends BasicFragmentActivity {

    /**
     * The result extra holds the selected folder as a File object, not as a path string.
     */
    public static final String RESULT_PATH_SELECTED = "RESULT_PATH_SELECTED";

    private static final String TAG_LOG = AndroidSaveToScreen.class.getSimpleName();

    private AndroidSaveToFileBrowserView fileBrowserView;
    private MediaSourcePlugin sourcePlugin;

    private DisplayManager displayManager;
    private Localization localization;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without this extra, the error is logged and finish is called.
        if(!extras.containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            Log.error(TAG_LOG, "Source plugin id param not found");
            finish();
        }
        int sourcePluginId = extras.getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        AppInitializer appInitializer = AppInitializer.i(getApplicationContext());
        localization = appInitializer.getLocalization();
        displayManager = appInitializer.getDisplayManager();
        // The plugin is cast to MediaSourcePlugin because saveLastSavetoLocation needs its
        // MediaSourcePluginConfig.
        sourcePlugin = (MediaSourcePlugin)appInitializer.getRefreshablePluginManager().getSourcePlugin(sourcePluginId);

        // The layout must be set before showFileBrowserFragment, since it provides the
        // common_fragmentcontainer the fragment is added to.
        setContentView(R.layout.actfragmentcontainer);

        showFileBrowserFragment(sourcePluginId);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        getSupportActionBar().setTitle(localization.getLanguage("save_to_title"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the reference is why onBackPressed checks fileBrowserView for null.
        fileBrowserView = null;
    }

    private void showFileBrowserFragment(int sourcePluginId) {
        // When the activity is recreated, the fragment manager has already restored the browser,
        // so it is reused rather than a second one being added.
        if (getSupportFragmentManager().findFragmentById(R.id.common_fragmentcontainer) instanceof AndroidSaveToFileBrowserView) {
            fileBrowserView = (AndroidSaveToFileBrowserView) getSupportFragmentManager().findFragmentById(R.id.common_fragmentcontainer);
            return;
        }
        Bundle params = new Bundle();
        // The fragment receives the same plugin id under the same key this activity read it from.
        params.putInt("REFRESHABLE_PLUGIN_ID_PARAM", sourcePluginId);

        fileBrowserView = new AndroidSaveToFileBrowserView();
        fileBrowserView.setArguments(params);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.common_fragmentcontainer, fileBrowserView);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handled starts as true, so only the default branch lets the superclass decide.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menuid_save:
                saveSelected();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_saveto, menu);
        return true;
    }


    private void saveSelected() {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Save selected");
        }

        File selectedFolder = fileBrowserView.getCurrentFolder();
        // A null, unreadable or unwritable folder shows a message, and the screen stays open so
        // the user can choose again.
        if(selectedFolder != null && selectedFolder.canRead() && selectedFolder.canWrite()) {
            Intent data = new Intent();
            data.putExtra(RESULT_PATH_SELECTED, fileBrowserView.getCurrentFolder() );

            setResult(Activity.RESULT_OK, data);
            // The path is written to the plugin's config and saved before finish, together with
            // the result.
            saveLastSavetoLocation(selectedFolder);
            finish();
        } else {
            displayManager.showMessage(this, localization.getLanguage("save_to_toast_invalid_folder") );
        }
    }


    private void saveLastSavetoLocation(File locationFile) {
        if(Log.isLoggable(Log.INFO)) {
            Log.error(TAG_LOG, "Saving save to location: " + locationFile.getPath() );
        }
        
        MediaSourcePluginConfig sourceConfig = (MediaSourcePluginConfig)sourcePlugin.getConfig();
        sourceConfig.setLastSaveToLocation(locationFile.getPath());
        sourceConfig.save();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back press first; the activity handles it only when there is no
        // fragment or the fragment returns false.
        if(fileBrowserView == null || !fileBrowserView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SAVE_TO_SCREEN_ID;
    }
}
