/*
 * Lets the user pick a label, or name a new one, for a source plugin, and returns that choice to
 * the launching activity as a result. onCreate reads the plugin id and default album name from the
 * launching intent, then hosts a LabelsFragment in picker mode. A tapped label reaches
 * onLabelSelected, while the add-label menu action opens a text dialog whose AddLabelDialogOption
 * validates the typed name before onCreateNewLabel. Both result paths copy the items-to-add list
 * and plugin id from the launching intent, so the caller gets them back with the choice. Each path
 * first passes through hasNetwork.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.LabelPickerCallback;
import com.gallavio.client.ui.LabelPickerScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.InputFilters;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

public class AndroidLabelPickerScreen extends BasicFragmentActivity implements LabelPickerCallback, LabelPickerScreen {

    private static final String TAG_LOG = AndroidLabelPickerScreen.class.getSimpleName();
    private LabelsFragment labelFragment;
    private AndroidDisplayManager displayManager;
    private Localization localization;
    private Screen screen;
    private SourcePlugin sourcePlugin;
    private String defaultAlbumName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (!extras.containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            Log.error(TAG_LOG, "Source plugin id param not found");
            finish();
        }

        // Falls back to an empty string, so the new-label dialog starts blank when the caller gave
        // no default name.
        defaultAlbumName = extras.getString("PARAM_DEFAULT_ALBUM_NAME", "");

        AppInitializer appInitializer = AppInitializer.i(getApplicationContext());
        localization = appInitializer.getLocalization();
        displayManager = appInitializer.getDisplayManager();

        // getInt returns 0 when the key is absent.
        int sourcePluginId = extras.getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        RefreshablePluginManager refreshablePluginManager = appInitializer.getRefreshablePluginManager();
        sourcePlugin = refreshablePluginManager.getSourcePlugin(sourcePluginId);

        setContentView(R.layout.actfragmentcontainer);
        showLabelFragment(sourcePluginId);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(localization.getLanguage("add_to_label_picker_screen_title"));
        // hasNetwork passes this field to the display manager, so it must be set before any
        // callback that checks the connection.
        screen = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        labelFragment = null;
    }

    private void showLabelFragment(int sourceId) {
        // After the activity is recreated, the fragment manager has already restored the fragment,
        // so it is reused instead of adding a second one to the container.
        if (getSupportFragmentManager().findFragmentById(R.id.common_fragmentcontainer) instanceof LabelsFragment) {
            labelFragment = (LabelsFragment) getSupportFragmentManager().findFragmentById(R.id.common_fragmentcontainer);
            return;
        }
        Bundle params = new Bundle();
        params.putInt("REFRESHABLE_PLUGIN_ID_PARAM", sourceId);
        // Restricts the list to the DEFAULT origin and sets the picker flag and the no-menu
        // provider type for the fragment.
        params.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String[]{Labels.Origin.DEFAULT.toString()});
        params.putBoolean("EXTRA_LABELS_INCLUDE_JOINED_COLLABORATIVE", true);
        params.putBoolean("EXTRA_IS_LABEL_PICKER", true);
        params.putString("EXTRA_LABELS_PROVIDER_TYPE", "PROVIDER_LABELS_LIST_NO_MENU");
        labelFragment = new LabelsFragment();
        labelFragment.setArguments(params);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.common_fragmentcontainer, labelFragment);

        fragmentTransaction.commit();
    }

    /**
     * When hasNetwork returns false the tap is ignored and the screen stays open; otherwise the
     * chosen label goes back as RESULT_LABEL_SELECTED.
     */
    @Override
    public void onLabelSelected(Label label) {
        if (hasNetwork()) {
            Intent data = new Intent();
            data.putExtra("RESULT_LABEL_SELECTED", label);

            // The launching intent's items and plugin id are echoed back so the caller knows what
            // to add where without keeping its own state.
            Intent originalData = getIntent();

            if (originalData.hasExtra("PARAM_ITEMS_TO_ADD")) {
                data.putStringArrayListExtra("PARAM_ITEMS_TO_ADD",
                        originalData.getStringArrayListExtra("PARAM_ITEMS_TO_ADD"));
            }
            if (originalData.hasExtra("REFRESHABLE_PLUGIN_ID_PARAM")) {
                data.putExtra("REFRESHABLE_PLUGIN_ID_PARAM",
                        originalData.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0));
            }

            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /**
     * Builds the same result as onLabelSelected but under RESULT_CREATE_NEW_LABEL with just the
     * name; this activity does not create the label itself.
     */
    private void onCreateNewLabel(String labelName) {
        Intent data = new Intent();
        data.putExtra("RESULT_CREATE_NEW_LABEL", labelName);

        Intent originalData = getIntent();

        if (originalData.hasExtra("PARAM_ITEMS_TO_ADD")) {
            data.putStringArrayListExtra("PARAM_ITEMS_TO_ADD",
                    originalData.getStringArrayListExtra("PARAM_ITEMS_TO_ADD"));
        }
        if (originalData.hasExtra("REFRESHABLE_PLUGIN_ID_PARAM")) {
            data.putExtra("REFRESHABLE_PLUGIN_ID_PARAM",
                    originalData.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0));
        }

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two items handled here; anything else defers to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menuid_addlabel:
                promptLabelName();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_labelpicker, menu);

        // Clicks on an item's action view do not reach onOptionsItemSelected by themselves, so the
        // listener below forwards them.
        final MenuItem addOption = menu.findItem(R.id.menuid_addlabel);
        if (addOption != null) {
            // Assumes the menu resource gives this item a TextView action view.
            TextView actionTextView = (TextView) MenuItemCompat.getActionView(addOption);
            actionTextView.setText(getAddLabelMenuItemTitle());
            actionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onOptionsItemSelected(addOption);
                }
            });
        }
        return true;
    }

    /**
     * Needs sourcePlugin, so it only works once onCreate has resolved the plugin.
     */
    protected String getAddLabelMenuItemTitle() {
        return Controller.getInstance().getLocalization().getLanguageWithSource("add_to_label_picker_add_label_button", sourcePlugin.getTag());
    }

    /**
     * Does nothing without a connection. The edit text is prefilled with defaultAlbumName and
     * filtered by InputFilters.EMOJI_FILTER; OK runs AddLabelDialogOption, and cancel has no
     * action (null).
     */
    private void promptLabelName() {
        if (hasNetwork()) {
            EditText labelNameView = new EditText(this);
            labelNameView.setTextColor(this.getResources().getColor(R.color.custom_main_foreground_color));
            labelNameView.setText(defaultAlbumName);
            labelNameView.setFilters(new InputFilter[]{InputFilters.EMOJI_FILTER});

            String titleText = localization.getLanguageWithSource("add_to_label_picker_add_label_dialog_title", sourcePlugin.getTag());
            String okOptionText = localization.getLanguage("dialog_ok");
            String cancelOptionText = localization.getLanguage("dialog_cancel");

            displayManager.showDialogWithEditText(this, okOptionText, cancelOptionText, new AddLabelDialogOption(labelNameView, this), null, titleText, labelNameView);
        }
    }

    /**
     * Returns the display manager's answer, handing it the localized no-connection text to show
     * when it returns false.
     */
    public boolean hasNetwork() {
        return displayManager.isConnectionAvailableOrDisplayMessage(screen, localization
                .getLanguage("no_connection_toast"));
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LABEL_PICKER_SCREEN_ID;
    }

    /**
     * Runs when the dialog's OK is chosen. It checks the connection again, since it may have
     * dropped while the dialog was open, then trims the text: "  Trip " becomes "Trip". An empty
     * name or one the fragment reports as present shows a message; any other name ends the screen
     * through onCreateNewLabel.
     */
    private class AddLabelDialogOption implements Runnable {

        private TextView labelNameView;
        private Screen screen;

        public AddLabelDialogOption(TextView labelNameView, Screen screen) {
            this.labelNameView = labelNameView;
            this.screen = screen;
        }

        @Override
        public void run() {
            if (hasNetwork()) {
                String labelName = labelNameView.getText().toString().trim();
                if (StringUtil.isNullOrEmpty(labelName)) {
                    String msg = localization.getLanguageWithSource("add_to_label_picker_add_label_empty_name", sourcePlugin.getTag());
                    displayManager.showMessage(screen, msg);
                } else if (labelFragment != null && labelFragment.isLabelNameThere(labelName)) {
                    String msg = localization.getLanguageWithSource("add_to_label_picker_add_label_already_exists", sourcePlugin.getTag());
                    displayManager.showMessage(screen, msg);
                } else {
                    onCreateNewLabel(labelName);
                }
            }
        }
    }
}
