package com.gallavio.client.source.metadata;

/**
 * Manages the metadata for the gallery source, which holds both pictures and videos: the base
 * columns plus the picture (exif) and video (duration) columns and the thumbnail aspect ratio.
 */
public class GalleryMetadata extends MediaMetadata {

    public static final String METADATA_THUMBNAIL_ASPECT_RATIO = "thumbnail_aspect_ratio";

    /**
     * Must stay parallel to EXTRA_META_DATA_COL_TYPES.
     */
    protected static final String[] EXTRA_META_DATA_COL_NAMES = new String[] {
        PictureMetadata.METADATA_EXIF_WIDTH,            // 0
        PictureMetadata.METADATA_EXIF_HEIGHT,           // 1
        PictureMetadata.METADATA_EXIF_DEVICE_MODEL,     // 2
        PictureMetadata.METADATA_EXIF_DEVICE_MAKER,     // 3
        PictureMetadata.METADATA_EXIF_ORIENTATION,      // 4
        VideoMetadata.METADATA_DURATION,                // 5
        METADATA_THUMBNAIL_ASPECT_RATIO                 // 6
    };

    /** 0 = string, 1 = long */
    protected static final int[] EXTRA_META_DATA_COL_TYPES = new int[] {
        1,          // width
        1,          // height
        0,          // device model
        0,          // device maker
        0,          // orientation
        1,          // duration
        1           // thumbnail aspect ratio
    };

    public GalleryMetadata() {
        super("gallery");
    }

    @Override
    protected String[] getColNamesV3() {
        return join(super.getColNamesV3(), EXTRA_META_DATA_COL_NAMES);
    }

    @Override
    protected int[] getColTypesV3() {
        return join(super.getColTypesV3(), EXTRA_META_DATA_COL_TYPES);
    }
}
