package com.gallavio.client.source.metadata;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Manage the metadata for the media sources (metadata schema version 2).
 * Subclasses override getExtraColNames, getExtraColTypes and getExtraColConstraints
 * in case some columns must be added to the metadata.
 */
public class MediaMetadataVersion2 {
    private SQLTable metadataTable;
    private SQLTable excludedMetadataTable;

    // The private log tag
    private static final String TAG_LOG = MediaMetadataVersion2.class.getSimpleName();

    public static final long ITEM_NOT_UPLOADED          = 0;
    public static final long ITEM_PARTIALLY_UPLOADED    = 1;
    public static final long ITEM_COMPLETELY_UPLOADED   = 2;
    public static final long ITEM_UPLOAD_PENDING        = 3;
    
    // states related to SAPI permanent errors
    public static final long ITEM_NOT_YET_VALIDATED     = 4;
    public static final long ITEM_ILLICIT               = 5;
    public static final long ITEM_COPYRIGHTED           = 6;
    public static final long ITEM_INFECTED              = 7;

    public static final String METADATA_ID = "id";
    public static final String METADATA_NAME = "name";
    public static final String METADATA_THUMBNAIL_PATH = "thumbnail_path";
    public static final String METADATA_PREVIEW_PATH = "preview_path";
    public static final String METADATA_ITEM_PATH = "item_path";
    public static final String METADATA_ORDER_DATE = "order_date";
    public static final String METADATA_LAST_MODIFIED_DATE = "last_modified";
    public static final String METADATA_SYNCHRONIZED = "synchronized";
    public static final String METADATA_DELETED = "deleted";
    public static final String METADATA_EXPORTED = "exported";
    public static final String METADATA_DIRTY = "dirty";
    public static final String METADATA_DIRTY_CONTENT = "dirty_content";
    public static final String METADATA_SIZE = "size";
    public static final String METADATA_GUID = "guid";
    public static final String METADATA_MIME = "mime";
    public static final String METADATA_ITEM_REMOTE_URL = "item_remote_url";
    public static final String METADATA_ITEM_ETAG = "item_etag";
    public static final String METADATA_ITEM_REMOTE_DIRTY = "item_remote_dirty";
    public static final String METADATA_THUMBNAIL_REMOTE_URL = "thumbnail_remote_url";
    public static final String METADATA_THUMBNAIL_ETAG = "thumbnail_etag";
    public static final String METADATA_THUMBNAIL_REMOTE_DIRTY = "thumbnail_remote_dirty";
    public static final String METADATA_PREVIEW_REMOTE_URL = "preview_remote_url";
    public static final String METADATA_PREVIEW_ETAG = "preview_etag";
    public static final String METADATA_PREVIEW_REMOTE_DIRTY = "preview_remote_dirty";
    public static final String METADATA_UPLOAD_CONTENT_STATUS = "upload_content_status";
    public static final String METADATA_IGNORE_PREVIEW = "ignore_preview";
    public static final String METADATA_REMOTE_CRC = "remote_crc";
    public static final String METADATA_UPLOAD_PERMANENT_ERRORS = "upload_permanent_errors";
    public static final String METADATA_ITEM_BLACK_LISTED ="blacklisted";
    public static final String METADATA_SYNC_STATUS = "sync_status";
    public static final String METADATA_PARENT_FOLDER_ID = "parent_folder_id";
    
    /**
     * The schema version this class produces; it is the value upgradeMetadata accepts as already
     * up to date.
     */
    public static final String MEDIA_METADATA_VERSION = "2";
    public static final String MEDIA_METADATA_VERSION_2 = "2";
    public static final String MEDIA_METADATA_VERSION_1 = "1";
    public static final String MEDIA_METADATA_VERSION_0 = "0";

