package com.gallavio.client.ui.view;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.Screen;

/**
 * The screen showing the items of a collection one by one.
 */
public interface OpenCollectionScreen extends Screen {

    Long getCurrentItemId();

    Label getLabelFilter();

    RefreshablePlugin getRefreshablePlugin();

    void finish();
}
