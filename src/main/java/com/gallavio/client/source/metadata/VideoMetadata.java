/*
 * Defines the video metadata table layout. It adds a duration column to the parent's version-3
 * names and types and carries that column across when migrating from version 2. It uses
 * VideoMetadataVersion2 for the older layout, with "video" as the default media type.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.storage.SQLTable;

import java.util.Map;

public class VideoMetadata extends MediaMetadata {

    public static final String METADATA_DURATION = "duration";

    protected static final String[] EXTRA_META_DATA_COL_NAMES = {
        METADATA_DURATION
    };

    protected static final int[] EXTRA_META_DATA_COL_TYPES = {
        1,               // duration
    };
    
    /**
     * Always uses the fixed source tag "videos".
     */
    @Deprecated
    public VideoMetadata() {
        super("videos");
    }

    @Override
    protected String[] getColNamesV3() {
        return join(super.getColNamesV3(), EXTRA_META_DATA_COL_NAMES);
    }

    @Override
    protected int[] getColTypesV3() {
        return join(super.getColTypesV3(), EXTRA_META_DATA_COL_TYPES);
    }

    @Override
    protected Map<Integer, Integer> createMigrationMapFromVersion2ToVersion3(SQLTable tablev2, SQLTable tablev3) {
        Map<Integer, Integer> map = super.createMigrationMapFromVersion2ToVersion3(tablev2, tablev3);
        // Keys are version-3 column indexes and values are the version-2 indexes, both looked up
        // by the same duration column name.
        map.put(tablev3.getColIndexOrThrow(VideoMetadata.METADATA_DURATION),
                tablev2.getColIndexOrThrow(VideoMetadata.METADATA_DURATION));
        return map;
    }

    @Override
    protected MediaMetadataVersion2 createMediaMetadataVersion2() {
        return new VideoMetadataVersion2(sourceTag);
    }

    @Override
    protected String getMediaTypeDefaultValue() {
        return "video";
    }
}
