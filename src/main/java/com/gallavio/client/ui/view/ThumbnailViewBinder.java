package com.gallavio.client.ui.view;

import com.gallavio.storage.Tuple;

/**
 * Fills a thumbnail view with an item.
 */
public interface ThumbnailViewBinder {

    /**
     * Shows the item's metadata and its local thumbnail.
     *
     * @return true if the remote thumbnail must be fetched
     */
    boolean bindMetadataAndLocalThumbnail(ThumbnailView view, Tuple item, ThumbnailView.BindToken token);

    /**
     * Fetches and shows the item's thumbnail from the server.
     */
    void bindRemoteThumbnail(ThumbnailView view, Tuple item, ThumbnailView.BindToken token);
}
