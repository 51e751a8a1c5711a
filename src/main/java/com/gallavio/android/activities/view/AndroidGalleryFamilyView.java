/*
 * Sets up the family view as a mosaic gallery. It supplies a gallery controller built from this
 * view alone, a mosaic adapter with "last_modified" metadata sections that is laid out over the
 * recycler view's span count, and the gallery refreshable plugin id and tag.
 */
package com.gallavio.android.activities.view;

import android.support.v7.widget.RecyclerView;

import com.gallavio.android.activities.AndroidFamilyView;
import com.gallavio.android.activities.adapter.MosaicFamilyRVAdapter;
import com.gallavio.android.controller.AndroidFamilyGalleryViewController;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;

public class AndroidGalleryFamilyView extends AndroidFamilyView {

    @Override
    protected ThumbnailsGridViewController createController() {
        // Unlike the docs view, this controller is given only this view, not the global
        // controller.
        return new AndroidFamilyGalleryViewController(this);
    }

    @Override
    protected RecyclerView.Adapter createRVAdapter() {
        // Same wiring as the list adapter, plus the span count from getRecyclerViewSpansCount so
        // the mosaic can spread items across that many spans. The result is also kept in the
        // inherited adapter field.
        adapter = new MosaicFamilyRVAdapter(MediaTypePluginManager.createThumbnailViewFactoryProvider((Screen)getContainerUiScreen()),
                                            getController(),
                                            createMetadataSectionFactory("last_modified"),
                                            getUseAsyncFamilyAdapter(),
                                            getRecyclerViewSpansCount());
        return adapter;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.Mosaic;
    }

    @Override
    protected Integer getRefreshablePluginId() {
        // This id and the "gallery" tag below together pick the refreshable plugin for this view.
        return RefreshablePluginManager.GALLERY_ID;
    }

    @Override
    protected String getRefreshablePluginTag() {
        return "gallery";
    }
}
