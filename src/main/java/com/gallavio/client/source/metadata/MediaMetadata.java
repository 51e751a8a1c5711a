/*
 * Keeps the per-source media metadata in two SQL tables with the same columns: a main table and a
 * table for excluded items, both named from the source tag. The constructor builds each table's
 * schema by joining the column-name and column-type arrays of every schema version in order, then
 * adds lookup indexes to the main table. upgradeMetadata runs a chain of version steps, where each
 * step reassigns the working version string so that the next check fires; it begins, when needed,
 * with a legacy version-2 handler and ends at version 8. Subclasses can change the result by
 * overriding the per-version column getters, the migration hooks, the default media type and the
 * legacy handler factory. Through FolderChildren, the main table is exposed as a folder's children
 * with its parent, id and guid columns.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.client.source.FolderChildren;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class maintains the information about the local media items.
 * It contains a table to store informations about the items and one table
 * to keep the informations about the items that have been excluded by the
 * automatic synchronization
 */
public class MediaMetadata implements FolderChildren {

    /**
     * upgradeMetadata compares the stored version with these strings using equals, so a stored
     * value matches a step only if it is exactly one of these strings.
     */
    public static final String MEDIA_METADATA_VERSION_3 = "3";
    /**
     * Added media origin
     */
    public static final String MEDIA_METADATA_VERSION_4 = "4";
    /**
     * Version 5 adds no columns at this level: getColNamesV5 and getColTypesV5 return null, and
     * migrateMetadataFromVersion4ToVersion5 is empty, so subclasses can fill all three.
     */
    public static final String MEDIA_METADATA_VERSION_5 = "5";
    /**
     * Added media type
     */
    public static final String MEDIA_METADATA_VERSION_6 = "6";
    /**
     * Added favorite
     */
    public static final String MEDIA_METADATA_VERSION_7 = "7";
    /**
     * Added owner
     */
    public static final String MEDIA_METADATA_VERSION_8 = "8";

    /**
     * Tag passed to every Log call in this class.
     */
    private static final String TAG_LOG = "MediaMetadata";
    
    /**
     * Current schema version: upgradeMetadata treats an equal fromVersion as up to date, and every
     * other recognised version ends at the v7-to-v8 step.
     */
    public static final String MEDIA_METADATA_VERSION = MEDIA_METADATA_VERSION_8;
    
    /**
     * Prefix for both table names, and the tag given to MediaMetadataVersion2 so the legacy
     * handler reads the same source's old tables.
     */
    protected String sourceTag;

    /** Media metadata tables */
    protected SQLTable metadataTable;
    /**
     * Built with the same joined schema as metadataTable, and every migration step changes both
     * tables in the same way.
     */
    protected SQLTable excludedMetadataTable;


     /** Media metadata columns names v3 */
    public static final String METADATA_ID = "id";
    public static final String METADATA_PARENT_FOLDER_ID = "parent_folder_id";
    public static final String METADATA_NAME = "name";
    public static final String METADATA_ITEM_PATH = "item_path";
    public static final String METADATA_ITEM_REMOTE_URL = "item_remote_url";
    public static final String METADATA_ITEM_REMOTE_DIRTY = "item_remote_dirty";
    public static final String METADATA_ITEM_ETAG = "item_etag";
    public static final String METADATA_THUMBNAIL_PATH = "thumbnail_path";
    public static final String METADATA_THUMBNAIL_REMOTE_URL = "thumbnail_remote_url";
    /**
     * Although deprecated, this column stays in the v3 name and type arrays and is copied during
     * the v2-to-v3 migration. Dropping it would shift every later column position.
     */
    @Deprecated
    public static final String METADATA_THUMBNAIL_REMOTE_DIRTY = "thumbnail_remote_dirty";
    public static final String METADATA_THUMBNAIL_ETAG = "thumbnail_etag";
    public static final String METADATA_PREVIEW_PATH = "preview_path";
    public static final String METADATA_PREVIEW_REMOTE_URL = "preview_remote_url";
    @Deprecated
    public static final String METADATA_PREVIEW_REMOTE_DIRTY = "preview_remote_dirty";
    public static final String METADATA_PREVIEW_ETAG = "preview_etag";
    public static final String METADATA_CREATION_DATE = "creation_date";
    public static final String METADATA_MODIFICATION_DATE = "modification_date";
    /**
     * During the v2-to-v3 migration, last_modified fills three v3 columns: modification_date,
     * last_modified and remote_last_update.
     */
    public static final String METADATA_LAST_MODIFIED_DATE = "last_modified";
    public static final String METADATA_REMOTE_LAST_UPDATE = "remote_last_update";
    public static final String METADATA_SYNCHRONIZED = "synchronized";
    public static final String METADATA_DELETED = "deleted";
    public static final String METADATA_DIRTY = "dirty";
    public static final String METADATA_DIRTY_CONTENT = "dirty_content";
    public static final String METADATA_SIZE = "size";
    public static final String METADATA_GUID = "guid";
    public static final String METADATA_MIME = "mime";
    public static final String METADATA_UPLOAD_CONTENT_STATUS = "upload_content_status";
    public static final String METADATA_IGNORE_PREVIEW = "ignore_preview";
    public static final String METADATA_UPLOAD_PERMANENT_ERRORS = "upload_permanent_errors";
    public static final String METADATA_SYNC_STATUS = "sync_status";
    public static final String METADATA_EXPORTED = "exported";

