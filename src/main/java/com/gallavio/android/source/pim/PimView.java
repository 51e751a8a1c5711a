package com.gallavio.android.source.pim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.activities.settings.AndroidSourceSettingsView;
import com.gallavio.client.source.SourcePlugin;

/**
 * The main screen tab of a PIM source (contacts, calendar): it shows the source's settings view.
 */
public abstract class PimView extends BasicFragment {

    /** Created by the subclass on first use and kept across view recreations. */
    protected AndroidSourceSettingsView sourceSettingsView;

    /**
     * Returns the settings view of the source, creating it on first use.
     */
    public abstract AndroidSourceSettingsView getSourceSettingsView();

    /**
     * Returns the plugin of the source this view shows.
     */
    public abstract SourcePlugin getRefreshablePlugin();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getSourceSettingsView();
        // The cached view may still hang from the previous container
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }
}
