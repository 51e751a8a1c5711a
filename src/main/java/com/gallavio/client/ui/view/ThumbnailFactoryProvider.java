package com.gallavio.client.ui.view;

import com.gallavio.storage.Tuple;

/**
 * Provides a ThumbnailViewFactory for a given item belonging to a source
 */
public interface ThumbnailFactoryProvider {
    /**
     * Get the ThumbnailViewFactory for the given item.
     *
     * @param item The item to create a ThumbnailView for.
     * @return the factory for the item
     */
    public ThumbnailViewFactory getThumbnailFactory(Tuple item);
}
