package com.gallavio.client.ui.view;

import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.ui.ThumbnailsGridView;

/**
 * This class provides some convenient methods to retrieve
 * and use the functionalities provided by FullSourceView
 */
public abstract class FullSourceView$ implements ThumbnailsGridView, SourceView {

    /**
     * Returns the view's controller typed as ThumbnailsGridViewController, so
     * FullSourceViewController must be a subtype of it.
     */
    public static ThumbnailsGridViewController getController(FullSourceView view) {
        return view.getController();
    }

}
