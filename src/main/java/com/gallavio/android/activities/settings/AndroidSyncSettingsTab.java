package com.gallavio.android.activities.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Box;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The sync settings: whether each media source uploads automatically, the bandwidth saver (when
 * the customization offers it) and the roaming saver. Changes are kept in the widgets until
 * {@link #saveSettings} writes them to the configuration.
 */
public class AndroidSyncSettingsTab extends LinearLayout {

    private static final String TAG_LOG = AndroidSyncSettingsTab.class.getSimpleName();

    /** Roaming saver statuses: no warning, warn while roaming, block data while roaming. */
    private static final int ROAMING_OFF = 0, ROAMING_NOTIFY = 1, ROAMING_BLOCK = 2;

    private final Vector<AndroidSourceSettingsView> sourceViews = new Vector<AndroidSourceSettingsView>();
    private BandwidthSaverSettingView bandwidthSaverView;
    private RadioGroup roamingGroup;

    public AndroidSyncSettingsTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The widgets are rebuilt from the configuration, so restored widget state must not
        // override it (the source rows would also share their ids).
        setSaveFromParentEnabled(false);
    }

    /**
     * Builds the sections and loads their values from the configuration.
     *
     * @param firstTime true on a fresh start of the screen, false when it is recreated
     */
    public void initialize(boolean firstTime) {
        Log.debug(TAG_LOG, "initialize, first time: " + firstTime);
        AppInitializer appInitializer = AppInitializer.i(getContext());
        Configuration configuration = appInitializer.getConfiguration();
        AndroidCustomization customization = appInitializer.getCustomization();

        removeAllViews();
        sourceViews.clear();

        addHeader(R.string.settings_autoupload_header);
        Enumeration<SourcePlugin> sources = appInitializer.getRefreshablePluginManager().getRegisteredSources();
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            if (source.isMedia()) {
                AndroidSourceSettingsView view = new AndroidSourceSettingsView(getContext(), source);
                view.setTitle(source.getLabel());
                Box icon = customization.getSourceIcon(source.getId());
                if (icon != null) {
                    view.setIcon(icon);
                }
                view.loadSettings(configuration, true);
                sourceViews.add(view);
                addView(view);
            }
        }

        if (customization.useBandwidthSaverMedia()) {
            addHeader(R.string.settings_bandwidth_header);
            bandwidthSaverView = new BandwidthSaverSettingView(getContext());
            bandwidthSaverView.loadSettings(configuration, true);
            addView(bandwidthSaverView);
        }

        View roaming = View.inflate(getContext(), R.layout.vwsettingsroaming, null);
        roamingGroup = (RadioGroup) roaming.findViewById(R.id.settings_roaming_group);
        roamingGroup.check(getRoamingButtonId(configuration.getRoamingSaverStatus()));
        addView(roaming);
    }

    /**
     * Reloads the auto upload switches from the configuration, which other screens may have
     * changed.
     */
    public void updateAutouploadSection() {
        Configuration configuration = AppInitializer.i(getContext()).getConfiguration();
        for (AndroidSourceSettingsView view : sourceViews) {
            view.loadSettings(configuration, true);
        }
    }

    /**
     * Writes the changed settings to the configuration and saves it, then tells the callback.
     */
    public void saveSettings(SaveSettingsCallback callback) {
        Configuration configuration = AppInitializer.i(getContext()).getConfiguration();
        boolean changed = false;
        for (AndroidSourceSettingsView view : sourceViews) {
            if (view.hasChanges()) {
                view.saveSettings(configuration);
                changed = true;
            }
        }
        if (bandwidthSaverView != null && bandwidthSaverView.hasChanges()) {
            bandwidthSaverView.saveSettings(configuration);
            // The saved status becomes the one later changes are compared with.
            bandwidthSaverView.loadSettings(configuration, false);
            changed = true;
        }
        if (roamingGroup != null) {
            int roamingStatus = getRoamingStatus(roamingGroup.getCheckedRadioButtonId());
            if (roamingStatus != configuration.getRoamingSaverStatus()) {
                configuration.setRoamingSaverStatus(roamingStatus);
                changed = true;
            }
        }
        if (changed) {
            configuration.save();
        }
        callback.tabSettingsSaved(changed);
    }

    private void addHeader(int textId) {
        TextView header = (TextView) View.inflate(getContext(), R.layout.vwsettingsheader, null);
        header.setText(textId);
        addView(header);
    }

    private static int getRoamingButtonId(int roamingStatus) {
        switch (roamingStatus) {
            case ROAMING_BLOCK:
                return R.id.settings_roaming_block;
            case ROAMING_NOTIFY:
                return R.id.settings_roaming_notify;
            default:
                return R.id.settings_roaming_off;
        }
    }

    private static int getRoamingStatus(int buttonId) {
        if (buttonId == R.id.settings_roaming_block) {
            return ROAMING_BLOCK;
        } else if (buttonId == R.id.settings_roaming_notify) {
            return ROAMING_NOTIFY;
        }
        return ROAMING_OFF;
    }
}
