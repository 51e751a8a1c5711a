package com.gallavio.client.ui.view;

/**
 * Makes the thumbnail views of one media type, one kind per layout.
 */
public interface ThumbnailViewFactory {

    ThumbnailView createGridThumbnailView();

    ThumbnailView createListThumbnailView();

    ThumbnailView createLabelThumbnailView();

    ThumbnailView createCollaborativeLabelThumbnailView();

    ThumbnailView createMosaicThumbnailView();

    ThumbnailView createFamilyThumbnailView();

    ThumbnailView createCoverThumbnailView();

    ThumbnailView createOperationsThumbnailView();
}
