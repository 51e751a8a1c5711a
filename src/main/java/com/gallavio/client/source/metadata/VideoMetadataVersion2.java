/*
 * Supplies the single duration column that version-2 video metadata adds to its
 * MediaMetadataVersion2 parent, through getters returning names, type codes and constraint codes.
 */
package com.gallavio.client.source.metadata;

public class VideoMetadataVersion2 extends MediaMetadataVersion2 {

    public static final String METADATA_DURATION = "duration";

    /**
     * These three arrays are parallel and must keep the same length and order.
     */
    protected static final String[] EXTRA_META_DATA_COL_NAMES = {
        METADATA_DURATION
    };

    protected static final int[] EXTRA_META_DATA_COL_TYPES = {
        1,               // duration
    };

    protected static final int[] EXTRA_META_DATA_COL_CONSTRAINTS = {
        0,               // duration
    };

    public VideoMetadataVersion2(String sourceTag) {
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
