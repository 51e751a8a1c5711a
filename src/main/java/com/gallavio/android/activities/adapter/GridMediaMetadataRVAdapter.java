/*
 * Reuses the media metadata adapter unchanged except for view creation, where each media type's
 * thumbnail factory is asked for its grid variant of the thumbnail view.
 */
package com.gallavio.android.activities.adapter;

import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;

public class GridMediaMetadataRVAdapter extends MediaMetadataRVAdapter {

    public GridMediaMetadataRVAdapter(ThumbnailViewFactoryProvider thumbnailViewFactoryProvider,
	                                  ThumbnailViewBinder thumbnailViewBinder,
	                                  MetadataSectionFactory metadataSectionFactory,
	                                  boolean useAsyncBinder) {
		super(thumbnailViewFactoryProvider, thumbnailViewBinder, metadataSectionFactory, useAsyncBinder);
	}

	/**
	 * Receives the factory already chosen for the item's media type; only the shape of the created
	 * view changes here.
	 */
	@Override
	protected ThumbnailView createViewFromFactory(ThumbnailViewFactory mediaTypeThumbFactory) {
		return mediaTypeThumbFactory.createGridThumbnailView();
	}
}
