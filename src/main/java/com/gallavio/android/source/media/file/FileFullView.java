/*
 * Full-screen view of the files source. It binds to the files plugin, uses the chronological
 * controller and shows time-frame buckets. It picks a list or grid layout from the filter key
 * found in its arguments, and adds the upload menu only when the view is not filtered.
 */
package com.gallavio.android.source.media.file;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.gallavio.android.activities.AndroidChronologicalFullViewController;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.ThumbnailsGridView;

/**
 * Android implementation of the full view of the files source.
 */
public class FileFullView extends AndroidFullSourceView {

    public FileFullView() {
        // Set at construction, so every instance shows the files source.
        setRefreshablePlugin(RefreshablePluginManager.FILES_ID);
    }

    @Override
    protected FullSourceViewController createController() {
        return new AndroidChronologicalFullViewController(this, globalController);
    }

    @Override
    public boolean showTimeFrameBucket() {
        return true;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        // Only a device filter gives a grid; label, service and media-type filters, no filter and
        // missing arguments all give a list. Keys are checked in this order, so a label key wins
        // over a device key.
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey("EXTRA_FILTER_BY_LABEL")) {
                return ThumbnailsGridView.LayoutType.List;
            }
            if (extras.containsKey("EXTRA_FILTER_BY_DEVICE")) {
                return ThumbnailsGridView.LayoutType.Grid;
            }
            if (extras.containsKey("EXTRA_FILTER_BY_SERVICE")) {
                return ThumbnailsGridView.LayoutType.List;
            }
            if (extras.containsKey("EXTRA_FILTER_BY_MEDIA_TYPE")) {
                return ThumbnailsGridView.LayoutType.List;
            }
        }

        return ThumbnailsGridView.LayoutType.List;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        
        // The base menu is built first, and the upload entries are appended to it only when the
        // view is not filtered.
        super.onCreateOptionsMenu(menu, menuInflater);
        
        // Add options menu only on not filtered viewer
        boolean filter = getController().isFiltered();
        if (!filter) {
            menuInflater.inflate(R.menu.fullsource_upload, menu);
        }
    }
}