    /** Media metadata protocols */
    public static final String PROVIDER_PROTOCOL = "provider://";
    public static final String FILE_PROTOCOL = "file://";

    /** possible values for METADATA_UPLOAD_CONTENT_STATUS column */
    public static final long ITEM_NOT_UPLOADED = 0;
    public static final long ITEM_PARTIALLY_UPLOADED = 1;
    public static final long ITEM_COMPLETELY_UPLOADED = 2;
    public static final long ITEM_UPLOAD_PENDING = 3;
    public static final long ITEM_NOT_YET_VALIDATED = 4;
    public static final long ITEM_ILLICIT = 5;
    public static final long ITEM_COPYRIGHTED = 6;
    public static final long ITEM_INFECTED = 7;

    /**
     * Metadata table origin field
     */
    public static final String METADATA_ORIGIN = "origin";
    /**
     * Metadata table media type field
     */
    public static final String METADATA_MEDIA_TYPE = "media_type";

    /**
     * Metadata table favorite field
     */
    public static final String METADATA_FAVORITE = "favorite";
    
    /**
     * Text column added in version 8; its type is the 0 in META_DATA_COL_TYPES_8.
     */
    public static final String METADATA_OWNER = "owner";

    /** Metadata table columns v3*/
    private static final String[] META_DATA_COL_NAMES = {
        METADATA_ID,
        METADATA_PARENT_FOLDER_ID,
        METADATA_NAME,
        METADATA_ITEM_PATH,
        METADATA_ITEM_REMOTE_URL,
        METADATA_ITEM_ETAG,
        METADATA_ITEM_REMOTE_DIRTY,
        METADATA_THUMBNAIL_PATH,
        METADATA_THUMBNAIL_REMOTE_URL,
        METADATA_THUMBNAIL_ETAG,
        METADATA_THUMBNAIL_REMOTE_DIRTY,
        METADATA_PREVIEW_PATH,
        METADATA_PREVIEW_REMOTE_URL,
        METADATA_PREVIEW_ETAG,
        METADATA_PREVIEW_REMOTE_DIRTY,
        METADATA_CREATION_DATE,
        METADATA_MODIFICATION_DATE,
        METADATA_LAST_MODIFIED_DATE,
        METADATA_REMOTE_LAST_UPDATE,
        METADATA_SYNCHRONIZED,
        METADATA_DELETED,
        METADATA_DIRTY,
        METADATA_DIRTY_CONTENT,
        METADATA_SIZE,
        METADATA_GUID,
        METADATA_MIME,
        METADATA_UPLOAD_CONTENT_STATUS,
        METADATA_IGNORE_PREVIEW,
        METADATA_UPLOAD_PERMANENT_ERRORS,
        METADATA_SYNC_STATUS,
        METADATA_EXPORTED
    };

