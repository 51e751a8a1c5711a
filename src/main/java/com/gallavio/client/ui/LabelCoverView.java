package com.gallavio.client.ui;

import com.gallavio.client.source.ThumbnailsProvider;

/**
 * A view showing an album with its cover.
 */
public interface LabelCoverView {

    void reloadLabel();

    void setCover(ThumbnailsProvider.ThumbnailInfo thumbnailInfo);
}
