/*
 * Detailed view for the calendar source. It lazily builds a permission-aware alternate settings
 * view with autosave enabled, and it finds its plugin by the events id that CalendarSourcePlugin
 * registers with.
 */
package com.gallavio.android.source.pim.calendar;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.settings.AndroidSourceSettingsView;
import com.gallavio.android.source.pim.PimView;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;

public class CalendarView extends PimView {

    // ------------------------------------------------------------ Constructor

    public CalendarView() {}

    @Override
    public AndroidSourceSettingsView getSourceSettingsView() {
        // The settings view is created once per CalendarView and reused, so autosave is switched
        // on only at creation.
        if (sourceSettingsView == null)  {
            sourceSettingsView = new CalendarSourceSettingsViewAlternate(getContainerActivity());
            sourceSettingsView.setAutoSave(true);
        }
        return sourceSettingsView;
    }

    @Override
    public SourcePlugin getRefreshablePlugin() {
        // The plugin is looked up through the initializer's plugin manager on each call rather
        // than cached.
        AppInitializer initializer = AppInitializer.i(getActivity());
        return initializer.getRefreshablePluginManager().
            getSourcePlugin(RefreshablePluginManager.EVENTS_ID);
    }
}
