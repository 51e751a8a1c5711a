/*
 * Describes the extra picture columns for the version-2 metadata schema: width, height, creation
 * date, device model and device maker. Three protected getters hand out parallel arrays of names,
 * type codes and constraint codes, all built on the MediaMetadataVersion2 parent that receives the
 * source tag.
 */
package com.gallavio.client.source.metadata;

public class PictureMetadataVersion2 extends MediaMetadataVersion2 {

    public static final String METADATA_WIDTH            = "exif_width";
    public static final String METADATA_HEIGHT           = "exif_height";
    public static final String METADATA_CREATION_DATE    = "exif_creation_date";
    public static final String METADATA_DEVICE_MODEL     = "exif_device_model";
    public static final String METADATA_DEVICE_MAKER     = "exif_device_maker";

    /**
     * Index i of this array and of the two arrays below describes the same column, so adding or
     * moving a column means editing all three in step.
     */
    protected static final String[] EXTRA_META_DATA_COL_NAMES = {
        METADATA_WIDTH,
        METADATA_HEIGHT,
        METADATA_CREATION_DATE,
        METADATA_DEVICE_MODEL,
        METADATA_DEVICE_MAKER
    };

    protected static final int[] EXTRA_META_DATA_COL_TYPES = {
        1,          // width
        1,          // height
        1,          // creationDate
        0,          // deviceModel
        0           // deviceMaker
    };

    protected static final int[] EXTRA_META_DATA_COL_CONSTRAINTS = {
        0,          // width
        0,          // height
        0,          // creationDate
        0,          // deviceModel
        0           // deviceMaker
    };

    public PictureMetadataVersion2(String sourceTag) {
        super(sourceTag);
    }

    protected String[] getExtraColNames() {
        return EXTRA_META_DATA_COL_NAMES;
    }

    protected int[] getExtraColTypes() {
        return EXTRA_META_DATA_COL_TYPES;
    }

    protected int[] getExtraColConstraints() {
        return EXTRA_META_DATA_COL_CONSTRAINTS;
    }
}
