package com.gallavio.client.source;

import com.gallavio.storage.Tuple;

/**
 * Gives the local file paths where the thumbnail and the preview of an item are kept.
 */
public interface ThumbnailsNameProvider {

    /**
     * Returns the path of the thumbnail file of the item
     */
    String getThumbnailPathForItem(Tuple item);

    /**
     * Returns the path of the preview file of the item
     */
    String getPreviewPathForItem(Tuple item);
}
