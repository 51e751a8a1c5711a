/*
 * Detail view for the contact source that reuses the PIM view and supplies the contacts settings
 * screen and the contacts plugin.
 */
package com.gallavio.android.source.pim.contact;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.settings.AndroidSourceSettingsView;
import com.gallavio.android.source.pim.PimView;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;

/**
 * Contact View
 */
public class ContactView extends PimView {


    @Override
    public AndroidSourceSettingsView getSourceSettingsView() {
        // The settings view is created once with auto-save on and reused on later calls.
        if(sourceSettingsView == null) {
            sourceSettingsView = new ContactSourceSettingsViewAlternate(getActivity());
            sourceSettingsView.setAutoSave(true);
        }
        return sourceSettingsView;
    }

    @Override
    public SourcePlugin getRefreshablePlugin(){
        // Looks up the plugin by the contacts id on every call instead of caching it.
        return AppInitializer.i(getActivity()).getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.CONTACTS_ID);

    }
}
