/*
 * Receives the user's folders from the server and mirrors them into the folders table; the init
 * methods leave nothing to send, so changes only flow from the server. Each server folder arrives
 * as a FolderSyncItem that keeps its whole JSON object, and addItem, updateItem and deleteItem
 * each open the table, write or remove one row (through fillTuple for writes), and close it in a
 * finally block. createSapiRemoteItemsRetriever stores the handler it is given, and endSync reuses
 * that stored handler to resolve parents, so resolution runs only if a retriever was created
 * earlier in the sync. The parent column is filled from a guid lookup at the moment each folder is
 * written.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiRemoteItemsAggressiveRetriever;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.SapiSyncItem;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.BaseSyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * One way sync (from the server) of the user's folders (SAPI media/folder) into the folders
 * table. A folder whose parent is not known yet gets the parent id FOLDER_ID_UNKNOWN, resolved
 * with the server when the sync ends; a folder without parent is a top folder.
 */
public class FolderSyncSource extends BaseSyncSource implements SapiSyncSource {

    private static final String TAG_LOG = FolderSyncSource.class.getSimpleName();

    /** The remote URI and the tag the server lists the folders under. */
    private static final String FOLDER_REMOTE_URI = "folder";
    private static final String FOLDERS_DATA_TAG = "folders";

    /** The JSON fields of a folder. */
    private static final String JSON_ID = "id";
    private static final String JSON_NAME = "name";
    private static final String JSON_MAGIC = "magic";
    private static final String JSON_DEVICE_NAME = "devicename";
    private static final String JSON_STATUS = "status";
    private static final String JSON_DATE = "date";
    private static final String JSON_PARENT = "folder";

    private final Folders folders;
    private final Table table;
    /**
     * Stays null until createSapiRemoteItemsRetriever runs; while it is null, endSync skips parent
     * resolution.
     */
    private SapiSyncHandler sapiSyncHandler;

    /**
     * @param controller the controller of the application (the server is reached through the
     *        sync manager's handler)
     */
    public FolderSyncSource(SourceConfig config, Folders folders, Controller controller) {
        super(config);
        this.folders = folders;
        this.table = folders.getTable();
    }

    @Override
    public boolean exchangesBinaries() {
        return false;
    }

    @Override
    public SapiSyncItem createSyncItem(String key, String type, char state, String parent,
            JSONObject jOb, String serverUrl) throws JSONException {
        // The JSON is kept whole so that fillTuple can read every field when the item is stored;
        // serverUrl is not used.
        return new FolderSyncItem(key, type, state, parent, jOb);
    }

    @Override
    public SapiRemoteItemsRetriever createSapiRemoteItemsRetriever(SapiSyncHandler syncHandler) {
        this.sapiSyncHandler = syncHandler;
        return new SapiRemoteItemsAggressiveRetriever(syncHandler, FOLDER_REMOTE_URI, FOLDERS_DATA_TAG);
    }

    /**
     * Returns the local id of the folder with the given server id, or null.
     */
    @Override
    public String getItemLuid(String guid) {
        long id = folders.retrieveFolderIdFromGuid(guid);
        // Any negative id from the lookup is reported as null, meaning no local folder; an id of
        // 42 is returned as "42".
        return id >= 0 ? String.valueOf(id) : null;
    }

    /**
     * Folders are not filtered by origin.
     */
    @Override
    public Vector<String> getSupportedOrigins() {
        return new Vector<String>();
    }

    /** Folders have no thumbnails. */
    @Override
    public String getThumbnailPathForItem(Tuple item) {
        return null;
    }

    /** Folders have no previews. */
    @Override
    public String getPreviewPathForItem(Tuple item) {
        return null;
    }

    @Override
    protected int addItem(SyncItem item) throws SyncException {
        try {
            table.open();
            // The row key only exists after the insert, so the item's key is set to it afterwards
            // and becomes the local id later operations use.
            Tuple tuple = table.createNewRow();
            fillTuple(tuple, ((FolderSyncItem) item).json);
            table.insert(tuple);
            item.setKey(String.valueOf(tuple.getKey()));
            return 0;
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot add folder " + item.getKey(), ex);
            // Any failure, including a cast failure for an item that is not a FolderSyncItem, is
            // reported as a NonBlockingSyncException with code 10.
            throw new NonBlockingSyncException(10, "Cannot update folders table");
        } finally {
            closeTable();
        }
    }

    @Override
    protected int updateItem(SyncItem item) throws SyncException {
        try {
            table.open();
            // The key must be a decimal local id, such as the one set by addItem; a malformed key
            // throws and is reported like other failures. fillTuple rewrites every mapped column,
            // so a field missing from the JSON resets that column to its default rather than
            // keeping the old value.
            Tuple tuple = table.createNewRow(Long.valueOf(item.getKey()));
            fillTuple(tuple, ((FolderSyncItem) item).json);
            table.update(tuple);
            return 0;
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot update folder " + item.getKey(), ex);
            throw new NonBlockingSyncException(10, "Cannot update folders table");
        } finally {
            closeTable();
        }
    }