    /**
     * Each name here must equal the matching METADATA_* constant, because columns are looked up by
     * those constants.
     */
    private static final String[] META_DATA_COL_NAMES = new String[]{
        "id",                            //0
        "name",                          //1
        "thumbnail_path",                //2
        "preview_path",                  //3
        "item_path",                     //4
        "order_date",                    //5
        "last_modified",                 //6
        "synchronized",                  //7
        "deleted",                       //8
        "dirty",                         //9
        "dirty_content",                 //10
        "size",                          //11
        "guid",                          //12
        "mime",                          //13
        "item_remote_url",               //14
        "upload_content_status",         //15
        "ignore_preview",                //16
        "remote_crc",                    //17
        "upload_permanent_errors",       //18
        "blacklisted",                   //19
        "sync_status",                   //20
        "exported",                      //21
    };
    
    private static final String[] META_DATA_COL_NAMES_VERSION_1 = new String[] {
        "item_etag",                     //0
        "item_remote_dirty",             //1
        "thumbnail_remote_url",          //2
        "thumbnail_etag",                //3
        "thumbnail_remote_dirty",        //4
        "preview_remote_url",            //5
        "preview_etag",                  //6
        "preview_remote_dirty",          //7
    };

    private static final String[] META_DATA_COL_NAMES_VERSION_2 = new String[] {
            METADATA_PARENT_FOLDER_ID    //0
    };
    
    /**
     * Parallel to META_DATA_COL_NAMES: both hold 22 entries, and entry i gives the type of column
     * i.
     */
    private static final int[] META_DATA_COL_TYPES = new int[] {
        1,           // id
        0,           // name
        0,           // thumbnail path
        0,           // preview_path
        0,           // item_path
        1,           // order_date
        1,           // last_modified
        1,           // synchronized
        1,           // deleted
        1,           // dirty
        1,           // dirty_content
        1,           // size
        0,           // guid
        0,           // mime
        0,           // item remote url
        1,           // upload_content_status
        1,           // ignore preview
        0,           // remote_crc
        1,           // upload_permanent_errors
        1,           // blacklisted
        1,           // sync_status
        0,           // exported
    };
 
    private static final int[] META_DATA_COL_TYPES_VERSION_1 = new int[] {
        0,           // item etag
        1,           // item remote dirty
        0,           // thumbnail remote url
        0,           // thumbnail etag
        1,           // thumbnail remote dirty
        0,           // preview remote url
        0,           // preview etag
        1,           // preview remote dirty
    };
    
    private static final int[] META_DATA_COL_TYPES_VERSION_2 = new int[] {
            1     // parent folder id
    };
    
    /**
     * Parallel to META_DATA_COL_NAMES; order_date is the only column with a non-zero constraint.
     */
    protected static final int[] META_DATA_COL_CONSTRAINTS = new int[] {
        0,        // id
        0,        // name
        0,        // thumbnail_path
        0,        // preview path
        0,        // item_path
        1,        // order date
        0,        // last_modified date
        0,        // synchronized
        0,        // deleted
        0,        // dirty
        0,        // dirty_content
        0,        // size
        0,        // guid
        0,        // mime
        0,        // item remote url
        0,        // upload_content_status
        0,        // ignore preview
        0,        // remote_crc
        0,        // upload_permanent_errors
        0,        // blacklisted
        0,        // sync_status
        0         // exported
    };
    
    private static final int[] META_DATA_COL_CONSTRAINTS_VERSION_1 = new int[] {
        0,        // item etag
        0,        // item remote dirty
        0,        // thumbnail remote url
        0,        // thumbnail etag
        0,        // thumbnail remote dirty
        0,        // preview remote url
        0,        // preview etag
        0         // preview remote dirty
    };
    
    private static final int[] META_DATA_COL_CONSTRAINTS_VERSION_2 = new int[] {
        0         // parent folder id
    };

    // Map from error code to upload status
    private static final HashMap<String, Long> sapiErrorCodeToUploadStatus = new HashMap<>();

    static {
        sapiErrorCodeToUploadStatus.put("MED-1016", ITEM_ILLICIT);
        sapiErrorCodeToUploadStatus.put("MED-1017", ITEM_NOT_YET_VALIDATED);
        sapiErrorCodeToUploadStatus.put("MED-1021", ITEM_INFECTED);
    }

