package com.gallavio.android.controller;

import com.gallavio.android.activities.adapter.LabelsRVAdapter;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;

/**
 * Creates the adapter a labels view shows its labels with.
 */
public interface AdapterProvider {

    LabelsRVAdapter createAdapter(Screen screen, LabelsViewController labelsViewController,
                                  SourcePlugin sourcePlugin, boolean labelSharingAvailable);
}
