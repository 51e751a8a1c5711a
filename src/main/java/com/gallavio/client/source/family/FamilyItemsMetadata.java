/*
 * Holds client-side metadata for family items in one SQL table, "family_metadata", kept in a
 * static field shared by all instances. The first constructor call creates the table and adds a
 * guid index; later instances reuse the same table, and setMetadataTable can swap it out. Reads go
 * through MediaMetadataUtils helpers. Each write opens the table, performs one insert, update,
 * delete or reset, logs any failure and closes the table, so write errors never reach the caller.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

/**
 * It contains the table (actually a SQL table) where the local 
 * client metadata are saved for the family items.
 */
public class FamilyItemsMetadata {
    
    private static final String TAG_LOG = FamilyItemsMetadata.class.getSimpleName();
    
    public static final String METADATA_ID = "_id";
    
    public static final String METADATA_POSTING_DATE = "posting_date"; 
    
    /**
     * Matched to METADATA_COL_TYPES by position; both arrays must keep the same length and order
     * when a column is added.
     */
    private static final String[] METADATA_COL_NAMES = new String[]{
        "_id",
        "parent_folder_id",
        "name",
        "item_path",
        "item_remote_url",
        "item_etag",
        "item_remote_dirty",
        "thumbnail_path",
        "thumbnail_remote_url",
        "thumbnail_etag",
        "thumbnail_remote_dirty",
        "preview_path",
        "preview_remote_url",
        "preview_etag",
        "preview_remote_dirty",
        "creation_date",
        "modification_date",
        "last_modified",
        "remote_last_update",
        "synchronized",
        "deleted",
        "dirty",
        "dirty_content",
        "size",
        "guid",
        "mime",
        "upload_content_status",
        "ignore_preview",
        "upload_permanent_errors",
        "sync_status",
        "exported",
        "exif_width",
        "exif_height",
        "exif_device_model",
        "exif_device_maker",
        "duration",
        "media_type",
        "owner",
        "posting_date", 
        "exif_orientation",
        "origin"
    };
    private static final int[] METADATA_COL_TYPES = new int[]{
        1, 
        1,
        0,
        0,
        0,
        0,
        1,
        0,
        0,
        0,
        1,
        0,
        0,
        0,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        0,
        0,
        1,
        1,
        1,
        1,
        0,
        1,
        1,
        0,
        0,
        1,
        0,
        0,
        1, 
        0,
        0
    };
    
    /**
     * Static, so every FamilyItemsMetadata instance, and the static helpers' callers, work on the
     * same table.
     */
    protected static SQLTable table = null;
        
    /**
     * Creates the table and its index only while the shared field is still null; once it is set,
     * by this method or by setMetadataTable, nothing is created.
     */
    synchronized private void getInstance() {
        if (table == null) {
            table = (SQLTable)PlatformFactory.createTable("family_metadata", METADATA_COL_NAMES, METADATA_COL_TYPES, 0, true);
            createIndexes();
        }
    }
    
    /**
     * Creates additional indexes in case the table has been already created.
     */
    protected void createIndexes() {
        // IF NOT EXISTS makes repeated calls harmless; the guid index supports getItemWithGuid
        // lookups.
        try {
            table.open();
            try {
                // Create an index on the guid column.
                table.execSQL("CREATE INDEX IF NOT EXISTS " + table.getName() + "_guid_index ON " + table.getName() + "(" + "guid" + ");");
            } finally {
                table.close();
            }
        } catch (Exception ex) {
            // A failure is logged without the exception, and the table remains usable without the
            // index.
            Log.error(TAG_LOG, "Failed to create guid index on table: " + table.getName());
        }
    }
    
    public FamilyItemsMetadata() {
        getInstance();
    }
    
    public Tuple getItem(Long itemId) {
        return MediaMetadataUtils.retrieveItemTuple(itemId, table);
    }
    
    public Tuple getItemWithGuid(String guid) {
        return MediaMetadataUtils.findItemWithValue("guid", guid, table);
    }
    
    public Tuple getItemWithName(String name) {
        return MediaMetadataUtils.findItemWithValue("name", name, table);
    }
    
    public String getOwner(Long itemId) {
        Tuple item = getItem(itemId);
        // Returns null both when the item does not exist and when its owner column is undefined.
        return item != null ? item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("owner")) :
                              null;
    }

    /**
     * Unlike the instance methods, these static helpers read from whatever table is passed in
     * rather than from the shared one.
     */
    public static String getItemMediaType(Long itemId, Table metadata) {
        Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
        return item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("media_type"));
    }
    
    public static Long getItemPostingDate(Long itemId, Table metadata) {
        Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
        return item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow(FamilyItemsMetadata.METADATA_POSTING_DATE));
    }
    
    public boolean isOwnedBy(Long itemId, String username) {
        String owner = getOwner(itemId);
        // Returns false if either the stored owner or the given username is null, so an unknown
        // owner never matches.
        return owner != null && username != null && owner.equals(username);
    }

    public boolean exists(Long itemId) {
        return getItem(itemId) != null;
    }
    
    public void addItem(Tuple item) {
        try {
            table.open();
            table.insert(item);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add item to family table", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
                // ignore
            }            
        }
    }
    
    public void updateItem(Tuple item) {
        // The single-argument form always notifies table observers.
        updateItem(item, true);
    }
    
    public void updateItem(Tuple item, boolean notifyObservers) {
        try {
            table.open();
            table.update(item, notifyObservers);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update item to family table", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
                // ignore
            }            
        }
    }
    
    public void deleteItem(Long itemKey) {
        try {
            table.open();
            // Deletes by row key, the same key that getItem and exists take.
            table.delete(itemKey);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update item to family table", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
                // ignore
            }            
        }
    }
    
    public Tuple createEmptyTuple() {
        return table.createNewRow();
    }
    
    public void reset() {
        try {
            table.open();
            table.reset();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to reset family table", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
                // ignore
            }            
        }
    }
    
    public SQLTable getMetadataTable() {
        return table;
    }

    /**
     * Replaces the table for all instances; because the field is then non-null, later constructors
     * neither create a table nor add the guid index.
     */
    public static void setMetadataTable(SQLTable mediaTable) {
        table = mediaTable;
    }
}
