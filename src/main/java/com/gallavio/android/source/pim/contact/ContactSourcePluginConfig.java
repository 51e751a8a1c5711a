/*
 * Extends the refreshable plugin config with one persisted boolean that tells whether the contact
 * source has moved to the dirty-flag change tracker. load reads it, defaulting to false, before
 * the superclass load, and save writes it before the superclass save. The setter marks the config
 * dirty so that a later save persists the change.
 */
package com.gallavio.android.source.pim.contact;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sync.SourceConfig;

/**
 * Contact source plugin config object.
 */
public class ContactSourcePluginConfig extends RefreshablePluginConfig {

    /**
     * Key for the flag in the app configuration; renaming it would lose the saved value and make
     * the plugin run the migration again.
     */
    private static final String CONF_KEY_USE_DIRTY_CHANGES_TRACKER = "CONF_KEY_USE_DIRTY_CHANGES_TRACKER";

    private boolean useDirtyChangesTracker;

    public ContactSourcePluginConfig(SourcePlugin plugin, Customization customization, Configuration configuration) {
        super(plugin, customization, configuration);
    }

    @Override
    public void save() {
        configuration.saveBooleanKey(CONF_KEY_USE_DIRTY_CHANGES_TRACKER, useDirtyChangesTracker);
        super.save();
    }

    @Override
    public void load(SourceConfig sourceConfig) {
        useDirtyChangesTracker = configuration.loadBooleanKey(CONF_KEY_USE_DIRTY_CHANGES_TRACKER, false);
        super.load(sourceConfig);
    }

    public void setUseDirtyChangesTracker(boolean value) {
        useDirtyChangesTracker = value;
        // Flags the inherited config state as changed so the new value gets saved.
        dirty = true;
    }

    public boolean getUseDirtyChangesTracker() {
        return useDirtyChangesTracker;
    }
}
