/*
 * Gallery screen of the chronological source view: it binds the gallery refreshable plugin on
 * construction, picks a grid layout only when filtered by device and a mosaic otherwise, and adds
 * the upload menu only when the view is not filtered.
 */
package com.gallavio.android.source.media.gallery;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.gallavio.android.activities.AndroidChronologicalSourceView;
import com.gallavio.androidsync.R;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.ThumbnailsGridView;

/**
 * Chronological view of the gallery items. The layout type depends on the
 * filter passed in the arguments.
 *
 */
public class GalleryChronologicalView extends AndroidChronologicalSourceView {

    /**
     * Binds this view's refresh to the gallery plugin id.
     */
    public GalleryChronologicalView() {
        this.setRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        // The first matching key wins; only the device filter yields Grid, and every other case,
        // missing arguments included, yields Mosaic.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("EXTRA_FILTER_BY_LABEL")) {
                return ThumbnailsGridView.LayoutType.Mosaic;
            }
            if (args.containsKey("EXTRA_FILTER_BY_DEVICE")) {
                return ThumbnailsGridView.LayoutType.Grid;
            }
            if (args.containsKey("EXTRA_FILTER_BY_SERVICE")) {
                return ThumbnailsGridView.LayoutType.Mosaic;
            }
            if (args.containsKey("EXTRA_FILTER_BY_MEDIA_TYPE")) {
                return ThumbnailsGridView.LayoutType.Mosaic;
            }
        }
        return ThumbnailsGridView.LayoutType.Mosaic;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The upload menu is only added when the view is not filtered
        if(!getController().isFiltered()) {
            inflater.inflate(R.menu.fullsource_upload, menu);
        }
    }
}
