/*
 * Supplies a list-style labels RecyclerView adapter, passing through the withMenu flag fixed at
 * construction.
 */
package com.gallavio.android.controller;

import com.gallavio.android.activities.adapter.LabelsListRVAdapter;
import com.gallavio.android.activities.adapter.LabelsRVAdapter;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;

public class LabelListRvAdapterProvider implements AdapterProvider {
    /**
     * The initializer value is always overwritten by the constructor argument.
     */
    boolean withMenu = true;
    public LabelListRvAdapterProvider(boolean withMenu) {
        this.withMenu = withMenu;
    }

    /**
     * Each call creates a new LabelsListRVAdapter; the caller's arguments are forwarded unchanged
     * together with withMenu.
     */
    @Override
    public LabelsRVAdapter createAdapter(Screen screen, LabelsViewController labelsViewController, SourcePlugin sourcePlugin, boolean labelSharingAvailable) {
        return new LabelsListRVAdapter(screen, labelsViewController, sourcePlugin, labelSharingAvailable, withMenu);
    }
}
