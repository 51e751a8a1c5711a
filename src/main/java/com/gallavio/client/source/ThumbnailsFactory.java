/*
 * Declares how to build a thumbnail, a media-provider thumbnail or a preview for a stored item,
 * each starting from a given ThumbnailCreationInfo and returning one.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Tuple;

public interface ThumbnailsFactory {
    String THUMBNAIL_PATH_ID_SUFFIX_FOR_EXCLUDED_METADATA = "_excluded";
    ThumbnailCreationInfo createThumbnail(Tuple item, boolean force, ThumbnailCreationInfo initOutInfo);
    ThumbnailCreationInfo createThumbnailFromMediaProvider(Tuple item, ThumbnailCreationInfo initOutInfo);
    ThumbnailCreationInfo createPreview(Tuple item, boolean force, ThumbnailCreationInfo initOutInfo);
}
