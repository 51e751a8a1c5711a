/*
 * Fills in the parent folder of child rows that the parent filter selects against
 * Folders.FOLDER_ID_UNKNOWN, by asking the server about those items.
 * resolveUnknownParentsForChildren scans the children table and gathers guid-to-id pairs in
 * batches of up to METADATA_DOWNLOAD_LIMIT. Each batch goes to getRemoteItems, which fetches the
 * remote entries through the SapiRemoteItemsRetriever in ResolverInfo and extracts each item's
 * parent guid. Folders then maps that guid to a local folder id, and every known id is written
 * back with one bulkOperations call per batch. Exceptions from the scan and from the server are
 * logged, not passed to the caller.
 */
package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

/**
 * Resolve the unknown parents of a folder children table content.
 */
public class ParentResolver {

    private static final String TAG_LOG = ParentResolver.class.getSimpleName();

    /**
     * A batch is sent as soon as the map holds this many distinct guids. With 250 matching rows,
     * the server receives batches of 100, 100 and 50.
     */
    private static final int METADATA_DOWNLOAD_LIMIT = 100;

    /**
     * Maps a parent guid from the server to a local folder id; FOLDER_ID_UNKNOWN means no match.
     */
    private final Folders folders;

    public ParentResolver(Folders folders) {
        this.folders = folders;
    }

    public void resolveUnknownParentsForChildren(FolderChildren children, ResolverInfo resolverInfo) {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Resolving unknown parents");
        }

        Table childrenTable = children.getChildrenTable();

        QueryResult qr = null;
        try {
            childrenTable.open();

            int itemIdIdx = childrenTable.getColIndexOrThrow(children.getChildIdColumn());
            int itemGuidIdx = childrenTable.getColIndexOrThrow(children.getGuidColumn());
            int itemParentIdIdx = childrenTable.getColIndexOrThrow(children.getParentFolderIdColumn());

            QueryFilter qf = new QueryFilter();
            // Only rows selected by comparing the parent column with FOLDER_ID_UNKNOWN are sent to
            // the server.
            qf.setValueFilter(itemParentIdIdx, true, 0, Folders.FOLDER_ID_UNKNOWN);
            qr = childrenTable.query(qf);
            HashMap<String, Long> items = new HashMap<String, Long>();

            while(qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                Long itemId = item.getLongFieldOrNullIfUndefined(itemIdIdx);
                String itemGuid = item.getStringFieldOrNullIfUndefined(itemGuidIdx);
                // Rows missing an id or a guid are skipped. If two rows share a guid, only the
                // later id is kept, so the earlier row is not resolved in this pass.
                if(itemId != null && itemGuid != null) {
                    items.put(itemGuid, itemId);
                }
                if(items.size() >= METADATA_DOWNLOAD_LIMIT) {
                    // An exception from a batch, such as a SapiException, exits the loop, so the
                    // remaining rows are not resolved until the next call.
                    resolveUnknownParentForItems(items, childrenTable, itemParentIdIdx, resolverInfo);
                    items.clear();
                }
            }

            // Resolve unknown parents for remaining items
            if(!items.isEmpty()) {
                resolveUnknownParentForItems(items, childrenTable, itemParentIdIdx, resolverInfo);
            }
        } catch(Exception e) {
            Log.error(TAG_LOG, "Error while resolving unknown parents", e);
        } finally {
            if(qr != null) {
                qr.close();
            }
            try {
                // A failure to close the table is ignored.
                childrenTable.close();
            } catch(IOException ex) {
            }
        }
    }

    /**
     * Handles one batch. For each remote item whose parent guid Folders knows, it queues a row
     * keyed by the local id that holds only the new parent id. Items whose parent is still unknown
     * are left as they are. All queued rows go in one bulkOperations call; a failure there is
     * logged and not rethrown.
     */
    private void resolveUnknownParentForItems(HashMap<String, Long> items,
        Table childrenTable, int parentIdIdx, ResolverInfo resolverInfo) throws SapiException {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Resolving unknown parent for items: " + items.size());
        }

        Vector<RemoteItemInfo> remoteItems = getRemoteItems(items, resolverInfo);
        Vector<Table.BulkOperation> operations = new Vector<Table.BulkOperation>();

        for(RemoteItemInfo remoteItemInfo : remoteItems) {

            String itemParentGuid = remoteItemInfo.itemParentGuid;
            long parentFolderId = folders.retrieveFolderIdFromGuid(itemParentGuid);

            if(parentFolderId != Folders.FOLDER_ID_UNKNOWN) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Found parent id: " + parentFolderId);
                }

                Tuple updated = childrenTable.createNewRow(remoteItemInfo.itemId);
                updated.setField(parentIdIdx, parentFolderId);
                Table.BulkOperation op = childrenTable.new BulkOperation(1, updated);
                operations.add(op);
            } else {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Parent is still unknown");
                }
            }
        }

        // Update items
        if(!operations.isEmpty()) {
            try {
                childrenTable.bulkOperations(operations);
            } catch(Exception ex) {
                Log.error(TAG_LOG, "Failed to apply bulk operations", ex);
            }
        }
    }

    /**
     * Sends the batch's guids as a single JSON array. It keeps only returned entries that are JSON
     * objects and whose guid field matches a key in this batch, so extra server items are ignored.
     * A missing field reads as an empty string through optString.
     */
    private Vector<RemoteItemInfo> getRemoteItems(HashMap<String, Long> items, ResolverInfo resolverInfo) throws SapiException {

        JSONArray itemsGuids = new JSONArray();
        Set<String> guids = items.keySet();
        for(String guid : guids) {
            itemsGuids.put(guid);
        }

        SapiRemoteItemsRetriever.RemoteItemsInfo remoteItemsInfo = resolverInfo.sapiRemoteItemsRetriever.getItems(itemsGuids);
        Vector<RemoteItemInfo> result = new Vector<RemoteItemInfo>();

        JSONArray remoteItems = remoteItemsInfo.dataSet.items;
        for(int i = 0; i < remoteItems.length(); i++) {
            JSONObject remoteItem = remoteItems.optJSONObject(i);
            if(remoteItem == null) {
                continue;
            }
            String itemGuid = remoteItem.optString(resolverInfo.jsonGuidField);
            Long itemId = items.get(itemGuid);

            if(itemId != null) {
                String itemParentGuid = remoteItem.optString(resolverInfo.jsonParentGuidField);
                RemoteItemInfo remoteItemInfo = new RemoteItemInfo(itemId, itemGuid, itemParentGuid);
                result.add(remoteItemInfo);
            }
        }
        return result;
    }

    /**
     * Names of the JSON fields that hold an item's guid and its parent's guid in the server
     * response, plus the retriever used to fetch them.
     */
    public static class ResolverInfo {
        public String jsonGuidField;
        public String jsonParentGuidField;
        public SapiRemoteItemsRetriever sapiRemoteItemsRetriever;

        public ResolverInfo(String jsonGuidField, String jsonParentGuidField, SapiRemoteItemsRetriever sapiRemoteItemsRetriever) {
            this.jsonGuidField = jsonGuidField;
            this.jsonParentGuidField = jsonParentGuidField;
            this.sapiRemoteItemsRetriever = sapiRemoteItemsRetriever;
        }
    }

    /**
     * Pairs a server result with the local row id it will update.
     */
    private class RemoteItemInfo {
        public Long itemId;
        public String itemGuid;
        public String itemParentGuid;

        RemoteItemInfo(Long itemId, String itemGuid, String itemParentGuid) {
            this.itemId = itemId;
            this.itemGuid = itemGuid;
            this.itemParentGuid = itemParentGuid;
        }
    }
}
