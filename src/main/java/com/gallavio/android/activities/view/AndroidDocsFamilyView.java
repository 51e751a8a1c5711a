/*
 * Sets up the family view as a list of files. It supplies a docs controller that also receives the
 * shared global controller, a list adapter whose metadata sections are keyed by "last_modified",
 * and the files refreshable plugin id and tag.
 */
package com.gallavio.android.activities.view;

import android.support.v7.widget.RecyclerView;

import com.gallavio.android.activities.AndroidFamilyView;
import com.gallavio.android.activities.adapter.ListFamilyRVAdapter;
import com.gallavio.android.controller.AndroidFamilyDocsViewController;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;

public class AndroidDocsFamilyView extends AndroidFamilyView {

    @Override
    protected ThumbnailsGridViewController createController() {
        // The docs controller gets both this view and the inherited global controller.
        return new AndroidFamilyDocsViewController(this, globalController);
    }

    @Override
    protected RecyclerView.Adapter createRVAdapter() {
        // The new adapter is stored in the inherited adapter field and also returned. The
        // container screen must be a Screen, or the cast throws ClassCastException.
        adapter = new ListFamilyRVAdapter(MediaTypePluginManager.createThumbnailViewFactoryProvider((Screen)getContainerUiScreen()),
                                          getController(),
                                          createMetadataSectionFactory("last_modified"),
                                          getUseAsyncFamilyAdapter());
        return adapter;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.List;
    }

    @Override
    protected Integer getRefreshablePluginId() {
        // This id and the "files" tag below together pick the refreshable plugin for this view.
        return RefreshablePluginManager.FILES_ID;
    }

    @Override
    protected String getRefreshablePluginTag() {
        return "files";
    }
}
