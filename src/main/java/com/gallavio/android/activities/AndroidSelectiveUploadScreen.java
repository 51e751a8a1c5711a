/*
 * Shows the items of one source plugin, chosen by an int intent extra, and lets the user pick some
 * to upload. An AndroidSelectiveUploadScreenController created in onCreate holds the item list and
 * the selection, and this activity calls it for select-all, select-none, search, back and upload.
 * Multi-select runs in a support ActionMode whose menu, like the options menu, is kept in
 * multiSelectMenu. updateActionBarActions sets which of the select-all and select-none items are
 * visible from the selection state, the selectAllEnabled flag and whether loading is still in
 * progress. Upload start and execution are reported to UploadEventReporter.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidSelectiveUploadScreenController;
import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.monitor.UploadEventReporter;
import com.gallavio.client.services.ServicesUtils;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.util.Log;

import java.util.HashMap;

public class AndroidSelectiveUploadScreen extends BasicFragmentActivity implements SelectiveUploadScreen {

    private static final String TAG_LOG = AndroidSelectiveUploadScreen.class.getSimpleName();

    private Controller controller;

    private Localization localization;

    private Screen screen;

    /**
     * Holds whichever menu was created last, the options menu or the action mode menu.
     * updateActionBarActions does nothing while it is null.
     */
    private Menu multiSelectMenu;

    private SourcePlugin sourcePlugin;

    private Context mContext;

    private SelectiveUploadScreenController selectiveUploadScreenController;

    /**
     * Chooses the rule in updateActionBarActions: when true, visibility follows whether all items
     * on screen are selected. When false and some items are selected, select-all is shown and
     * select-none hidden. Both select handlers set it back to true.
     */
    private boolean selectAllEnabled = false;

    /**
     * Mirrors the toolbar spinner. While true, select-all from the options menu shows a message
     * instead of selecting, and the select-all item stays visible.
     */
    private boolean progressBarVisible = false;

    /**
     * Set only by enableMultiselectMode; updateActionBarTitle uses it to decide where the title
     * goes.
     */
    private ActionMode mode;

    private final ActionMode.Callback multiselectCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Repoints the shared menu field at the action mode menu, so later
            // updateActionBarActions calls act on its items.
            multiSelectMenu = menu;

            MenuInflater inflater = mode.getMenuInflater();
            // Both menus are inflated into the one action mode menu, so its select-all and
            // select-none items are the ones updated below.
            inflater.inflate(R.menu.menu_selectiveupload_source, menu);
            inflater.inflate(R.menu.menu_selectiveupload_source_actionmode, menu);
            mode.setTitle(localization.getLanguage("actionbar_select_items"));

            updateActionBarActions();

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed on prepare.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the action mode by any route clears the selection and turns multi-select
            // off.
            selectNonePressed();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean actionWasExecuted = true;
            switch (item.getItemId()) {
                case android.R.id.home:
                    selectNonePressed();
                    break;
                case R.id.menuid_multiselect_selectall:
                    selectAllPressed();
                    break;
                case R.id.menuid_multiselect_selectnone:
                    selectNonePressed();
                    break;
                case R.id.menuid_selectiveupload_upload:
                    UploadEventReporter.report(controller, sourcePlugin.getTag(),
                            UploadEventReporter.UploadPhase.EXECUTED, true);
                    selectiveUploadScreenController.uploadSelectedItems();
                    break;
                default:
                    // Unknown items end the action mode and return false so the click is not
                    // consumed.
                    mode.finish();
                    actionWasExecuted = false;
                    break;
            }
            return actionWasExecuted;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Window features must be requested before content is set, so this runs ahead of
            // super.onCreate. A failure is only logged and the screen still opens.
            supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to request window features", ex);
        }

        super.onCreate(savedInstanceState);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }

        AppInitializer appInitializer = AppInitializer.i(this);
        controller = appInitializer.getController();
        localization = appInitializer.getLocalization();

        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            int sourceId = b.getInt("REFRESHABLE_PLUGIN_ID_PARAM");
            sourcePlugin = controller.getRefreshablePluginManager().getSourcePlugin(sourceId);
        } else {
            // The screen cannot work without a source, so a missing extra stops creation here.
            throw new IllegalStateException("Source id extra not found");
        }

        selectiveUploadScreenController = new AndroidSelectiveUploadScreenController(this,
                controller, sourcePlugin);
        // Hands the controller to the base activity's field as well.
        screenController = selectiveUploadScreenController;

        setContentView(R.layout.actselectiveupload);

        Toolbar myToolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(myToolbar);

        // True only on first creation, not when the activity is recreated from saved state.
        selectiveUploadScreenController.initScreen(savedInstanceState == null);
        setTitle(sourcePlugin.getLabel());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The screen starts in the loading state, which also limits select-all until the spinner
        // is hidden.
        setVisibilityOfProgressBar(true);

        screen = this;
        mContext = this;

        LinearLayout placeholder_xcloud = (LinearLayout)findViewById(R.id.lay_xcloud);
        placeholder_xcloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.getDisplayManager().showScreen(
                        Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID);
            }
        });

        // The placeholder is shown only when not all cloud services are connected; tapping it
        // opens the connections screen.
        placeholder_xcloud.setVisibility(
                ServicesUtils.checkAllxCloudServicesConnected(controller) ? LinearLayout.GONE
                        : LinearLayout.VISIBLE);

        UploadEventReporter.report(controller, sourcePlugin.getTag(),
                UploadEventReporter.UploadPhase.STARTED, true);
    }

    @Override
    public void setVisibilityOfProgressBar(boolean visible) {
        // The flag is stored even when the spinner view is absent, so menu rules still follow the
        // loading state.
        progressBarVisible = visible;
        View progressIcon = findViewById(R.id.toolbar_progress_spinner);
        if (progressIcon != null) {
            progressIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        updateActionBarActions();
    }

    @Override
    protected void reportSessionToMonitor(Activity activity) {
        AppInitializer appInitializer = AppInitializer.i(this);
        Controller controller = appInitializer.getController();
        // Reports only when monitoring is enabled and allowed by the user and a source is known.
        // The extra carries the localized name built from the source tag.
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            if (sourcePlugin != null) {
                Localization localization = controller.getLocalization();
                HashMap<String, String> extrasMap = new HashMap<String, String>();
                extrasMap.put(MonitorReporterUtils.Extra.ITEM.toString(),
                        localization.getLanguageWithSource("monitor_tag_name", sourcePlugin.getTag()));
                Controller.getInstance().getMonitor().onActivityResumed((Screen) getUiScreen(), extrasMap);
            }
        }
    }

    public void enableMultiselectMode(boolean enabled) {
        if (enabled) {
            mode = startSupportActionMode(multiselectCallback);
        } else {
            // Disabling when no action mode is running does nothing.
            if (getActionMode() != null) {
                mode.finish();
                mode = null;
            }
        }
    }

    public ActionMode getActionMode() {
        return mode;
    }

    @Override
    public SelectiveUploadScreenController getController() {
        return selectiveUploadScreenController;
    }

    @Override
    public boolean onSearchRequested() {
        selectiveUploadScreenController.onSearchPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreateOptionsMenu");
        }
        multiSelectMenu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean eventManaged = true;
        // Handled events are consumed here; everything else goes to the framework
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && sourcePlugin instanceof FileSourcePlugin) {
            // For file sources the first back key-down is consumed, and the key-up lets the
            // controller handle navigation. Repeated key-downs fall through to the framework.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                // Do nothing, just return true
                return eventManaged;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                selectiveUploadScreenController.onBackPressed();
                return eventManaged;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            // For other sources each back key-up removes one layer: first the selection, then an
            // active search filter. Only a screen without search support leaves via onBackPressed.
            // If search is supported but not active and nothing is selected, the event reaches the
            // framework.
            if (getController().countSelectedItems() > 0) {
                selectNonePressed();
                return eventManaged;
            }
            else if (getController().isFilteredBySearch()) {
                // Cancel the filtering
                getController().cancelFilter();
                return eventManaged;
            } else {
                if (!getController().supportsSearchFilter() &&
                        getController().countSelectedItems() == 0) {
                    onBackPressed();
                    return eventManaged;
                }
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH
                && event.getAction() == KeyEvent.ACTION_DOWN
                && getController().supportsSearchFilter()
                && !getController().isFilteredBySearch()) {

            // The search key is consumed only when the controller reports it handled the search;
            // otherwise the framework gets it.
            if (selectiveUploadScreenController.onSearchPressed()) {
                return eventManaged;
            }
        }
        eventManaged = super.dispatchKeyEvent(event);
        return eventManaged;
    }

    protected void selectAllPressed() {
        getController().selectAllItems();
        // Setting the flag makes updateActionBarActions base visibility on whether all items are
        // selected, so with all selected select-none shows and select-all hides.
        selectAllEnabled = true;
        updateActionBarActions();
    }

    protected void selectNonePressed() {
        getController().unselectAllItems();
        // The flag is set to true here as well, so with nothing selected select-all shows and
        // select-none hides.
        selectAllEnabled = true;
        getController().setMultiSelectEnabled(false);
        updateActionBarActions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionWasExecuted = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home in the options menu leaves the screen, while home inside the action mode
                // only clears the selection.
                finish();
                break;
            case R.id.menuid_multiselect_selectall:
                if (progressBarVisible) {
                    String msgTemplate = localization.getLanguage("selective_upload_select_all_not_allowed");
                    // While items are still loading, the user is told why select-all is refused.
                    // The source label is substituted for the ${SOURCE} placeholder, and nothing
                    // is selected.
                    String msg = msgTemplate.replace("${SOURCE}", sourcePlugin.getLabel());

                    controller.getDisplayManager().showMessage(screen, msg);
                    break;
                }
                // Multi-select is switched on before selecting so the selection happens in that
                // mode.
                getController().setMultiSelectEnabled(true);
                selectAllPressed();
                break;
            case R.id.menuid_multiselect_selectnone:
                selectNonePressed();
                break;
            default:
                actionWasExecuted = false;
        }
        return actionWasExecuted;
    }

    public void updateActionBarTitle(final String title) {
        // Posted to the UI thread so callers on any thread can update the title. A null title is
        // ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (title != null) {
                    if (mode != null) {
                        mode.setTitle(title);
                    } else {
                        getSupportActionBar().setTitle(title);
                    }
                }
            }
        });
    }

    public void updateActionBarActions() {
        if (multiSelectMenu == null) {
            Log.debug(TAG_LOG, "No multi-select menu to update");
            return;
        }

        MenuItem selectAll = multiSelectMenu.findItem(R.id.menuid_multiselect_selectall);
        MenuItem selectNone = multiSelectMenu.findItem(R.id.menuid_multiselect_selectnone);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        boolean newSelectNoneEnabled = true;
        boolean newSelectAllEnabled = true;

        // Example: flag false, 3 of 10 items selected, so select-all is shown and select-none
        // hidden. Flag true with 10 of 10 selected gives select-none shown and select-all hidden.
        if (selectAllEnabled || !getController().areSomeItemsFromScreenSelected()) {
            newSelectNoneEnabled = getController().areAllItemsFromScreenSelected();
            newSelectAllEnabled = newSelectNoneEnabled ? false : true;
        } else {
            newSelectAllEnabled = true;
            newSelectNoneEnabled = false;
        }

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "selectAllVisible: " + newSelectAllEnabled);
            Log.debug(TAG_LOG, "selectNoneVisible: " + newSelectNoneEnabled);
        }

        // The decision above is logged even when the current menu lacks these items, such as an
        // options menu with nothing inflated.
        if (selectAll == null || selectNone == null) {
            return;
        }

        // While loading, select-all stays visible whatever the selection, and the flag is forced
        // to true. The action view is cleared in both branches.
        if (progressBarVisible) {
            MenuItemCompat.setActionView(selectAll, null);
            selectAll.setVisible(true);
            selectAllEnabled = true;
        } else {
            selectAllEnabled = newSelectAllEnabled;
            MenuItemCompat.setActionView(selectAll, null);
            selectAll.setVisible(newSelectAllEnabled);
        }

        selectNone.setVisible(newSelectNoneEnabled);
    }

}
