/*
 * Wraps the SQL "folders" table, keyed on its first column and indexed on guid, and turns its rows
 * into Folder objects. Lookups go by id, type, guid or device name, and each one goes through
 * createFolderFromTuple. Every method opens the shared table itself and closes the result and the
 * table in finally, so callers need no setup order. An IOException is logged and turned into a
 * null or sentinel result instead of being thrown. getMetadataIdsFromList collects the ids of
 * folders matching a name pattern plus all their descendants, found through repeated parent_id
 * queries.
 */
package com.gallavio.client.source;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Folders are their own children: the FolderChildren methods point back at this same table, using
 * parent_id to link a child to its parent folder's _id.
 */
public class Folders implements FolderChildren {

    private static final String TAG_LOG = Folders.class.getSimpleName();

    /**
     * Sentinel ids. retrieveFolderWithId returns null for both without querying,
     * retrieveFolderIdFromGuid returns FOLDER_ID_UNKNOWN when no row matches, and the in-memory
     * root uses NONE as its id and UNKNOWN as its parent.
     */
    public static final long FOLDER_ID_NONE  = -1;
    public static final long FOLDER_ID_UNKNOWN  = -2;

    /**
     * Values kept in the type column; retrieveMagicFolder and retrieveOfflineFolder look rows up
     * by these.
     */
    public static final long FOLDER_TYPE_NORMAL  = 0;
    public static final long FOLDER_TYPE_MAGIC   = 1;
    public static final long FOLDER_TYPE_OFFLINE = 2;

    public static final String FOLDER_ID            = "_id"; // Primary Key
    public static final String FOLDER_NAME          = "name";
    public static final String FOLDER_DEVICE_NAME   = "device_name";
    public static final String FOLDER_STATUS        = "status";
    public static final String FOLDER_GUID          = "guid";
    // media type are concatenated on this field
    public static final String FOLDER_MEDIA_TYPES   = "media_types";
    private static final char SEP = (char)31; // US - Unit Separator
    public static final String FOLDER_LAST_UPDATE   = "last_update";
    public static final String FOLDER_TYPE          = "type";
    public static final String FOLDER_PARENT_ID     = "parent_id";
    public static final String FOLDER_DELETED       = "deleted";
    public static final String FOLDER_SYNCHRONIZED  = "synchronized";
    public static final String FOLDER_DIRTY         = "dirty";

    /**
     * Order matters: the constructor passes 0 as the key column index, so _id must stay first, and
     * COL_TYPES must stay aligned with this array.
     */
    protected static final String[] COL_NAMES = new String[] {
        FOLDER_ID, FOLDER_NAME, FOLDER_DEVICE_NAME, FOLDER_MEDIA_TYPES, FOLDER_STATUS,
        FOLDER_GUID, FOLDER_LAST_UPDATE, FOLDER_TYPE, FOLDER_PARENT_ID,
        FOLDER_SYNCHRONIZED, FOLDER_DIRTY, FOLDER_DELETED
    };
    
    /**
     * One entry per column of COL_NAMES, in the same order (twelve each), handed together with the
     * names to createTable.
     */
    protected static final int[] COL_TYPES = new int[] {
        1, 2, 0,
        0, 0, 0,
        1, 1, 1,
        1, 1, 1
    };

    /**
     * Shared by every method here; each call opens it and closes it again around its own work.
     */
    protected SQLTable table;

    // not saved to store 
    private static Folder rootFolder;

    public Folders() {
        // The key is the first column (_id)
        table = (SQLTable) PlatformFactory.createTable("folders",
            COL_NAMES, COL_TYPES, 0, true);

        // Done at construction so retrieveFolderIdFromGuid's filter on guid can use the index from
        // the first lookup.
        createIndexes();
    }
    
    /**
     * IF NOT EXISTS makes repeated construction harmless. The inner finally closes the table even
     * when execSQL fails, and any failure is only logged, leaving the table usable without the
     * index.
     */
    protected void createIndexes() {
        try {
            table.open();
            try {
                // Create an index to optimize queries based on the folder guid
                table.execSQL("CREATE INDEX IF NOT EXISTS " + table.getName() +
                        "_guid_index ON " + table.getName() + "(guid);");
            } finally {
                table.close();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to create guid index on table: " +
                    table.getName());
        }
    }

    public Table getTable() {
        return table;
    }

    /**
     * Returns the children table for the folder
     */
    @Override
    public Table getChildrenTable() {
        return getTable();
    }

    /**
     * Returns the column used to store the parent folder id of the item
     */
    @Override
    public String getParentFolderIdColumn() {
        return FOLDER_PARENT_ID;
    }
    /**
     * Returns the column used to store the id of the item
     */
    @Override
    public String getChildIdColumn() {
        return FOLDER_ID;
    }

    /**
     * Returns the column used to store the guid of the item
     */
    @Override
    public String getGuidColumn() {
        return FOLDER_GUID;
    }

    // To get a folder using id
    public Folder retrieveFolder(long folderId) {
        return retrieveFolderWithId(folderId);
    }

