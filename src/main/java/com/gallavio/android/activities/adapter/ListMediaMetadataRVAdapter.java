/*
 * Media adapter for list layouts: binding, view types and sections all come from
 * MediaMetadataRVAdapter, and the one choice made here is to ask each media type's factory for its
 * list thumbnail view.
 */
package com.gallavio.android.activities.adapter;

import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;

public class ListMediaMetadataRVAdapter extends MediaMetadataRVAdapter {

    public ListMediaMetadataRVAdapter(
            ThumbnailViewFactoryProvider thumbnailViewFactoryProvider,
            ThumbnailViewBinder thumbnailViewBinder,
            MetadataSectionFactory metadataSectionFactory,
            boolean async) {
        super(thumbnailViewFactoryProvider, thumbnailViewBinder, metadataSectionFactory, async);
    }

    @Override
    protected ThumbnailView createViewFromFactory(ThumbnailViewFactory mediaTypeThumbFactory) {
        return mediaTypeThumbFactory.createListThumbnailView();
    }
}
