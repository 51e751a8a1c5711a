/*
 * List adapter for family items that keeps the list layout and binding of
 * ListMediaMetadataRVAdapter. It looks up each item in its own FamilyItemsMetadata store instead
 * of a metadata table and builds family thumbnail views.
 */
package com.gallavio.android.activities.adapter;

import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;
import com.gallavio.storage.Tuple;

public class ListFamilyRVAdapter extends ListMediaMetadataRVAdapter {

    /**
     * Each adapter creates its own store, and getItemTuple reads only from it, so setMetadataTable
     * does not change lookups here.
     */
    private final FamilyItemsMetadata mMetaData = new FamilyItemsMetadata();

    public ListFamilyRVAdapter(
            ThumbnailViewFactoryProvider thumbnailViewFactoryProvider,
            ThumbnailViewBinder thumbnailViewBinder,
            MetadataSectionFactory metadataSectionFactory,
            boolean async) {
        super(thumbnailViewFactoryProvider, thumbnailViewBinder, metadataSectionFactory, async);
    }

    @Override
    public Tuple getItemTuple(Long id) {
        return mMetaData.getItem(id);
    }

    @Override
    protected ThumbnailView createViewFromFactory(ThumbnailViewFactory mediaTypeThumbFactory) {
        return mediaTypeThumbFactory.createFamilyThumbnailView();
    }
}