    // Constructor
    public MediaMetadataVersion2(String sourceTag) {
        createTables(sourceTag);
    }

    /**
     * Runs from the constructor, so subclass overrides of the getExtraCol* methods execute before
     * the subclass's own instance fields are set; they must return only static data. Both tables
     * get the same columns and are named after the source tag.
     */
    protected void createTables(String sourceTag) {
        metadataTable = (SQLTable)PlatformFactory.createTable(
                sourceTag + "_metadata",
                getColNames(),
                getColTypes(),
                getColConstraints(), 0, true);

        excludedMetadataTable = (SQLTable)PlatformFactory.createTable(
                sourceTag + "_excluded_metadata",
                getColNames(),
                getColTypes(),
                getColConstraints(), 0, true);
    }
    
    /**
     * Names, types and constraints are joined in the same order (base, extra, version 1, version
     * 2), so index i means the same column in all three arrays. Changing the order in only one of
     * them misaligns every later column.
     */
    protected String[] getColNames(){
        return join(
                META_DATA_COL_NAMES,
                getExtraColNames(),
                META_DATA_COL_NAMES_VERSION_1,
                META_DATA_COL_NAMES_VERSION_2
                );
    }
    
    protected int[] getColTypes(){
        return join(
                META_DATA_COL_TYPES,
                getExtraColTypes(),
                META_DATA_COL_TYPES_VERSION_1,
                META_DATA_COL_TYPES_VERSION_2
                );
    }
    
    protected int[] getColConstraints(){
        return join(
                META_DATA_COL_CONSTRAINTS,
                getExtraColConstraints(),
                META_DATA_COL_CONSTRAINTS_VERSION_1,
                META_DATA_COL_CONSTRAINTS_VERSION_2
                );
    }

    /**
     * Returning null adds no columns, because join skips null arrays. A subclass that overrides
     * one of these three methods must override all of them with arrays of equal length.
     */
    protected String[] getExtraColNames(){
        return null;
    }
    
    protected int[] getExtraColTypes(){
        return null;
    }
    
    protected int[] getExtraColConstraints(){
        return null;
    }
    
    public SQLTable getMetadataTable() {
        return metadataTable;
    }

    public SQLTable getExcludedMetadataTable() {
        return excludedMetadataTable;
    }
    
    /**
     * Counts first, then copies, skipping null parts. With no extra columns the length is 22 + 8 +
     * 1 = 31; with the seven music columns it is 38.
     */
    private String[] join(String[]... values){
        // Convert array of arrays into one long array
        int size = 0;
        for (String[] array : values) {
            if (array != null) {
                size += array.length;
            }
        }
        List<String> list = new ArrayList<String>(size);
        for (String[] array : values) {
            if (array != null) {
                list.addAll(Arrays.asList(array));
            }
        }
        return list.toArray(new String[size]);
    }

    /**
     * Same layout as the String join, so the resulting int array stays parallel to the joined
     * names.
     */
    private int[] join(int[]... values){
        // Convert array of arrays into one long array
        int size = 0;
        for (int[] array : values) {
            if (array != null) {
                size += array.length;
            }
        }
        int[] result = new int[size];
        int i=0;
        for (int[] array : values) {
            if (array != null) {
                for (int j : array) {
                    result[i] = j;
                    i++;
                }     
            }
        }
        return result;
    }

    // Return true if this metadata class handles upgrade from metadata version <fromVersion>
    public static boolean handlesUpgradeFromMetadataVersion(String fromVersion) {
        // A null version is treated like version 0. Only "0", "1" and null return true, so "2"
        // itself returns false.
        return (fromVersion == null ||
                MEDIA_METADATA_VERSION_0.equals(fromVersion) ||
                MEDIA_METADATA_VERSION_1.equals(fromVersion));
    }