    /** Metadata col types v3 (0 = string, 1 = long) */
    private static final int[] META_DATA_COL_TYPES = {
        1,              // id
        1,              // parent folder id
        0,              // name
        0,              // item_path
        0,              // item_remote_url
        0,              // item_etag
        1,              // item_remote_dirty
        0,              // thumbnail_path
        0,              // thumbnail_remote_url
        0,              // thumbnail_etag
        1,              // thumbnail_remote_dirty
        0,              // Preview_path
        0,              // preview_remote_url
        0,              // preview_etag
        1,              // preview_remote_dirty
        1,              // creation_date
        1,              // modification_date
        1,              // last_modified
        1,              // remote_last_update
        1,              // synchronized
        1,              // deleted
        1,              // dirty
        1,              // dirty content
        1,              // size
        0,              // GUID
        0,              // mime
        1,              // upload_content_status
        1,              // ignore_preview
        1,              // upload_permanent_errors
        1,              // sync_status
        0               // exported
    };

    /**
     * New columns v4
     */
    private static final String[] META_DATA_COL_NAMES_4 = {
        METADATA_ORIGIN
    };
    /**
     * Paired by position with META_DATA_COL_NAMES_4. getColTypes joins the type arrays in the same
     * version order as getColNames, so each name keeps its type only while every name/type pair
     * has equal length.
     */
    private static final int[] META_DATA_COL_TYPES_4 = {
        0,
    };

    /**
     * New columns v6
     */
    private static final String[] META_DATA_COL_NAMES_6 = {
        METADATA_MEDIA_TYPE
    };

    /**
     * Type 0 (string) for media_type, which matches the "text" column that
     * migrateMetadataFromVersion5ToVersion6 adds.
     */
    private static final int[] META_DATA_COL_TYPES_6 = {
        0,
    };


    /**
     * New columns v7
     */
    private static final String[] META_DATA_COL_NAMES_7 = {
        METADATA_FAVORITE
    };

    /**
     * Type 1 (long) for favorite, which matches the "long" column that
     * migrateMetadataFromVersion6ToVersion7 adds.
     */
    private static final int[] META_DATA_COL_TYPES_7 = {
        1
    };

    /**
     * New columns v8
     */
    private static final String[] META_DATA_COL_NAMES_8 = {
        METADATA_OWNER
    };
    
    /**
     * Type 0 (string) for owner, which matches the "text" column that
     * migrateMetadataFromVersion7ToVersion8 adds.
     */
    private static final int[] META_DATA_COL_TYPES_8 = {
        0
    };
    
    /**
     * Uses the plugin only to read its tag, then delegates to the tag constructor.
     */
    @Deprecated
    public MediaMetadata(SourcePlugin sourcePlugin) {
        this(sourcePlugin.getTag());
    }
    
    
    /**
     * createTables and createIndexes are overridable and run inside this constructor. An override
     * therefore runs before the subclass's own field initialisers have run.
     */
    public MediaMetadata(String sourceTag) {
        super();
        this.sourceTag = sourceTag;
        
        createTables(sourceTag);
        createIndexes();
    }

    /**
     * Table names end in "_metadata2" and "_excluded_metadata2" whatever the schema version; for
     * example, tag "photos" gives "photos_metadata2". The cast requires PlatformFactory to return
     * an SQLTable, or a ClassCastException stops construction.
     */
    protected void createTables(String sourceTag) {
        metadataTable = (SQLTable) PlatformFactory.createTable(sourceTag+"_metadata2",
                getColNames(), getColTypes(), 0, true);
        excludedMetadataTable= (SQLTable) PlatformFactory.createTable(sourceTag+"_excluded_metadata2",
                getColNames(), getColTypes(), 0, true);
    }

    /**
     * Only the main table is indexed. IF NOT EXISTS lets this run on every construction without
     * error once the indexes exist. Any failure is logged and swallowed, so the object is still
     * built and queries simply run without the index.
     */
    protected void createIndexes() {
        try {
            metadataTable.open();
            try {
                // index on guid
                metadataTable.execSQL("CREATE INDEX IF NOT EXISTS " + metadataTable.getName() +"_guid_index ON " + metadataTable.getName() + "(guid);");

                // index on name and size
                metadataTable.execSQL("CREATE INDEX IF NOT EXISTS " + metadataTable.getName() +"_name_and_size_index ON " + metadataTable.getName() + "(name,size);");
            }
            finally {
                // Closing in finally means the table is closed even when one of the execSQL calls
                // throws.
                metadataTable.close();
            }
        }
        catch (Exception e) {
            Log.error(TAG_LOG, "Failed to create guid index on table: " + metadataTable.getName());
        }
    }

