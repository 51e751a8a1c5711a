package com.gallavio.android.source.media.gallery;

import com.gallavio.android.activities.AndroidSourceSelectiveUploadView;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.ThumbnailsGridView;

public class GallerySelectiveUploadView extends AndroidSourceSelectiveUploadView {

    public GallerySelectiveUploadView() {
        // Set the plugin ID so that the view is refreshed when new data is
        // available for this plugin
        setRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        // Always a grid, matching the plugin's default layout, whatever the user's layout
        // preference.
        return ThumbnailsGridView.LayoutType.Grid;
    }
}
