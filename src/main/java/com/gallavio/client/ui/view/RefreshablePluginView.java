package com.gallavio.client.ui.view;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.Widget;

public interface RefreshablePluginView extends Widget {

    /**
     * Gives callers the RefreshablePlugin that this widget is tied to.
     */
    public RefreshablePlugin getRefreshablePlugin();

    /**
     * This method gets called when the user clicks on the back button
     * @return true if the back button has been executed, false otherwise
     */
    public boolean onBackPressed();
}