    /**
     * The order is v3, v4, v5, v6, v7, v8, the same order in which the upgrade steps add columns.
     * With the current arrays this gives 31 + 1 + 0 + 1 + 1 + 1 = 35 columns, since v5 is null and
     * contributes nothing. The method is final, so subclasses change the schema only through the
     * per-version getters.
     */
    private final String[] getColNames() {
        return join(
                getColNamesV3(),
                getColNamesV4(),
                getColNamesV5(),
                getColNamesV6(),
                getColNamesV7(),
                getColNamesV8()
        );
    }

    /**
     * Returns the static array itself, not a copy, so writing into the result changes the schema
     * for every instance.
     */
    protected String[] getColNamesV3() {
        return META_DATA_COL_NAMES;
    }

    protected String[] getColNamesV4() {
        return META_DATA_COL_NAMES_4;
    }

    /**
     * Null means no columns for this version; join skips null arrays.
     */
    protected String[] getColNamesV5() {
        return null;
    }

    protected String[] getColNamesV6() {
        return META_DATA_COL_NAMES_6;
    }

    protected String[] getColNamesV7() {
        return META_DATA_COL_NAMES_7;
    }

    protected String[] getColNamesV8() {
        return META_DATA_COL_NAMES_8;
    }

    /**
     * Must join in exactly the same version order as getColNames, so that the type at each
     * position belongs to the name at that position.
     */
    private final int[] getColTypes() {
        return join(
                getColTypesV3(),
                getColTypesV4(),
                getColTypesV5(),
                getColTypesV6(),
                getColTypesV7(),
                getColTypesV8()
        );
    }

    /**
     * Same static array for every instance; an override must stay the same length as
     * getColNamesV3.
     */
    protected int[] getColTypesV3() {
        return META_DATA_COL_TYPES;
    }

    protected int[] getColTypesV4() {
        return META_DATA_COL_TYPES_4;
    }

    protected int[] getColTypesV5() {
        return null;
    }

    protected int[] getColTypesV6() {
        return META_DATA_COL_TYPES_6;
    }

    protected int[] getColTypesV7() {
        return META_DATA_COL_TYPES_7;
    }

    protected int[] getColTypesV8() {
        return META_DATA_COL_TYPES_8;
    }

    /**
     * Main item table, shared with callers: they open and close it themselves, as the migration
     * code here does.
     */
    public SQLTable getMetadataTable() {
        return metadataTable;
    }

    /**
     * Table for items excluded from automatic sync; it has the same columns as the main table.
     */
    public SQLTable getExcludedMetadataTable() {
        return excludedMetadataTable;
    }

    /**
     * Only the main table is reported as a folder's children; excluded items are not included.
     */
    @Override
    public Table getChildrenTable() {
        return getMetadataTable();
    }

    @Override
    public String getParentFolderIdColumn() {
        return METADATA_PARENT_FOLDER_ID;
    }

    @Override
    public String getChildIdColumn() {
        return METADATA_ID;
    }

    @Override
    public String getGuidColumn() {
        return METADATA_GUID;
    }

    /**
     * First sums the lengths of the non-null arrays, then concatenates them in argument order. For
     * example, {"a","b"}, null, {"c"} gives {"a","b","c"} of size 3. All-null or no arguments give
     * an empty array.
     */
    protected String[] join(String[]... arrays) {
        int size = 0;
        for (String[] array : arrays) {
            if (array != null) {
                size += array.length;
            }
        }
        List<String> list = new ArrayList<String>(size);
        for (String[] array : arrays) {
            if (array != null) {
                list.addAll(Arrays.asList(array));
            }
        }
        return list.toArray(new String[size]);
    }

