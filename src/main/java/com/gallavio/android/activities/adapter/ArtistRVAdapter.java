/*
 * Adapter for artist rows. Every position reports the "artist" item type, which the constructor
 * maps to view type 5. Every cell is an ArtistRowThumbnailView tied to the artist full-view
 * controller passed in.
 */
package com.gallavio.android.activities.adapter;

import android.app.Activity;

import com.gallavio.android.activities.AndroidArtistFullViewController;
import com.gallavio.android.mediatype.audio.ArtistRowThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;

public class ArtistRVAdapter extends MediaMetadataRVAdapter {

    private static final String ARTIST_MEDIA_TYPE = "artist";
    private static final int ARTIST_VIEW_TYPE = 5;

    private AndroidArtistFullViewController mController;

    public ArtistRVAdapter(FullSourceViewController controller,
                           ThumbnailViewFactoryProvider thumbnailViewFactoryProvider,
                           ThumbnailViewBinder thumbnailViewBinder,
                           MetadataSectionFactory metadataSectionFactory,
                           boolean async) {
        super(thumbnailViewFactoryProvider, thumbnailViewBinder, metadataSectionFactory, async);
        // Registers the artist type in the inherited type map before any view is created, so the
        // "artist" that getItemType returns resolves to a view type.
        PLUGIN_TO_VIEW_TYPE_MAP.put(ARTIST_MEDIA_TYPE, ARTIST_VIEW_TYPE);
        // The cast throws ClassCastException if any other FullSourceViewController is passed.
        mController = (AndroidArtistFullViewController) controller;
    }

    @Override
    protected ThumbnailView createViewFromFactory(ThumbnailViewFactory mediaTypeThumbFactory) {
        return new ArtistRowThumbnailView(
                (Activity) Controller.getInstance().getMainScreenController().getMainScreen(), mController
        );
    }

    @Override
    public String getItemType(int position) {
        return ARTIST_MEDIA_TYPE;
    }
}
