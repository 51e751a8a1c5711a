/*
 * Mirrors remote family media items into a local metadata table, turning each incoming sync item
 * into a Tuple from shared family fields (media type, owner, posting date) and then from a
 * TupleFiller chosen by media type. Single changes go through addItem, updateItem and deleteItem,
 * while applyChanges turns a whole vector of items into table bulk operations inside one open and
 * close of the table. The two refresh methods fetch one item by guid through a freshly built
 * remote retriever and rewrite its row. Deleting a row first deletes the local thumbnail and
 * preview files whose paths the row holds. The compose methods build those file names from the
 * item key and the thumbnails directory.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.client.engine.ItemMetadataRefresher;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.client.source.TupleFiller;
import com.gallavio.client.source.metadata.TranscodingRelation;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.FileAdapter;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.MediaJSONObject;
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
import com.gallavio.util.MediaUtils;
import com.gallavio.util.ThumbnailsUtil;

import java.io.IOException;
import java.util.Vector;

/**
 * The init hooks are empty and getItemContent returns its argument unchanged, so this source only
 * applies what it is given; exchangesBinaries returns false.
 */
public class FamilySyncSource extends BaseSyncSource 
                              implements ItemMetadataRefresher, SapiSyncSource {

    private static final String TAG_LOG = FamilySyncSource.class.getSimpleName();
    
    public static final String FAMILY_DATA_TAG = "family";
    
    /**
     * Holds the row store used for single-item reads and writes; metadataTable below is taken from
     * it once, in the constructor, and is used for bulk operations and column lookups.
     */
    private final FamilyItemsMetadata familyItemsMetadata;
    private final Table metadataTable;
    
    /**
     * Both suffixes are passed to composeThumbFileName and become the second part of the file
     * name.
     */
    private static final String PREVIEW_SUFFIX = "preview";
    private static final String THUMBNAIL_SUFFIX = "small";
    
    private final Configuration configuration;
    
    /**
     * Previews as well as thumbnails are placed under this directory by the compose methods;
     * tempDataDirectory is only handed on to ItemPreviewDownloader.
     */
    private String thumbnailsDataDirectory;
    private String tempDataDirectory;
    
    private final MediaUtils mediaUtils;

    /**
     * The controller is read only here, for its configuration and its media utilities; it is not
     * kept.
     */
    public FamilySyncSource(SourceConfig config, FamilyItemsMetadata familyItemsMetadata, 
                    String thumbnailsDataDirectory, String tempDataDirectory, Controller controller) {
        super(config);
        this.familyItemsMetadata = familyItemsMetadata;
        this.metadataTable = familyItemsMetadata.getMetadataTable();
        this.configuration = controller.getConfiguration();
        this.thumbnailsDataDirectory = thumbnailsDataDirectory;
        this.tempDataDirectory = tempDataDirectory;
        this.mediaUtils = controller.getMediaUtils();
    }
    
    @Override
    public int addItem(SyncItem item) throws SyncException {
        int status = 0;
        // A new item has no stored row, so the prior-row argument passed to the fillers is null.
        Tuple itemTuple = familyItemsMetadata.createEmptyTuple();
        populateTupleWithMetadata(itemTuple, null, (MediaSyncItem) item);
        familyItemsMetadata.addItem(itemTuple);
        // itemReceived has an empty body, so after the row is added only status 0 is returned.
        itemReceived(itemTuple, status);
        return status;
    }

    @Override
    public int updateItem(SyncItem item) throws SyncException {
        int status = 0;
        Tuple updatedTuple = updateItemInternal(item);
        if (updatedTuple != null) {
            itemReceived(updatedTuple, status);
        } else {
            // Status 2 is returned when no tuple comes back from the update, and in that case
            // itemReceived is skipped.
            status = 2;
        }
        return status;
    }
    
    /**
     * Rewrites only the remote URL columns of an existing row and leaves the family and typed
     * metadata as stored. A non-numeric key is logged and rethrown as a NonBlockingSyncException
     * with code 10.
     */
    private TranscodedVersion updateItemTemporaryMetadataInternal(SyncItem item) throws SyncException {
        try {
            Long key = Long.parseLong(item.getKey());
            Tuple itemTuple = familyItemsMetadata.getItem(key);
            populateTupleWithTemporaryMetadata(itemTuple, (MediaSyncItem) item);
            familyItemsMetadata.updateItem(itemTuple);
            return TranscodedVersion.from((MediaSyncItem) item);
        } catch (NumberFormatException ex) {
            Log.error(TAG_LOG, "Invalid format for item key: " + item.getKey(), ex);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
    }
    
    private Tuple updateItemInternal(SyncItem item) throws SyncException {
        return updateItemInternal(item, true);
    }
    
    private Tuple updateItemInternal(SyncItem item, boolean notifyObservers) throws SyncException {
        try {
            Long key = Long.parseLong(item.getKey());
            // The same key is looked up twice: the first tuple is filled and written back, and the
            // second is handed to the TupleFiller as the prior row.
            Tuple itemTuple = familyItemsMetadata.getItem(key);
            Tuple existingTuple = familyItemsMetadata.getItem(key);
            populateTupleWithMetadata(itemTuple, existingTuple, (MediaSyncItem)item);
            // notifyObservers is forwarded to the store; refreshItemMetadata(item, false) uses it
            // to write without notifying.
            familyItemsMetadata.updateItem(itemTuple, notifyObservers);
            return itemTuple;
        } catch (NumberFormatException ex) {
            Log.error(TAG_LOG, "Invalid format for item key: " + item.getKey(), ex);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
    }
    
    @Override
    public int deleteItem(String key) throws SyncException {
        try {
            // Long.valueOf throws NumberFormatException on a non-numeric key before any file is
            // touched, and the row is read first because the file paths live in it.
            Tuple item = familyItemsMetadata.getItem(Long.valueOf(key));
            deleteLocalPreviewAndThumbnail(item);
            familyItemsMetadata.deleteItem(Long.valueOf(key));
            return 0;
        } catch (NumberFormatException ex) {
            Log.error(TAG_LOG, "Invalid format for item key: " + key, ex);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
    }

    @Override
    public void applyChanges(Vector syncItems) throws SyncException {
        try {
            // The table stays open for the whole batch and is closed in the finally block, with
            // any error from close swallowed.
            metadataTable.open();
            // Create bulk operations
            Vector operations = new Vector();
            Vector queuedItems = new Vector();
            for (int i = 0; i < syncItems.size(); ++i) {
                SyncItem item = (SyncItem)syncItems.elementAt(i);
                try {
                    // Any state other than new or updated is treated as a delete.
                    if (item.getState() == SyncItem.STATE_NEW) { 
                        createAddOperation(item, operations);
                    } else if (item.getState() == SyncItem.STATE_UPDATED) { 
                        createUpdateOperation(item, operations);
                    } else {
                        createDeleteOperation(item.getKey(), operations);
                        Tuple itemTuple = familyItemsMetadata.getItem(Long.valueOf(item.getKey()));
                        // Files for deleted items are removed here, while the batch is being
                        // built, not after it is applied.
                        deleteLocalPreviewAndThumbnail(itemTuple);
                    }
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Non blocking exception while applying change", ex);
                }
                // Each create method adds at most one operation, so the item is queued only when
                // its own operation was added. This keeps queuedItems index-aligned with
                // operations: for items A (ok), B (update throws) and C (ok), operations holds opA
                // and opC and queuedItems holds A and C. A delete whose file cleanup throws is
                // still queued, because its operation was added first.
                if (operations.size() > queuedItems.size()) {
                    queuedItems.addElement(item);
                }
            }
            // Perform bulk operations
            try {
                // One call applies the whole batch; if it throws, the error is logged and no item
                // gets a key or a sync status.
                metadataTable.bulkOperations(operations);
                // Pairs operation i with queued item i, the item whose preparation queued that
                // operation, in the same order as syncItems.
                for (int i=0; i<operations.size(); ++i) {
                    Table.BulkOperation operation = (Table.BulkOperation)operations.elementAt(i);
                    SyncItem item = (SyncItem)queuedItems.elementAt(i);
                    Tuple itemTuple = operation.getTuple();
                    if (item.getState() == SyncItem.STATE_NEW) { 
                        // A new item takes the key the table gave its row, read back from the
                        // operation's tuple after the batch ran.
                        item.setKey(itemTuple.getKey().toString());
                    }
                    // Mark the items as saved
                    item.setSyncStatus(0);
                    // Deleted items get their sync status set but are not passed to itemReceived.
                    if (item.getState() == SyncItem.STATE_NEW || 
                            item.getState() == SyncItem.STATE_UPDATED) { 
                        itemReceived(itemTuple, item.getSyncStatus());
                    }
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to apply operations", ex);
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot access metadata table", ioe);
        } finally {
            try {
                metadataTable.close();
            } catch (Exception ex) {}
        }        
    }
    
    private void createAddOperation(SyncItem item, Vector operations) {
        Tuple tuple = familyItemsMetadata.createEmptyTuple();
        populateTupleWithMetadata(tuple, null, (MediaSyncItem)item);
        // Adds use operation code 0, updates 1 and deletes 2, as the three create methods show.
        Table.BulkOperation op = metadataTable.new BulkOperation(0, tuple);
        operations.addElement(op);
    }

    /**
     * A non-numeric key is rethrown as NonBlockingSyncException, which the per-item catch in
     * applyChanges logs, so no operation is added and the item is not queued.
     */
    private void createUpdateOperation(SyncItem item, Vector operations) {
        try {
            Long key = Long.parseLong(item.getKey());
            Tuple tuple = familyItemsMetadata.getItem(key);
            Tuple existingTuple = familyItemsMetadata.getItem(key);
            populateTupleWithMetadata(tuple, existingTuple, (MediaSyncItem)item);
            Table.BulkOperation op = 
                    metadataTable.new BulkOperation(1, tuple);
            operations.addElement(op);
        } catch (NumberFormatException ex) {
            Log.error(TAG_LOG, "Invalid format for item key: " + item.getKey(), ex);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
    }

    private void createDeleteOperation(String key, Vector operations) {
        try {
            Table.BulkOperation op = 
                    metadataTable.new BulkOperation(2, key);
            operations.addElement(op);
        } catch (NumberFormatException ex) {
            Log.error(TAG_LOG, "Invalid format for item key: " + key, ex);
        }
    }
    
    /**
     * Refreshes and notifies observers.
     */
    public Tuple refreshItemMetadata(Tuple item) {
        return refreshItemMetadata(item, true);
    }
    
    public Tuple refreshItemMetadata(Tuple item, boolean notifyObservers) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshItemMetadata " + item.getKey());
        }
        // An undefined guid column yields null, which is passed to the retriever unchanged.
        String guid = item.getStringFieldOrNullIfUndefined(metadataTable.getColIndexOrThrow("guid"));
        try {
            // A new handler and retriever are built on every call, from the stored configuration.
            SapiSyncHandler sapiSyncHandler = createSapiSyncHandler(configuration);
            SapiRemoteItemsRetriever retriever = createSapiRemoteItemsRetriever(sapiSyncHandler);
            SapiRemoteItemsRetriever.RemoteItemInfo remoteItemInfo = retriever.getItem(guid);
            // The row is rewritten only when the server returned a single item with a JSON body;
            // otherwise the passed tuple is returned as it is.
            if (remoteItemInfo != null && remoteItemInfo.singleItem != null && remoteItemInfo.singleItem.item != null) {
                SyncItem syncItem = createSyncItem(String.valueOf(item.getKey()), getType(), SyncItem.STATE_UPDATED, null, 
                        remoteItemInfo.singleItem.item, remoteItemInfo.singleItem.serverUrl);
                item = updateItemInternal(syncItem, notifyObservers);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to refresh metadata for guid: " + guid);
        }
        return item;
    }
    
    /**
     * Returns the transcoded version built from the fetched item, or null when the fetch fails or
     * returns no item. Only the remote URL columns of the row are rewritten.
     */
    public TranscodedVersion refreshItemTemporaryMetadata(Tuple item) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshItemMetadata " + item.getKey());
        }
        String guid = item.getStringFieldOrNullIfUndefined(metadataTable.getColIndexOrThrow("guid"));
        TranscodedVersion xcoded = null;
        try {
            SapiSyncHandler sapiSyncHandler = createSapiSyncHandler(configuration);
            SapiRemoteItemsRetriever retriever = createSapiRemoteItemsRetriever(sapiSyncHandler);
            SapiRemoteItemsRetriever.RemoteItemInfo remoteItemInfo = retriever.getItem(guid);
            if (remoteItemInfo != null && remoteItemInfo.singleItem != null && remoteItemInfo.singleItem.item != null) {
                MediaSyncItem synItem = (MediaSyncItem) createSyncItem(String.valueOf(item.getKey()), getType(), SyncItem.STATE_UPDATED, null, 
                        remoteItemInfo.singleItem.item, remoteItemInfo.singleItem.serverUrl);
                updateItemTemporaryMetadataInternal(synItem);
                
                xcoded = TranscodedVersion.from(synItem);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.error(TAG_LOG, "Failed to refresh metadata for guid: " + guid);
        }
        // The stored transcoding status for the guid changes only when one is already stored and
        // differs from the fetched one. For example, stored "pending" and fetched "done" gives
        // "done", while a guid with nothing stored, or a failed fetch, leaves the relation
        // untouched.
        TranscodingRelation transcodingRelation = new TranscodingRelation();
        String stat          = transcodingRelation.getTranscodingStatusForGuid(guid);
        if (xcoded != null && stat != null) {
            String xcodedStatus = xcoded.getStatus();
            if (!stat.equals(xcodedStatus)) {
                transcodingRelation.createOrUpdateTranscodingStatus(guid, xcodedStatus);
            }
        }
        return xcoded;
    }
    
    /**
     * Protected, so a subclass can override it to supply its own handler.
     */
    protected SapiSyncHandler createSapiSyncHandler(Configuration configuration) {
        return new SapiSyncHandler(configuration);
    }

    /**
     * Empty body: the calls from addItem, updateItem and applyChanges have no effect here.
     */
    private void itemReceived(Tuple itemTuple, int status) {
    }

    /**
     * Each call creates a new downloader for the given row, passing the table, both directories
     * and this source.
     */
    public ItemPreviewDownloader createItemPreviewDownloader(Tuple item) {
        return new ItemPreviewDownloader(item, metadataTable, tempDataDirectory, thumbnailsDataDirectory, this);
    }

    /**
     * Family fields are written first and the media-type filler runs after, so the filler sees
     * them already set; existingTuple is null for adds.
     */
    private void populateTupleWithMetadata(Tuple tuple, Tuple existingTuple, MediaSyncItem item) {
        populateTupleWithFamilyMetadata(tuple, item);
        populateTupleWithTypedMetadata(tuple, existingTuple, item);
    }
    
    private void populateTupleWithTemporaryMetadata(Tuple tuple, MediaSyncItem item) {
        MediaJSONObject mjo = item.getMediaJSONObject();
        // The first extracted URL is stored as the thumbnail URL and the second as the preview
        // URL, so the returned array must have at least two entries.
        String [] t = ThumbnailsUtil.extractThumbnailsUrls(mjo);
        tuple.setField(tuple.getColIndexOrThrow("item_remote_url"), mjo.getUrl());
        tuple.setField(tuple.getColIndexOrThrow("thumbnail_remote_url"), t[0]);
        tuple.setField(tuple.getColIndexOrThrow("preview_remote_url"), t[1]);
    }

    private void populateTupleWithFamilyMetadata(Tuple tuple, MediaSyncItem item) {
        MediaJSONObject mjo = item.getMediaJSONObject();
        tuple.setField(tuple.getColIndexOrThrow("media_type"), mjo.getMediaType());
        tuple.setField(tuple.getColIndexOrThrow("owner"), mjo.getOwner());
        tuple.setField(tuple.getColIndexOrThrow("posting_date"), mjo.getPostingDate());
    }

    private void populateTupleWithTypedMetadata(Tuple tuple, Tuple existingTuple, MediaSyncItem item) {
        String mediaType = item.getMediaJSONObject().getMediaType();
        // The filler is picked by the item's media type string, with null as its second argument.
        TupleFiller tupleFiller = MediaTypePluginManager.createTupleFiller(
                mediaType, null, mediaUtils);
        tupleFiller.populateTupleWithMetadata(tuple, existingTuple, item);
    }
    
    /**
     * Each path column is deleted only when it is defined, so a row without a thumbnail or preview
     * causes no file access.
     */
    protected void deleteLocalPreviewAndThumbnail(Tuple itemTuple) {
        int colIndex = itemTuple.getColIndexOrThrow("thumbnail_path");
        if (!itemTuple.isUndefined(colIndex)) {
            String filePath = itemTuple.getStringField(colIndex);
            deleteFile(filePath);
        }
        colIndex = itemTuple.getColIndexOrThrow("preview_path");
        if (!itemTuple.isUndefined(colIndex)) {
            String filePath = itemTuple.getStringField(colIndex);
            deleteFile(filePath);
        }
    }
    
    /**
     * Delete the specified file
     * @param fileName the file name or file URL
     */
    private void deleteFile(String fileName) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "deleteFile: " + fileName);
        }
        String filePath = extractFileNameFromUrl(fileName);
        if (filePath != null) {
            try {
                // An IOException from the delete is logged and not rethrown.
                FileAdapter fa = new FileAdapter(filePath);
                fa.delete();
            } catch(IOException ioe) {
                Log.error(TAG_LOG, "Cannot remove file " + filePath, ioe);
            }
        }
    }
    
    private String extractFileNameFromUrl(String url) {
        return (url != null && url.startsWith("file://")) ?
                url.substring("file://".length()) : url;
    }
    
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
        return syncItem;
    }

    public void cancel() {
    }
    
    /**
     * Always builds a MediaSyncItem; the refresh methods and the populate helpers cast to that
     * type and depend on it.
     */
    public SapiSyncItem createSyncItem(String key, String type, char state,
            String parent, JSONObject json, String serverUrl)
            throws JSONException {
        return new MediaSyncItem(key, type, state, parent, json, serverUrl);
    }

    public String getItemLuid(String guid) {
        // Returns null when no row has this guid; otherwise it returns the row key as a string.
        Tuple item = familyItemsMetadata.getItemWithGuid(guid);
        return (item != null ? String.valueOf(item.getKey()) : null);
    }

    public boolean exchangesBinaries() {
        return false;
    }
    
    public SapiRemoteItemsRetriever createSapiRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler) {
        // A new retriever is built on each call with the supported origins and the pending
        // origins.
        return new FamilyRemoteItemsRetriever(sapiSyncHandler, getSupportedOrigins(), getPendingOrigins());
    }

    /**
     * Builds a new vector on every call, holding five origins in a fixed order.
     */
    public Vector<String> getSupportedOrigins() {
        Vector<String> origins = new Vector<String>();
        origins.add("omh");
        origins.add("facebook");
        origins.add("dropbox");
        origins.add("gmail");
        origins.add("instagram");
        return origins;
    }
    
    public String getThumbnailPathForItem(Tuple item) {
        // The path is derived from the row key alone, not from the row's stored path columns.
        return composeThumbnailFullName(item.getKey().toString());
    }
    
    public String getPreviewPathForItem(Tuple item) {
        return composePreviewFullName(item.getKey().toString());
    }

    /**
     * Composes the full path to the preview given the item key
     * 
     * @param key the item key
     * @return the preview full path
     */
    public String composePreviewFullName(String key) {
        String previewFileName = composePreviewFileName(key);
        // Previews share the thumbnails directory; for example, key 42 becomes "<thumbnails
        // dir>/thumb_preview_42_v8".
        String previewFullName = composeFileFullName(previewFileName, thumbnailsDataDirectory);
        return previewFullName;
    }
    
    /**
     * Composes the preview file name given the item key
     * 
     * @param key the item key
     * @return the preview file name
     */
    public String composePreviewFileName(String key) {
        String filename = composeThumbFileName(PREVIEW_SUFFIX, key);
        return filename;
    }
    
    /**
     * Composes the full path to the thumbnail given the thumbnail key
     * 
     * @param key the thumbnail key
     * @return the thumbnail full path
     */
    private String composeThumbnailFullName(String key) {
        // Private counterpart of composePreviewFullName that uses the thumbnail suffix instead.
        String thumbFileName = composeThumbnailFileName(key);
        String thumbFullName = composeFileFullName(thumbFileName, thumbnailsDataDirectory);
        return thumbFullName;
    }
    
    /**
     * Composes the thumbnail file name given the thumbnail key
     * 
     * @param key the thumbnail key
     * @return the thumbnail file name
     */
    public String composeThumbnailFileName(String key) {
        String filename = composeThumbFileName(THUMBNAIL_SUFFIX, key);
        return filename;
    }
    
    /**
     * Composes a file full path from the file name and directory
     * 
     * @param filename the file name to which the directory is prepended
     * @param directory the directory in which the file is saved
     * @return the full path to the file given name and directory
     */
    public String composeFileFullName(String filename, String directory) {
        // directory must be non-null, because endsWith is called on it.
        StringBuffer pathName = new StringBuffer();
        pathName.append(directory);
        // Adds a separator only when one is missing: "/d" + "f" and "/d/" + "f" both give "/d/f".
        if (!directory.endsWith("/")) {
            pathName.append("/");
        }
        pathName.append(filename);
        return pathName.toString();
    }
    
    /**
     * Composes the file name for a thumbnail starting from the thumbnail 
     * size suffix and the item key
     * 
     * @param preview the size suffix for the file name
     * @param key the item key
     * @return the thumbnail file name
     */ 
    protected String composeThumbFileName(String preview, Object key) {
        StringBuffer thumbName = new StringBuffer();
        // For example, suffix "small" and key 42 give "thumb_small_42_v8". The key is appended
        // through its string form, so any object works.
        thumbName.append("thumb_").append(preview).append("_").append(key);
        thumbName.append("_v").append("8");
        return thumbName.toString();
    }}