    // To get the magic folder
    public Folder retrieveMagicFolder() {
        return retrieveFolderWithType(FOLDER_TYPE_MAGIC);
    }

    // To get the offline folder
    public Folder retrieveOfflineFolder() {
        return retrieveFolderWithType(FOLDER_TYPE_OFFLINE);
    }

    /**
     * Precondition: ids below zero are never queried. The two sentinels return null quietly, and
     * other negatives are logged first. Otherwise the first row matching the key becomes the
     * Folder, with null when no row exists or the query throws.
     */
    private Folder retrieveFolderWithId(long folderId) {
        if (folderId == FOLDER_ID_NONE || folderId == FOLDER_ID_UNKNOWN) {
            // No such folder
            return null;
        } else if (folderId < 0) {
            // Not a valid id
            Log.debug(TAG_LOG, "MAGICFOLEDR - folder id is < 0 and is " + folderId);
            return null;
        }

        Folder folder = null;
        QueryResult qr = null;
        try {
            table.open();
            qr = table.query(table.createQueryFilter(folderId));
            if (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                folder = createFolderFromTuple(item);
            } else {
                // No row found
                Log.error(TAG_LOG, "Cannot find folder with id: " + folderId);
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve folder with id: " + folderId, ex);
        } finally {
            // qr is still null when open or query threw, so it is only closed when it exists.
            if (qr != null) {
                qr.close();
            }
            // A failure to close is swallowed so that a folder already read is still returned.
            try {
                table.close();
            } catch (IOException ex) {};
        }

        return folder;
    }

    /**
     * Returns a Folder built from the first row whose type column holds folderType. Any further
     * matching rows are ignored. It returns null when nothing matches or an IOException occurs.
     */
    private Folder retrieveFolderWithType(long folderType) {
        Folder folder = null;
        QueryResult qr = null;
        try {
            table.open();

            QueryFilter qf = table.createQueryFilter();

            qf.setValueFilter(table.getColIndexOrThrow(FOLDER_TYPE), true, 0, folderType);

            qr = table.query(qf);

            if (qr.hasMoreElements()) {
                // This folder is already in the store
                Tuple item = qr.nextElement();
                folder = createFolderFromTuple(item);
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to magic folder", ex);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException ex) {};
        }

        return folder;
    }

    /**
     * No separate not-found check is needed: an unknown guid yields -2 (FOLDER_ID_UNKNOWN), and
     * retrieveFolderWithId returns null for it without running a query.
     */
    public Folder retrieveFolderFromGuid(String folderGuid) {
        long folderId = retrieveFolderIdFromGuid(folderGuid);
        return retrieveFolder(folderId);
    }

    /**
     * Returns an empty Vector when no folder has that device name, but null when the query fails,
     * so callers must handle both.
     */
    public Vector<Folder> retrieveFoldersWithDeviceName(String deviceName) {
        Vector<Folder> folderList = new Vector<Folder>();
        Folder folder = null;
        QueryResult qr = null;

        try {
            table.open();
            QueryFilter qf = table.createQueryFilter();
            qf.setValueFilter(table.getColIndexOrThrow(FOLDER_DEVICE_NAME), true, 0, deviceName);
            qr = table.query(qf);

            while(qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                folder = createFolderFromTuple(item);
                folderList.add(folder);
            }

        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to query for folder with given device name", ex);
            folderList = null;
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException ex) {};
        }

        return folderList;
    }

    /**
     * Only _id is projected, and the first matching row wins if several share a guid.
     * FOLDER_ID_UNKNOWN is returned when none matches or on IOException.
     */
    public long retrieveFolderIdFromGuid(String folderGuid) {
        long folderId = FOLDER_ID_UNKNOWN;
        
        QueryResult qr = null;
        try {
            table.open();

            QueryFilter qf = table.createQueryFilter();

            qf.setValueFilter(table.getColIndexOrThrow(FOLDER_GUID), true, 0, folderGuid);

            qf.setProjection(new String[]{ FOLDER_ID });
            
            qr = table.query(qf);

            if (qr.hasMoreElements()) {
                // This folder is already in the store
                Tuple item = qr.nextElement();
                // Field 0 is the id because the projection holds only FOLDER_ID.
                folderId = item.getLongField(0);
            } else {
                // No row found
                Log.error(TAG_LOG, "Cannot find folder with guid: " + folderGuid);
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve folder with guid: " + folderGuid, ex);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException ex) {};
        }

        return folderId;
    }

    /**
     * Reads every column by name, so the tuple must carry all of them. Undefined string columns
     * become null. Long columns are applied only when defined, so Folder keeps its own defaults
     * for absent ones.
     */
    public static Folder createFolderFromTuple(Tuple item) {
        String name = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(Folders.FOLDER_NAME));
        String deviceName = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(Folders.FOLDER_DEVICE_NAME));
        String mediaTypesString = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(Folders.FOLDER_MEDIA_TYPES));
        String status = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(Folders.FOLDER_STATUS));
        String guid = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(Folders.FOLDER_GUID));
        Long lastUpdate = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow(Folders.FOLDER_LAST_UPDATE));
        Long type = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow(Folders.FOLDER_TYPE));
        Long parentId = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow(Folders.FOLDER_PARENT_ID));

        // The key holds the _id column, which is why it is cast to Long.
        long id = ((Long)item.getKey()).longValue();
        Folder folder = new Folder(id, name);
        folder.setDeviceName(deviceName);
        // A null media_types column gives null media types rather than an empty array.
        folder.setMediaTypes(splitValues(mediaTypesString));
        folder.setStatus(status);
        folder.setGuid(guid);
        if (lastUpdate != null) {
            folder.setLastUpdate(lastUpdate.longValue());
        }
        if (type != null) {
            folder.setType(type.longValue());
        }
        if (parentId != null) {
            folder.setParentId(parentId.longValue());
        }

        return folder;
    }

    /**
     * Null or empty input returns null, so the column stays unset. For example, {"image","video"}
     * becomes "image", SEP, "video" as one string.
     */
    public static String joinValues(String[] mediaTypes) {
        // Concatenate all the media types.
        if (mediaTypes == null || mediaTypes.length == 0) {
            return null;
        }
        return StringUtil.join(Arrays.asList(mediaTypes), String.valueOf(SEP));
    }

    /**
     * Inverse of joinValues; null gives null. No media type may contain SEP, or it would come back
     * split in two.
     */
    public static String[] splitValues(String mediaTypes) {
        if (mediaTypes == null) {
            return null;
        }
        return StringUtil.split(mediaTypes, String.valueOf(SEP));
    }

    /**
     * Lazily built once and kept in a static field, so every Folders instance shares it. It is
     * never written to the table, and its id FOLDER_ID_NONE makes retrieveFolder return null for
     * it.
     */
    public static Folder createOrRetrieveFolderRoot() {
        if (rootFolder == null) {
            rootFolder = new Folder(FOLDER_ID_NONE, "Folders");
            rootFolder.setDeviceName("");
            rootFolder.setMediaTypes(splitValues(""));
            rootFolder.setStatus("");
            rootFolder.setGuid("");
            rootFolder.setType(FOLDER_TYPE_NORMAL);
            rootFolder.setParentId(FOLDER_ID_UNKNOWN);
        }
        return rootFolder;
    }

    /**
     * Create a list of folders ids from a constraint
     *
     * @param constrain
     * @return
     */
    public List<Long> getMetadataIdsFromList(String constrain) {
        // Each matching id is followed directly by its descendants, depth first. A folder that
        // matches and also descends from another match appears more than once. The result is empty
        // when table is null or the first query fails.
        List<Long> ids = new ArrayList<Long>();
        if (table != null) {
            QueryResult results = null;
            // Wraps the text for a substring match, so "trip" becomes "%trip%". Because of the
            // ESCAPE clause below, a caller wanting a literal % or _ must prefix it with a
            // backslash.
            String constraint = "%" + constrain + "%";

            try {
                table.open();

                // Get all the folders whose name contains the constraint
                String where = FOLDER_NAME + " LIKE ? ESCAPE \'\\\' ";

                // A distinct query on the raw where clause, with the pattern bound as an argument
                // instead of being pasted into the SQL.
                results = table.query(
                        new String[] {FOLDER_ID}, /* projection */
                        null, /* QueryFilter */
                        where, /* where */
                        new String[] {constraint}, /* args */
                        null, /* group by */
                        null, /* having */
                        null, /* order by */
                        null, null, /* limit, offset */
                        true /* isDistinct */
                        );
                while (results.hasMoreElements()) {
                    Tuple t = results.nextElement();
                    long id = t.getLongField(t.getColIndexOrThrow(FOLDER_ID));                   
                    ids.add(id);
                    // Add all folder children
                    getChildId(ids, id);
                }

            } catch (IOException e) {
                Log.error(TAG_LOG, "Failed to retrieve folder ids for constraint: " + constrain, e);

            } finally {
                try {
                    table.close();
                } catch (IOException ioe) {}

                // results is null if open or query threw; the resulting exception is caught here
                // along with close errors.
                try {
                    results.close();
                } catch (Exception e) {
                }
            }
        }

        return ids;
    }

    /**
     * Appends each direct child's id and then recurses into it, so recursion depth follows folder
     * nesting depth. Every level opens and closes the table on its own.
     */
    private void getChildId(List<Long> ids, long parentId) {
        QueryResult qr = null;

        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            filter.setValueFilter(table.getColIndexOrThrow(FOLDER_PARENT_ID),
                    true, 0, parentId);

            filter.setProjection(new String[] { FOLDER_ID,
                    FOLDER_NAME });

            qr = table.query(filter);

            while (qr.hasMoreElements()) {

                Tuple item = qr.nextElement();

                long id = item.getLongField(table
                        .getColIndexOrThrow(FOLDER_ID));
                ids.add(id);

                // Add all folder children
                getChildId(ids, id);
            }

        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve child folder ids of: " + parentId, ex);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException ex) {
            }
        }
    }
}
