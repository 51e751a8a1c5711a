/*
 * Builds a settings row showing a source plugin's icon, name, description and on/off switch,
 * inflated from a layout that subclasses can replace through getLayoutResource. The switch mirrors
 * the plugin config's enabled flag: loadSettings copies the flag into the switch, saveSettings
 * writes the switch back and saves the config, and hasChanges compares the two. With autoSave on,
 * each toggle saves at once and, when enabling, starts a refresh of that single plugin.
 */
package com.gallavio.android.activities.settings;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.SourceSettingsView;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class AndroidSourceSettingsView extends LinearLayout implements SourceSettingsView {

    private static final String TAG_LOG = AndroidSourceSettingsView.class.getSimpleName();

    protected Localization loc;
    protected AndroidCustomization customization;
    protected SourcePlugin sourcePlugin;
    protected boolean autoSave;
    protected ImageView sourceIconView;
    protected TextView titleTextView;
    protected TextView descTextView;
    protected CompoundButton onOffView;
    protected String portalUrl;

    protected int getLayoutResource() {
        return R.layout.vwsettingssource;
    }
    
    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    /**
     * Looks up the plugin by id in the app's refreshable plugin manager.
     */
    public AndroidSourceSettingsView(Context c, int sourcePluginId) {
        this(c, AppInitializer.i(c).getRefreshablePluginManager().getSourcePlugin(sourcePluginId) );
    }

    public AndroidSourceSettingsView(Context context, SourcePlugin sourcePlugin) {
        super(context);
        
        setSource(sourcePlugin);
        
        AppInitializer appInitializer = AppInitializer.i(context);
        loc = appInitializer.getLocalization();
        customization = appInitializer.getCustomization();

        setOrientation(VERTICAL);

        // getLayoutResource is dispatched virtually, so a subclass's layout is inflated here even
        // while its constructor has not yet run.
        final View view = View.inflate(getContext(), getLayoutResource(), null);
        titleTextView = (TextView)view.findViewById(R.id.sourcebasicsettings_lblSourceName);
        onOffView = (CompoundButton)view.findViewById(R.id.sourcebasicsettings_btnOnOff);
        sourceIconView = (ImageView)view.findViewById(R.id.sourcebasicsettings_imgSourceIcon);
        descTextView = (TextView)view.findViewById(R.id.sourcebasicsettings_lblDesc);

        addView(view);

        // CompoundButton also fires this listener when setButtonCheckedStatus changes the state,
        // not only on user taps.
        onOffView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onUpdateEnabledStatus(isChecked);
            }
        });
        // portalUrl holds the address taken from the portal URL together with its protocol, and is
        // substituted into description texts.
        portalUrl = StringUtil.extractAddressFromUrl(customization.getPortalURL(), StringUtil.getProtocolFromUrl(customization.getPortalURL()));
    }

    public void setIcon(Box icon) {
        // The icon box must hold an Integer drawable resource id; any other content makes the cast
        // throw.
        int id = (Integer)icon.getContent();
        sourceIconView.setImageResource(id);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void layout() {
    }
    
    public boolean getEnabled() {
        return onOffView.isChecked();
    }

    /**
     * True when the switch differs from the flag stored in the plugin config.
     */
    public boolean hasChanges() {
        return sourcePlugin.getConfig().getEnabled() != getEnabled();
    }

    public void loadSettings(Configuration configuration, boolean fromScratch) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, fromScratch ? "loadSettings from scratch" : "loadSettings");
        }
        // Outside a fresh load, the switch keeps its current state.
        if(fromScratch) {
            boolean enabled = sourcePlugin.getConfig().getEnabled();
            setButtonCheckedStatus(enabled);
        }
    }

    public void saveSettings(Configuration conf) {
        RefreshablePluginConfig config = sourcePlugin.getConfig();
        config.setEnabled(getEnabled());
        config.save();
    }

    protected void onUpdateEnabledStatus(boolean enabled) {
        // With autoSave off, a toggle only changes the switch until saveSettings is called.
        if (autoSave) {
            saveSettings(AppInitializer.i(getContext()).getConfiguration());
            if(enabled) {
                Log.debug(TAG_LOG, () -> "triggering refresh of " + sourcePlugin.getLabel());
                List<RefreshablePlugin> l = new ArrayList<RefreshablePlugin>();
                l.add(sourcePlugin);
                // The refresh list holds only this plugin.
                Controller.getInstance().getRefreshTrigger().start("manual", l, 1L);
            } 
        }
    }

    public SourcePlugin getSource() {
        return sourcePlugin;
    }

    public void setSource(SourcePlugin source) {
        this.sourcePlugin = source;
    }
    
    public void setButtonCheckedStatus(boolean isChecked) {
        onOffView.setChecked(isChecked);
    }

}
