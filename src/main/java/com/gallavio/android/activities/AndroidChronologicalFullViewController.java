package com.gallavio.android.activities;

import android.app.Activity;

import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.FolderRowThumbnailView;
import com.gallavio.android.source.media.FolderThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FullSourceView;

/**
 * The controller of a chronological source view; its items can be filtered by label, folder and
 * search text.
 */
public class AndroidChronologicalFullViewController extends AndroidFullSourceViewController {

    public AndroidChronologicalFullViewController(FullSourceView view, Controller controller) {
        super(view, controller);
    }

    /**
     * Folders are rows in a list and tiles otherwise, like the items.
     */
    @Override
    public FolderView createFolderView() {
        Activity activity = (Activity) view.getContainerUiScreen();
        boolean list = view instanceof AndroidThumbnailsGridView
                && ThumbnailsGridView.LayoutType.List.equals(((AndroidThumbnailsGridView) view).getLayoutType());
        return list
                ? new FolderRowThumbnailView(activity) : new FolderThumbnailView(activity);
    }

    @Override
    public boolean supportsLabelFilter() {
        return true;
    }

    @Override
    public boolean supportsFolderFilter() {
        return true;
    }

    @Override
    public boolean supportsSearchFilter() {
        return true;
    }
}