    /**
     * Upgrades both the metadata and the excluded metadata table. Any version string other than
     * null, "0", "1" or "2" leaves the tables unchanged.
     */
    public void upgradeMetadata(String fromVersion) {
        if (MEDIA_METADATA_VERSION_2.equals(fromVersion)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "No need to upgrade metadata schema");
            }
        } else {
            // If we are migrating from metadata version 0 we also have to migrate from metadata version 1
            if (fromVersion == null || MEDIA_METADATA_VERSION_0.equals(fromVersion)) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Migrating metadata from version " + fromVersion + " to version " + MEDIA_METADATA_VERSION_1);
                }
                migrateMetadataFromVersion0ToVersion1();
                // Resetting the version lets the version 1 step below run in the same call, so 0
                // goes to 1 and then to 2.
                fromVersion = MEDIA_METADATA_VERSION_1;
            }
            if (MEDIA_METADATA_VERSION_1.equals(fromVersion)) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Migrating metadata from version " + fromVersion + " to version " + MEDIA_METADATA_VERSION_2);
                }
                migrateMetadataFromVersion1ToVersion2();
            }
        }
    }
    
    private void migrateMetadataFromVersion0ToVersion1() {
        // Alter metadata tables
        migrateMetadataFromVersion0ToVersion1(getMetadataTable());
        migrateMetadataFromVersion0ToVersion1(getExcludedMetadataTable());        
    }
    
    /** 
     * Migrate metadata from version 1 to version 2.
     */
    private void migrateMetadataFromVersion1ToVersion2() {
        // Alter metadata tables
        migrateMetadataFromVersion1ToVersion2(getMetadataTable());
        migrateMetadataFromVersion1ToVersion2(getExcludedMetadataTable());        
    }

    /**
     * Migrate schema and data from version 0 to version 1 for a specific table.
     */
    private void migrateMetadataFromVersion0ToVersion1(SQLTable table) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "migrateMetadataFromVersion0ToVersion1: " + table.getName());
        }
        try {
            table.open();

            // All column additions share one transaction, and each failing addColumn is only
            // logged, so one column that already exists does not stop the others.
            table.beginTransaction();
            addColumn(table, METADATA_ITEM_ETAG, "text");
            addColumn(table, METADATA_ITEM_REMOTE_DIRTY, "integer");
            addColumn(table, METADATA_THUMBNAIL_REMOTE_URL, "text");
            addColumn(table, METADATA_THUMBNAIL_ETAG, "text");
            addColumn(table, METADATA_THUMBNAIL_REMOTE_DIRTY, "integer");
            addColumn(table, METADATA_PREVIEW_REMOTE_URL, "text");
            addColumn(table, METADATA_PREVIEW_ETAG, "text");
            addColumn(table, METADATA_PREVIEW_REMOTE_DIRTY, "integer");

            table.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot migrate metadata schema for table "+ table.getName(), e);
            }
        } finally {
            try {
                // Always closes the transaction before closing the table, even after an error.
                table.endTransaction();
                table.close();
            } catch (Exception e) {
            }
        }
        // Runs after the schema change, because the data step looks up the new remote URL columns
        // by name. It runs even if the schema step failed; the missing columns then make
        // getColIndexOrThrow throw, and that is caught and logged below.
        migrateDataFromVersion0ToVersion1(table);
    }
    
    /**
     * Add a column to the table. If the addition fails we just print an error message and
     * don't stop the table creation.
     */
    private void addColumn(SQLTable table, String columnName, String columnDef) {
        try {
            table.addColumn(columnName, columnDef);
        } catch (Exception e) {
            // log the error but don't fail this table
            Log.error(TAG_LOG, "Failed to add column: " + columnName, e);
        }
    }
    
    /**
     * Add a column to the table. If the addition fails we just print an error message and
     * don't stop the table creation.
     */
    private void addColumn(SQLTable table, String columnName, String columnDef, String defaultValue) {
        try {
            table.addColumn(columnName, columnDef, defaultValue);
        } catch (Exception e) {
            // log the error but don't fail this table
            Log.error(TAG_LOG, "Failed to add column: " + columnName, e);
        }
    }

    /**
     * Migrate data for a specific table from metadata version 0 to metadata version 1. 
     * The only data we need to change are the item, thumbnail and preview paths: remote
     * paths are cleared and remote thumbnail and preview paths are moved to the thumbnail
     * remote URL and preview remote URL columns.
     */
    private void migrateDataFromVersion0ToVersion1(Table table) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG,"migrateDataFromVersion0ToVersion1: " + table.getName());
        }
        QueryResult result = null;
        Vector<Table.BulkOperation> operations = new Vector<Table.BulkOperation>();
        try {
            table.open();

            result = table.query();
            
            // Columns are found by name, so their position in the table does not matter here.
            int itemPathIndex = table.getColIndexOrThrow(METADATA_ITEM_PATH);
            int thumbPathIndex = table.getColIndexOrThrow(METADATA_THUMBNAIL_PATH);
            int previewPathIndex = table.getColIndexOrThrow(METADATA_PREVIEW_PATH);
            int thumbnailColIndex = table.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_URL);
            int previewColIndex = table.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_URL);
            while (result.hasMoreElements()) {
                Tuple tuple = result.nextElement();
                // Tuples for the update are keyed by the original row.
                Tuple tupleUpdate = table.createNewRow(tuple.getKey());  
                
                // Fix the item local path
                String itemPath = tuple.getStringFieldOrNullIfUndefined(itemPathIndex);
                
                String thumbPath = tuple.getStringFieldOrNullIfUndefined(thumbPathIndex);
                String previewPath = tuple.getStringFieldOrNullIfUndefined(previewPathIndex);
                
                boolean hasChanged = false;
                // Remote item paths become an empty string, not null, and nothing moves them to
                // another column.
                if (MediaMetadataUtils.isRemoteURI(itemPath)) {
                    // A remote item path is replaced by an empty string
                    tupleUpdate.setField(itemPathIndex, "");
                    hasChanged = true;
                }
                if (MediaMetadataUtils.isRemoteURI(thumbPath)) {
                    // Move the remote thumbnail URL to the new column and
                    // clear the local thumbnail path
                    tupleUpdate.setField(thumbPathIndex, "");
                    tupleUpdate.setField(thumbnailColIndex, thumbPath);
                    hasChanged = true;
                }
                if (MediaMetadataUtils.isRemoteURI(previewPath)) {
                    // Fix the preview local path, and update the preview remote URL
                    tupleUpdate.setField(previewPathIndex, "");
                    tupleUpdate.setField(previewColIndex, previewPath);
                    hasChanged = true;
                }
                
                // Only rows with at least one remote path are queued. The updates run in one bulk
                // call after the whole result has been read.
                if (hasChanged) {
                    // 1: update operation
                    Table.BulkOperation op = table.new BulkOperation(1, tupleUpdate);
                    operations.addElement(op);
                }
                
            }
            // An empty batch skips the bulk call.
            if (operations.size() > 0) {
                try {
                    table.bulkOperations(operations);
                } catch (Exception e) {
                    if (Log.isLoggable(Log.ERROR)) {
                        Log.error(TAG_LOG, "Cannot migrate data for table "+ table.getName(), e);
                    }
                }
            }
        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot migrate data for for table "+ table.getName(), e);
            }
        } finally {
            try {
                table.close();
            } catch (Exception e) {
            }
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Migrate metadata for a specific table from metadata version 1 to metadata version 2.
     */
    private void migrateMetadataFromVersion1ToVersion2(SQLTable table) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "migrateMetadataFromVersion1ToVersion2: " + table.getName());
        }
        try {
            table.open();

            table.beginTransaction();
            // Existing rows receive -1 in the new parent folder column instead of having no value.
            addColumn(table, METADATA_PARENT_FOLDER_ID, "integer", String.valueOf(-1L));
            table.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot migrate metadata schema for table "+ table.getName(), e);
            }
        } finally {
            try {
                table.endTransaction();
                table.close();
            } catch (Exception e) {
            }
        }
    }
}
