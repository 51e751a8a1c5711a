/*
 * Mosaic-layout adapter for family items. It keeps the grid behaviour and span count of
 * MosaicMediaMetadataRVAdapter and resolves items by id from its own FamilyItemsMetadata store. It
 * also answers true to the parent's skipCheckingThumbnailAspectRatioInDb hook.
 */
package com.gallavio.android.activities.adapter;

import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;
import com.gallavio.storage.Tuple;

public class MosaicFamilyRVAdapter extends MosaicMediaMetadataRVAdapter {
    /**
     * Per-adapter store that getItemTuple reads from instead of the metadata table.
     */
    private final FamilyItemsMetadata mMetaData = new FamilyItemsMetadata();

    public MosaicFamilyRVAdapter(ThumbnailViewFactoryProvider thumbnailViewFactoryProvider,
            ThumbnailViewBinder thumbnailViewBinder,
            MetadataSectionFactory metadataSectionFactory,
            boolean async,
            int spanCount) {
        super(thumbnailViewFactoryProvider, thumbnailViewBinder, metadataSectionFactory, async, spanCount);
    }

    @Override
    public Tuple getItemTuple(Long id) {
        return mMetaData.getItem(id);
    }

    @Override
    protected boolean skipCheckingThumbnailAspectRatioInDb() {
        return true;
    }
}
