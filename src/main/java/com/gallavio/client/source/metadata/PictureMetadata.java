/*
 * Extends the shared media metadata with picture columns for the "pictures" source: four EXIF
 * columns in the version 3 schema and an orientation column added in version 5. New schemas take
 * these columns from getColNamesV3 and getColNamesV5 and their matching type overrides. Existing
 * data moves through the version 2 to 3 copy map and the version 4 to 5 step, which adds the
 * orientation column to both tables.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.storage.SQLTable;
import com.gallavio.util.Log;

import java.util.Map;

/**
 * Manages the metadata for the pictures source.
 */
public class PictureMetadata extends MediaMetadata {
    
    private static final String TAG_LOG = PictureMetadata.class.getSimpleName();
    
    // The metadata column names
    public static final String METADATA_EXIF_WIDTH = "exif_width";
    public static final String METADATA_EXIF_HEIGHT = "exif_height";
    public static final String METADATA_EXIF_DEVICE_MODEL = "exif_device_model";
    public static final String METADATA_EXIF_DEVICE_MAKER = "exif_device_maker";

    // Introduced in media metadata version 5
    public static final String METADATA_EXIF_ORIENTATION = "exif_orientation";

    /**
     * The version 5 names pair by position with EXTRA_META_DATA_COL_TYPES_5. The name must match
     * the column that migrateMetadataFromVersion4ToVersion5 adds, so fresh and upgraded tables end
     * up with the same column.
     */
    protected static final String[] EXTRA_META_DATA_COL_NAMES_5 = new String[]{
        METADATA_EXIF_ORIENTATION // 0
    };

    protected static final int[] EXTRA_META_DATA_COL_TYPES_5 = new int[] {
        0         // Exif orientation
    };

    protected static final String[] EXTRA_META_DATA_COL_NAMES = new String[]{
        "exif_width",                    // 0
        "exif_height",                   // 1
        "exif_device_model",             // 2
        "exif_device_maker",             // 3
    };
    
    protected static final int[] EXTRA_META_DATA_COL_TYPES = new int[] {
        1,           // width
        1,           // height
        0,           // device model
        0,           // device maker
    };

    @Deprecated
    public PictureMetadata() {
        super("pictures");
    }
    
    @Override
    protected String[] getColNamesV3(){
        return join(
                super.getColNamesV3(),
                EXTRA_META_DATA_COL_NAMES
                );
    }

    @Override
    protected int[] getColTypesV3(){
        return join(
                super.getColTypesV3(),
                EXTRA_META_DATA_COL_TYPES
                );
    }

    @Override
    protected String[] getColNamesV5() {
        return join(super.getColNamesV5(), EXTRA_META_DATA_COL_NAMES_5);
    }

    @Override
    protected int[] getColTypesV5() {
        return join(super.getColTypesV5(), EXTRA_META_DATA_COL_TYPES_5);
    }

    @Override
    protected String getMediaTypeDefaultValue() {
        return "picture";
    }
    
    @Override
    protected Map<Integer, Integer> createMigrationMapFromVersion2ToVersion3(SQLTable tablev2, SQLTable tablev3) { 
        // Only the four EXIF columns from getColNamesV3 are mapped, each from its version 3 index
        // to its version 2 index by name. The orientation column is not part of getColNamesV3, so
        // it is not copied here.
        Map<Integer, Integer> map = super.createMigrationMapFromVersion2ToVersion3(tablev2, tablev3);
        map.put(tablev3.getColIndexOrThrow(METADATA_EXIF_WIDTH), tablev2.getColIndexOrThrow(METADATA_EXIF_WIDTH));
        map.put(tablev3.getColIndexOrThrow(METADATA_EXIF_HEIGHT), tablev2.getColIndexOrThrow(METADATA_EXIF_HEIGHT));
        map.put(tablev3.getColIndexOrThrow(METADATA_EXIF_DEVICE_MODEL), tablev2.getColIndexOrThrow(METADATA_EXIF_DEVICE_MODEL));
        map.put(tablev3.getColIndexOrThrow(METADATA_EXIF_DEVICE_MAKER), tablev2.getColIndexOrThrow(METADATA_EXIF_DEVICE_MAKER));
        return map;
    }

    @Override
    protected MediaMetadataVersion2 createMediaMetadataVersion2() {
        return new PictureMetadataVersion2(sourceTag);
    }

    @Override
    protected void migrateMetadataFromVersion4ToVersion5() {
        // The parent's version 4 to 5 changes run first. Then the orientation column is added to
        // both the metadata and the excluded metadata table under the same name, with the text
        // definition.
        super.migrateMetadataFromVersion4ToVersion5();

        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Migrating metadata tables from version " + "4" +  " to " + "5" + " for pictures source");
        }

        // Alter metadata tables
        addColumnToTable(getMetadataTable(), METADATA_EXIF_ORIENTATION, "text");
        addColumnToTable(getExcludedMetadataTable(), METADATA_EXIF_ORIENTATION, "text");
    }

}