    /**
     * Same sizing pass as the String version, then copies values in argument order using a running
     * index i. For example, {1}, null, {0,1} gives {1,0,1}.
     */
    protected int[] join(int[]... arrays) {
        int size = 0;
        for (int[] array : arrays) {
            if (array != null) {
                size += array.length;
            }
        }
        int[] result = new int[size];
        int i = 0;
        for (int[] array : arrays) {
            if (array != null) {
                for (int value : array) {
                    result[i] = value;
                    i++;
                }
            }
        }
        return result;
    }


    /**
     * Upgrades the metadata to the current version (MEDIA_METADATA_VERSION)
     * from the given version
     *
     * @param fromVersion the old version, considered when upgrading metadata
     * */
    public void upgradeMetadata(String fromVersion) {

        // A null or unrecognised fromVersion fails this test and every later one that it does not
        // match, so the tables are left unchanged unless the legacy handler accepts that value.
        if(MEDIA_METADATA_VERSION.equals(fromVersion)) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "No need to upgrade metadata schema");
            }
        } else {
            // The legacy handler decides for itself which old versions it accepts. When it
            // upgrades its own tables, the chain continues from "2". If a subclass's factory
            // returns null, fromVersion stays as it was.
            if (MediaMetadataVersion2.handlesUpgradeFromMetadataVersion(fromVersion)) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Migrating metadata using old metadata handler");
                }
                // Use old schema to upgrade
                MediaMetadataVersion2 migrationMediaMetadata = createMediaMetadataVersion2();
                if (migrationMediaMetadata != null) {
                    migrationMediaMetadata.upgradeMetadata(fromVersion);
                    fromVersion = "2";
                }
            }

            // Each step reassigns fromVersion so the following checks fire in turn. For example,
            // "4" runs 4→5, 5→6, 6→7 and 7→8, while "2" runs all six steps. If the v2-to-v3 step
            // throws, it stops the whole chain.
            if ("2".equals(fromVersion)) {
                printLogIfLoggable(fromVersion, MEDIA_METADATA_VERSION_3);
                migrateMetadataFromVersion2ToVersion3();
                fromVersion = MEDIA_METADATA_VERSION_3;
            }

            if (MEDIA_METADATA_VERSION_3.equals(fromVersion)) {
                printLogIfLoggable(fromVersion, MEDIA_METADATA_VERSION_4);
                migrateMetadataFromVersion3ToVersion4();
                fromVersion = MEDIA_METADATA_VERSION_4;
            }
            
            if (MEDIA_METADATA_VERSION_4.equals(fromVersion)) {
                printLogIfLoggable(fromVersion, MEDIA_METADATA_VERSION_5);
                migrateMetadataFromVersion4ToVersion5();
                fromVersion = MEDIA_METADATA_VERSION_5;
            }

            if (MEDIA_METADATA_VERSION_5.equals(fromVersion)) {
                printLogIfLoggable(fromVersion, MEDIA_METADATA_VERSION_6);
                migrateMetadataFromVersion5ToVersion6();
                fromVersion = MEDIA_METADATA_VERSION_6;
            }

            if (MEDIA_METADATA_VERSION_6.equals(fromVersion)) {
                printLogIfLoggable(fromVersion, MEDIA_METADATA_VERSION_7);
                migrateMetadataFromVersion6ToVersion7();
                fromVersion = MEDIA_METADATA_VERSION_7;
            }

            if (MEDIA_METADATA_VERSION_7.equals(fromVersion)) {
                printLogIfLoggable(fromVersion, MEDIA_METADATA_VERSION_8);
                // The last step needs no reassignment because no later check reads fromVersion.
                migrateMetadataFromVersion7ToVersion8();
            }
        }
    }

    private void printLogIfLoggable(String fromVersion, String newVersion) {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Migrating metadata from version " + fromVersion +" to version " + newVersion);
        }
    }

    /**
     * Creates a fresh version-2 handler only to read its tables, then copies the main and excluded
     * tables separately. Each copy has its own transaction, so a failure on the excluded table
     * leaves the main table's copy in place.
     */
    private void migrateMetadataFromVersion2ToVersion3() {
        MediaMetadataVersion2 metadatav2 = createMediaMetadataVersion2();
        migrateMetadataFromVersion2ToVersion3(metadatav2.getMetadataTable(), getMetadataTable());
        migrateMetadataFromVersion2ToVersion3(metadatav2.getExcludedMetadataTable(), getExcludedMetadataTable());
    }

    /**
     * Opens both tables, but the transaction covers only the v3 table. Rows are inserted, not
     * merged with existing rows. On any exception, endTransaction runs without
     * setTransactionSuccessful and a RuntimeException is rethrown.
     */
    private void migrateMetadataFromVersion2ToVersion3(SQLTable tablev2, SQLTable tablev3) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "migrateMetadataFromVersion2ToVersion3 tablev2="+tablev2.getName() + " tablev3="+tablev3.getName());
        }
        QueryResult qr = null;
        try {
            tablev3.open();
            tablev2.open();
            tablev3.beginTransaction();
            // The map is built once per table pair, so column lookups by name happen once and not
            // once per row.
            Map<Integer,Integer> migrationMap = createMigrationMapFromVersion2ToVersion3(tablev2, tablev3);
            // The no-argument query returns every v2 tuple, including those marked deleted.
            qr = tablev2.query(); // Query all tuple from table v2
            while(qr.hasMoreElements()) {
                Tuple tuplev2 = qr.nextElement();
                // Columns that are not in the migration map, such as METADATA_ID and the
                // v4-and-later columns, keep whatever createNewRow gives them, so the v2 id is not
                // copied.
                Tuple tuplev3 = tablev3.createNewRow();

                migrateMetadataTupleFromVersion2ToVersion3(tuplev2, tuplev3, migrationMap);

                tablev3.insert(tuplev3);
            }

            tablev3.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to migrate metadata from version 2 to version 3", ex);
            throw new RuntimeException("Failed to migrate metadata from version 2 to version 3", ex);
        } finally {
            try {
                // Runs even after a failure, ending the transaction before the tables are closed.
                tablev3.endTransaction();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Transaction failed", ex);
            }

            // qr is still null if an open or the map build threw; the resulting
            // NullPointerException is swallowed by this empty catch.
            try {qr.close();} catch (Exception ex) {}
            try {tablev2.close();} catch (Exception ex) {}
            try {tablev3.close();} catch (Exception ex) {}
        }
    }

    /**
     * Keys are v3 column indexes and values are v2 column indexes. getColIndexOrThrow fails on any
     * missing column, which aborts the copy through the caller's catch. The v2 table must
     * therefore have an "order_date" column. The method is protected so subclasses can add
     * mappings for their extra columns.
     */
    protected Map<Integer, Integer> createMigrationMapFromVersion2ToVersion3(SQLTable tablev2, SQLTable tablev3) {
        Map<Integer,Integer> map = new HashMap<Integer, Integer>();
        map.put(tablev3.getColIndexOrThrow(METADATA_PARENT_FOLDER_ID), tablev2.getColIndexOrThrow(METADATA_PARENT_FOLDER_ID));
        map.put(tablev3.getColIndexOrThrow(METADATA_NAME), tablev2.getColIndexOrThrow(METADATA_NAME));
        map.put(tablev3.getColIndexOrThrow(METADATA_ITEM_PATH), tablev2.getColIndexOrThrow(METADATA_ITEM_PATH));
        map.put(tablev3.getColIndexOrThrow(METADATA_ITEM_REMOTE_URL), tablev2.getColIndexOrThrow(METADATA_ITEM_REMOTE_URL));
        map.put(tablev3.getColIndexOrThrow(METADATA_ITEM_ETAG), tablev2.getColIndexOrThrow(METADATA_ITEM_ETAG));
        map.put(tablev3.getColIndexOrThrow(METADATA_ITEM_REMOTE_DIRTY), tablev2.getColIndexOrThrow(METADATA_ITEM_REMOTE_DIRTY));
        map.put(tablev3.getColIndexOrThrow(METADATA_THUMBNAIL_PATH), tablev2.getColIndexOrThrow(METADATA_THUMBNAIL_PATH));
        map.put(tablev3.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_URL), tablev2.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_URL));
        map.put(tablev3.getColIndexOrThrow(METADATA_THUMBNAIL_ETAG), tablev2.getColIndexOrThrow(METADATA_THUMBNAIL_ETAG));
        map.put(tablev3.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_DIRTY), tablev2.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_DIRTY));
        map.put(tablev3.getColIndexOrThrow(METADATA_PREVIEW_PATH), tablev2.getColIndexOrThrow(METADATA_PREVIEW_PATH));
        map.put(tablev3.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_URL), tablev2.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_URL));
        map.put(tablev3.getColIndexOrThrow(METADATA_PREVIEW_ETAG), tablev2.getColIndexOrThrow(METADATA_PREVIEW_ETAG));
        map.put(tablev3.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_DIRTY), tablev2.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_DIRTY));
        // Creation date is not available in MEDIA_METADATA_VERSION_2, so use order date
        map.put(tablev3.getColIndexOrThrow(METADATA_CREATION_DATE), tablev2.getColIndexOrThrow("order_date"));
        // Modification date is not available in MEDIA_METADATA_VERSION_2, so use last modified
        map.put(tablev3.getColIndexOrThrow(METADATA_MODIFICATION_DATE), tablev2.getColIndexOrThrow(METADATA_LAST_MODIFIED_DATE));
        map.put(tablev3.getColIndexOrThrow(METADATA_LAST_MODIFIED_DATE), tablev2.getColIndexOrThrow(METADATA_LAST_MODIFIED_DATE));
        // Remote last modification date is not available in MEDIA_METADATA_VERSION_2, so use last modified
        map.put(tablev3.getColIndexOrThrow(METADATA_REMOTE_LAST_UPDATE), tablev2.getColIndexOrThrow(METADATA_LAST_MODIFIED_DATE));
        map.put(tablev3.getColIndexOrThrow(METADATA_SYNCHRONIZED), tablev2.getColIndexOrThrow(METADATA_SYNCHRONIZED));
        map.put(tablev3.getColIndexOrThrow(METADATA_DELETED), tablev2.getColIndexOrThrow(METADATA_DELETED));
        map.put(tablev3.getColIndexOrThrow(METADATA_DIRTY), tablev2.getColIndexOrThrow(METADATA_DIRTY));
        map.put(tablev3.getColIndexOrThrow(METADATA_DIRTY_CONTENT), tablev2.getColIndexOrThrow(METADATA_DIRTY_CONTENT));
        map.put(tablev3.getColIndexOrThrow(METADATA_SIZE), tablev2.getColIndexOrThrow(METADATA_SIZE));
        map.put(tablev3.getColIndexOrThrow(METADATA_GUID), tablev2.getColIndexOrThrow(METADATA_GUID));
        map.put(tablev3.getColIndexOrThrow(METADATA_MIME), tablev2.getColIndexOrThrow(METADATA_MIME));
        map.put(tablev3.getColIndexOrThrow(METADATA_UPLOAD_CONTENT_STATUS), tablev2.getColIndexOrThrow(METADATA_UPLOAD_CONTENT_STATUS));
        map.put(tablev3.getColIndexOrThrow(METADATA_IGNORE_PREVIEW), tablev2.getColIndexOrThrow(METADATA_IGNORE_PREVIEW));
        map.put(tablev3.getColIndexOrThrow(METADATA_UPLOAD_PERMANENT_ERRORS), tablev2.getColIndexOrThrow(METADATA_UPLOAD_PERMANENT_ERRORS));
        map.put(tablev3.getColIndexOrThrow(METADATA_SYNC_STATUS), tablev2.getColIndexOrThrow(METADATA_SYNC_STATUS));
        map.put(tablev3.getColIndexOrThrow(METADATA_EXPORTED), tablev2.getColIndexOrThrow(METADATA_EXPORTED));
        return map;
    }

    /**
     * For each v3 index, the field is copied from the mapped v2 index. When the v2 tuple does not
     * define that field, null is stored instead of failing.
     */
    private void migrateMetadataTupleFromVersion2ToVersion3(Tuple tuplev2, Tuple tuplev3, Map<Integer, Integer> migrationMap) throws IOException {
        for(Integer indexv3 : migrationMap.keySet()) {
            tuplev3.setField(indexv3, tuplev2.getFieldOrNullIfUndefined(migrationMap.get(indexv3)));
        }
    }

    /**
     * Adds the v4 text column to both tables; each call opens, alters and closes its own table.
     */
    private void migrateMetadataFromVersion3ToVersion4() {
        addColumnToTable(getMetadataTable(), METADATA_ORIGIN, "text");
        addColumnToTable(getExcludedMetadataTable(), METADATA_ORIGIN, "text");
    }
    
    /**
     * Empty hook: version 5 changes nothing here, but the step still runs so the chain can advance
     * to 6.
     */
    protected void migrateMetadataFromVersion4ToVersion5() {
    }
    
    /**
     * When a subclass supplies a default media type, the column is added with that default.
     * Otherwise it is added with no default value.
     */
    protected void migrateMetadataFromVersion5ToVersion6() {
        String defaultMediaType = getMediaTypeDefaultValue();
        if (defaultMediaType != null) {
            // we must have a default value
            addColumnToTable(getMetadataTable(), METADATA_MEDIA_TYPE, "text", defaultMediaType);
            addColumnToTable(getExcludedMetadataTable(), METADATA_MEDIA_TYPE, "text", defaultMediaType);
        } else {
            // we are not changing existing data with default values
            addColumnToTable(getMetadataTable(), METADATA_MEDIA_TYPE, "text");
            addColumnToTable(getExcludedMetadataTable(), METADATA_MEDIA_TYPE, "text");
        }
    }

    /**
     * The "long" column type here matches type 1 in META_DATA_COL_TYPES_7.
     */
    protected void migrateMetadataFromVersion6ToVersion7() {
        addColumnToTable(getMetadataTable(), METADATA_FAVORITE, "long");
        addColumnToTable(getExcludedMetadataTable(), METADATA_FAVORITE, "long");
    }
    
    protected void migrateMetadataFromVersion7ToVersion8() {
        addColumnToTable(getMetadataTable(), METADATA_OWNER, "text");
        addColumnToTable(getExcludedMetadataTable(), METADATA_OWNER, "text");
    }
    
    /**
     * Adds a column to a table.
     *
     * @param table the table
     * @param columnName the name of the column
     * @param columnType the type of the column
     */
    protected void addColumnToTable(SQLTable table, String columnName, String columnType) {
        // Failures are logged and swallowed, so the upgrade chain goes on to later steps even if
        // this column was not added. If addColumn throws, endTransaction runs without
        // setTransactionSuccessful. endTransaction and close share one try, so an exception from
        // endTransaction skips close.
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Adding column "+columnName+" to table "+table.getName());
        }
        try{
            table.open();
            table.beginTransaction();
            table.addColumn(columnName, columnType);
            table.setTransactionSuccessful();
        } catch (Exception ex) {
            if(Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot migrate notification schema for table " + table.getName(), ex);
            }
        } finally {
            try {
                table.endTransaction();
                table.close();
            } catch (Exception ex) {}
        }
    }

    /**
     * Adds a column to a table.
     *
     * @param table the table
     * @param columnName the name of the column
     * @param columnType the type of the column
     * @param defaultValue default value for table column
     */
    protected void addColumnToTable(SQLTable table, String columnName, String columnType, String defaultValue) {
        // Same flow as the three-argument version, but it passes defaultValue to addColumn; errors
        // are also logged and swallowed.
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Adding column "+columnName+" to table "+table.getName());
        }
        try{
            table.open();
            table.beginTransaction();
            table.addColumn(columnName, columnType, defaultValue);
            table.setTransactionSuccessful();
        } catch (Exception ex) {
            if(Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot migrate notification schema for table " + table.getName(), ex);
            }
        } finally {
            try {
                table.endTransaction();
                table.close();
            } catch (Exception ex) {}
        }
    }


    /**
     * Factory used both to check for and run the legacy upgrade and to read the v2 tables.
     * Subclasses can supply their own handler, and upgradeMetadata checks for null only in its
     * legacy branch.
     */
    protected MediaMetadataVersion2 createMediaMetadataVersion2() {
        return new MediaMetadataVersion2(sourceTag);
    }

    /**
     * Null means migrateMetadataFromVersion5ToVersion6 adds media_type with no default; subclasses
     * return a value to have it passed to addColumn as the column default.
     */
    protected String getMediaTypeDefaultValue() {
        return null;
    }
}
