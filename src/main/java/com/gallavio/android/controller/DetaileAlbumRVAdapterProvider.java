/*
 * Creates a DetailedAlbumRVAdapter and returns it as a LabelsRVAdapter, passing the screen, labels
 * controller, source and editing flag through unchanged.
 */
package com.gallavio.android.controller;

import com.gallavio.android.activities.adapter.DetailedAlbumRVAdapter;
import com.gallavio.android.activities.adapter.LabelsRVAdapter;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;

public class DetaileAlbumRVAdapterProvider implements AdapterProvider {
    @Override
    public LabelsRVAdapter createAdapter(
            Screen screen,
            LabelsViewController labelsViewController,
            SourcePlugin source,
            boolean editingEnabled)
    {
        return new DetailedAlbumRVAdapter(screen, labelsViewController, source, editingEnabled);
    }
}