    @Override
    public int deleteItem(String key) throws SyncException {
        try {
            table.open();
            table.delete(Long.valueOf(key));
            return 0;
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot delete folder " + key, ex);
            throw new NonBlockingSyncException(10, "Cannot update folders table");
        } finally {
            closeTable();
        }
    }

    /**
     * Resolves with the server the parents still unknown.
     */
    @Override
    public void endSync() throws SyncException {
        // The base class finishes its own end of sync first; parent resolution then runs against
        // the table as it stands after all writes.
        super.endSync();
        if (sapiSyncHandler != null) {
            ParentResolver.ResolverInfo resolverInfo = new ParentResolver.ResolverInfo(
                    JSON_ID, JSON_PARENT, createSapiRemoteItemsRetriever(sapiSyncHandler));
            new ParentResolver(folders).resolveUnknownParentsForChildren(folders, resolverInfo);
        }
    }

    /** Nothing is sent to the server. */
    @Override
    protected void initAllItems() throws SyncException {
    }

    @Override
    protected void initNewItems() throws SyncException {
    }

    @Override
    protected void initUpdItems() throws SyncException {
    }

    @Override
    protected void initDelItems() throws SyncException {
    }

    @Override
    protected SyncItem getItemContent(SyncItem syncItem) throws SyncException {
        // The item already holds its full JSON, so there is no separate content to load.
        return syncItem;
    }

    /**
     * Writes the folder described by the server into the row.
     */
    private void fillTuple(Tuple tuple, JSONObject json) {
        // A missing id, device name or status is stored as null, a missing name as "" and a
        // missing date as 0.
        tuple.setField(table.getColIndexOrThrow(Folders.FOLDER_GUID), json.optString(JSON_ID, null));
        tuple.setField(table.getColIndexOrThrow(Folders.FOLDER_NAME), json.optString(JSON_NAME, ""));
        tuple.setField(table.getColIndexOrThrow(Folders.FOLDER_DEVICE_NAME), json.optString(JSON_DEVICE_NAME, null));
        tuple.setField(table.getColIndexOrThrow(Folders.FOLDER_STATUS), json.optString(JSON_STATUS, null));
        tuple.setField(table.getColIndexOrThrow(Folders.FOLDER_LAST_UPDATE), Long.valueOf(json.optLong(JSON_DATE, 0)));
        // The type is decided only by the magic flag; a missing flag gives a normal folder.
        tuple.setField(table.getColIndexOrThrow(Folders.FOLDER_TYPE),
                Long.valueOf(json.optBoolean(JSON_MAGIC, false) ? Folders.FOLDER_TYPE_MAGIC : Folders.FOLDER_TYPE_NORMAL));
        tuple.setField(table.getColIndexOrThrow(Folders.FOLDER_PARENT_ID), Long.valueOf(getParentId(json)));
        // Rows written from the server are marked as synchronized, not dirty and not deleted.
        tuple.setField(table.getColIndexOrThrow(Folders.FOLDER_SYNCHRONIZED), Long.valueOf(1));
        tuple.setField(table.getColIndexOrThrow(Folders.FOLDER_DIRTY), Long.valueOf(0));
        tuple.setField(table.getColIndexOrThrow(Folders.FOLDER_DELETED), Long.valueOf(0));
    }

    /**
     * The local id of the parent: FOLDER_ID_NONE without parent, FOLDER_ID_UNKNOWN when the
     * parent is not in the table yet.
     */
    private long getParentId(JSONObject json) {
        String parentGuid = json.optString(JSON_PARENT, null);
        // Both a missing and an empty parent field make a top folder; for example "folder": ""
        // gives FOLDER_ID_NONE.
        if (StringUtil.isNullOrEmpty(parentGuid)) {
            return Folders.FOLDER_ID_NONE;
        }
        // The result depends on whether the parent row is already stored, so the order of folders
        // in the response matters until the resolver in endSync runs.
        return folders.retrieveFolderIdFromGuid(parentGuid);
    }

    private void closeTable() {
        try {
            // Close errors are ignored so they cannot replace the result or the exception of the
            // operation in progress.
            table.close();
        } catch (Exception e) {
        }
    }

    /**
     * A folder received from the server.
     */
    private static class FolderSyncItem extends SapiSyncItem {

        private final JSONObject json;

        FolderSyncItem(String key, String type, char state, String parent, JSONObject json) {
            super(key, type, state, parent);
            this.json = json;
        }

        @Override
        public String getName() {
            // The same "" default that fillTuple stores for a missing name.
            return json.optString(JSON_NAME, "");
        }

        @Override
        public long getContentSize() {
            // Folders carry no binary content, which matches exchangesBinaries returning false.
            return 0;
        }

        @Override
        public String getItemMediaType() {
            // Every folder reports the remote URI as its media type.
            return FOLDER_REMOTE_URI;
        }

        @Override
        public long getLastModified() {
            // The same 0 default that fillTuple stores for a missing date.
            return json.optLong(JSON_DATE, 0);
        }
    }
}
