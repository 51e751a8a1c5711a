/*
 * Extends the source settings row with a detailed layout, a tinted icon, an enabled or disabled
 * description, a count of local items, and an optional reset button. Turning the switch on goes
 * through a runtime permission request first, and initSettingsViewAfterPermissionsGranted later
 * sets the plugin up, turns the switch on and saves. Bus messages about this plugin trigger a
 * redraw of every part on the UI thread. Subclasses supply the plugin id, data manager, permission
 * group, snackbar and toast texts, and the permission result handling.
 */
package com.gallavio.android.activities.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ColorFilters;
import com.gallavio.android.activities.ResetActivity;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.android.source.AbstractDataManager;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PimChangedMessage;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

public abstract class AndroidSourceSettingsViewAlternate extends AndroidSourceSettingsView implements
        BusMessageHandler {

    protected Activity activity;

    /**
     * The order matters: the super constructor inflates the detailed layout, then the icon and the
     * switch state are set before the bus handlers are registered, the buttons are added and the
     * views are drawn.
     */
    public AndroidSourceSettingsViewAlternate(Activity a, int sourcePluginId) {
        super(a, sourcePluginId);
        activity = a;
        setIcon(AppInitializer.i(a).getCustomization().getSourceIcon(sourcePluginId));
        loadSettings(AppInitializer.i(a).getConfiguration(), true);
        Bus.getInstance().registerMessageHandler(PimChangedMessage.class, this);
        Bus.getInstance().registerMessageHandler(RefreshMessage.class, this);
        addButtons();
        updateAllViews();
    }

    /**
     * Add additional buttons to the view
     */
    protected void addButtons() {
        final AppInitializer appInitializer = AppInitializer.i(activity);
        if (appInitializer.getCustomization().enableResetCommand()) {
            // The reset button appears only when the customization enables it; a tap opens
            // ResetActivity with this source's id only if a connection is available.
            Button resetButton = (Button) findViewById(R.id.sourcebasicsettings_resetbtn);
            resetButton.setText(appInitializer.getLocalization().getLanguage("reset_open_activity"));
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (appInitializer.getDisplayManager()
                            .isConnectionAvailableOrDisplayMessage(activity, appInitializer.getLocalization().getLanguage("no_connection_toast"))) {
                        Intent i = new Intent(activity, ResetActivity.class);
                        i.putExtra("source_id", AndroidSourceSettingsViewAlternate.this.sourcePlugin.getId());
                        activity.startActivity(i);
                    }
                }
            });
            resetButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.vwsettingssourcedetailed;
    }

    protected abstract int getSourcePluginId();

    private void updateAllViews() {
        setTitle(sourcePlugin.getLabel());
        updateDescTextView();
        updateIcon();
        updateBottomLayout();
    }

    private void updateBottomLayout() {
        // The details-and-buttons container is visible only while the switch is on.
        View v = findViewById(R.id.detailsandbuttonscontainer);
        if (v != null) {
            if (getEnabled()) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
        
        // -1 marks an unavailable count; any exception from the data manager keeps it, and the
        // extended text is then cleared.
        int count = -1;
        try {
            count = getDataManager(activity).getAllCount();
        } catch (Exception e) {
            // The count stays unavailable
        }
        
        TextView tv = (TextView) findViewById(R.id.sourcebasicsettings_lblDescExtended);
        if (tv != null) {
            if (count != -1) {
                tv.setText(loc.getLanguageWithNumber("source_is_in_sync", sourcePlugin.getTag(), count));
            } else {
                tv.setText("");
            }
        }
    }

    private void updateIcon() {
        if (getEnabled()) {
            // The icon gets a highlight tint while enabled and no filter while disabled.
            ColorFilter filter = ColorFilters.getColorFilter(
                    getResources().getColor(R.color.source_icon_highlight));
            sourceIconView.setColorFilter(filter);
        } else {
            sourceIconView.setColorFilter(null);
        }
    }

    private void updateDescTextView() {
        String text;
        // Both the enabled and disabled texts get ${PORTAL_URL} replaced with portalUrl.
        if (getEnabled()) {
            text = StringUtil.replaceAll(loc.getLanguageWithSource("source_sync_enabled", sourcePlugin.getTag()), "${PORTAL_URL}", portalUrl);
        } else {
            text = StringUtil.replaceAll(loc.getLanguageWithSource("source_sync_disabled", sourcePlugin.getTag()), "${PORTAL_URL}", portalUrl);
        }
        descTextView.setText(text);
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // View updates are posted with runOnUiThread, and only messages about this plugin's id
        // trigger them; a RefreshMessage with no plugin is ignored.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                AndroidSourceSettingsViewAlternate.this.updateAllViews();
            }
        };
        if (message instanceof PimChangedMessage) {
            if (((PimChangedMessage) message).getSource().getId() == sourcePlugin.getId()) {
                activity.runOnUiThread(r);
            }
        }

        if (message instanceof RefreshMessage) {
            RefreshMessage rm = (RefreshMessage) message;
            if (rm.getRefreshablePlugin() != null) {
                if (rm.getRefreshablePlugin().getId() == sourcePlugin.getId()) {
                    activity.runOnUiThread(r);
                }
            }
        }
    }

    public boolean runOnSeparateThread() {
        return true;
    }

    abstract protected AbstractDataManager getDataManager(Activity activity);

    public void loadSettings(Configuration configuration, boolean fromScratch) {
        if (fromScratch) {
            // The switch shows the stored flag only when the permission group is granted;
            // otherwise it is off whatever the config says.
            boolean enabled = false;
            if (Permissions.Check.from(getContext()).isGranted(getPermissionGroup())) {
                enabled = sourcePlugin.getConfig().getEnabled();
            }
            setButtonCheckedStatus(enabled);
        }
    }

    protected void onUpdateEnabledStatus(boolean enabled) {
        String p = getPermissionGroup();
        // When request returns false, the toggle is saved and the views are redrawn; when it
        // returns true, the switch is set back to off.
        if (!Permissions.Request.from(activity).request(p)) {
            super.onUpdateEnabledStatus(enabled);
            updateAllViews();
        } else {
            setButtonCheckedStatus(false);
        }
    }

    abstract protected String getPermissionGroup();

    public abstract void onRequestPermissionsResult(int requestCode, @NonNull int[] grantResults);

    protected abstract String getSnackBarText();

    /**
     * Sets the plugin up in the controller's manager, replaces sourcePlugin with the instance
     * fetched afterwards, then turns the switch on and saves the config.
     */
    public void initSettingsViewAfterPermissionsGranted() {
        RefreshablePluginManager manager = Controller.getInstance().getRefreshablePluginManager();
        manager.setupSourcePlugin(getSourcePluginId());
        SourcePlugin plugin = manager.getSourcePlugin(getSourcePluginId());
        setSource(plugin);
        setButtonCheckedStatus(true);
        saveSettings(AppInitializer.i(getContext()).getConfiguration());
    }

    protected void showSnackBar(@NonNull View view, String text) {
        // Shows a long snackbar whose action opens the system settings; its background and text
        // colors are restyled, with the text view found by the bottom-bar library's id.
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        snackbar.setAction(loc.getLanguage("permissions_snackbar_message_action"), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToSettings();
            }
        });
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setBackgroundColor(ContextCompat.getColor(activity, R.color.darkGray2_translucent));

        TextView textView = (TextView) layout.findViewById(com.roughike.bottombar.R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(activity, R.color.white));

        snackbar.show();
    }

    private void goToSettings() {
        // Opens this app's details page in the system settings as a new task, then finishes the
        // activity.
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                , Uri.parse("package:" + activity.getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(myAppSettings);
        activity.finish();
    }

    protected abstract String getToastText();
}
