package com.gallavio.client.ui.view;

/**
 * A screen holding the views of the sources.
 */
public interface RefreshablePluginViewContainer {

    RefreshablePluginView getCurrentRefreshableView();

    void onAllItemsRemovedFromLabel();

    void onAllItemsRemovedFromArtist();
}
