/*
 * Keeps a local metadata table of media items in step with a remote media service and, once a sync
 * ends, queues the transfers each item still needs. beginSync creates the thumbnail and temp
 * directories and, for sync modes 201 and 205, builds in-memory indexes for twin and local-id
 * lookups. applyChanges turns each received item into batched operations on the metadata and
 * excluded-metadata tables, then itemsReceived updates the per-origin tables and renames local
 * files whose remote name changed. endSync drops those indexes, resolves unknown parents and walks
 * every row in performPendingOperations to schedule downloads, uploads, delete tasks, metadata
 * saves or refreshes on the network task executor. twinDetectionMap, tempMapping and syncContext
 * hold state only between beginSync and endSync.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServicesImportMonitor;
import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.BandwidthRescheduleStrategyProvider;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemMetadataRefresher;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.ItemUploadStatusManager;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.ItemsDeleteTask;
import com.gallavio.client.engine.SaveMetadataTask;
import com.gallavio.client.engine.SelfUpdatesHandler;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.TranscodingRelation;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.client.source.origin.OriginMetadataProvider;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.FileSystemInfo;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiRemoteItemsAggressiveRetriever;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.SapiSyncItem;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.ResumableSource;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.TwinDetectionSource;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.StorageLimit;
import com.gallavio.sync.client.StorageLimitException;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.TupleUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Works as a sync source for incoming media changes and as the hook for twin detection, resume and
 * item refreshes. No new or updated items are handed out through getNextItem, getNextNewItem or
 * getNextUpdatedItem, which return null; only deletions are reported, through getNextDeletedItem,
 * and uploads go through scheduled upload tasks instead.
 */
public class GallavioMediaSyncSource extends TrackableSyncSource implements ItemMetadataRefresher, SapiSyncSource,
        ResumableSource, TwinDetectionSource {

    public static final String ITEM_STATUS_NOT_YET_VALIDATED = "V";
    public static final String ITEM_STATUS_UPLOADED = "U";
    public static final String ITEM_STATUS_ILLICIT = "I";
    public static final String ITEM_STATUS_COPYRIGHTED = "C";

    public static final long NO_LIMIT_ON_ITEM_SIZE = 0;

    private static final String TAG_LOG = GallavioMediaSyncSource.class.getSimpleName();

    /**
     * Origins handed to each MediaRemoteItemsRetriever built by createSapiRemoteItemsRetriever; it
     * stays null until setPendingOrigins is called, and the list is stored as given rather than
     * copied.
     */
    private List<String> pendingOrigins;

    /**
     * Number of keys counted by the last getAllItemsKeys call; -1 means that method has not run
     * yet. It is reset to 0 at the start of each call, so a failing call leaves the count of rows
     * read before the failure.
     */
    private int totalItemsCount = -1;
    /**
     * Monitored directories that existed when setLocalItemInfo first ran, built lazily once per
     * instance and reordered so the directory of the latest match comes first. Once built it is
     * not rebuilt, so later setMonitoredDirectories calls do not change it.
     */
    private Vector localItemsDirs = null;

    /**
     * Index from name, size and guid to local id and stored remote_last_update, used by findTwin.
     * It is non-null only between a beginSync in mode 201 or 205 and the following endSync, and
     * stays null if building it fails, which sends findTwin to the table query instead.
     */
    private Map<String, TwinDetectionEntryValue> twinDetectionMap = null;
    // Map to allow to remap the guid with the local item
    private Map<String, String> tempMapping = null;

    /**
     * The synchronization context. Can be null.
     */
    private GallavioSyncContext syncContext;

    /**
     * Taken from the controller at construction; createSapiSyncHandler builds a new
     * SapiSyncHandler from it for every remote lookup.
     */
    protected final Configuration configuration;
    /**
     * Owner of the metadata and excluded-metadata tables; both are fetched from it once in the
     * constructor.
     */
    protected final MediaMetadata mediaMetadata;
    private Vector mediaTypes;
    /**
     * Sort order passed to every MediaRemoteItemsRetriever; null when the shorter constructor is
     * used.
     */
    private final String sortOrder;
    /**
     * Extensions collected once from the media types in the constructor; an empty array makes
     * isSupportedExtension accept every name.
     */
    private final String supportedExtensions[];
    /**
     * Main table of media items, addressed by numeric ids that sync items carry as decimal strings
     * in their keys.
     */
    protected final Table metadata;
    /**
     * Second table that setLocalItemInfo searches for a file with the same name and size, and that
     * delete operations reach through MediaMetadataUtils.removeFromDigitalLife.
     */
    protected final Table excludedMetadata;
    protected final Folders folders;
    /**
     * Source of the per-origin tables; may be null, in which case only the 'omh' origin is
     * reported and updateOriginMetadata does nothing.
     */
    private final OriginMetadataProvider originMetadataProvider;

    /**
     * Directory holding the files named by composeThumbnailFileName and composePreviewFileName;
     * beginSync creates it if missing.
     */
    private final String thumbnailsDataDirectory;
    /**
     * Working directory handed to download tasks and preview downloaders; beginSync creates it if
     * missing.
     */
    private final String tempDataDirectory;

    /**
     * Directory paths searched for local copies of received items; read only the first time
     * setLocalItemInfo builds localItemsDirs.
     */
    private Vector monitoredDirectories;

    protected final Controller controller;
    protected final Customization customization;
    protected final BandwidthSaverController bandwidthSaverController;

    /**
     * Network executor from the controller; download, delete, upload and save-metadata tasks are
     * scheduled on it with priorities 30, 20, 40 and 40.
     */
    protected TaskExecutor taskExecutor;
    /**
     * Receives every upload status written by updateItemUploadStatus, after the row update has
     * been attempted.
     */
    private final ItemUploadStatusManager itemUploadStatusManager;
    /**
     * Passed to every MediaRemoteItemsRetriever built by createSapiRemoteItemsRetriever.
     */
    private ServicesImportMonitor servicesImportMonitor;


    /**
     * Same as the full constructor with a null sort order.
     */
    public GallavioMediaSyncSource(SourceConfig config, ChangesTracker tracker,
            String thumbnailsDataDirectory, String tempDataDirectory,
            Vector monitoredDirectories, Vector mediaTypes,
            MediaMetadata mediaMetadata, Folders folders, OriginMetadataProvider originMetadataProvider,
            Controller controller) {
        this(config, tracker, thumbnailsDataDirectory, tempDataDirectory, monitoredDirectories, mediaTypes, null, mediaMetadata,
                folders, originMetadataProvider, controller);

    }

    /**
     * Captures collaborators from controller and mediaMetadata, both of which must be non-null
     * since they are dereferenced here. No table is opened and no directory is created until
     * beginSync.
     */
    public GallavioMediaSyncSource(SourceConfig config, ChangesTracker tracker,
            String thumbnailsDataDirectory, String tempDataDirectory, Vector monitoredDirectories,
            Vector mediaTypes, String sortOrder, MediaMetadata mediaMetadata, Folders folders,
            OriginMetadataProvider originMetadataProvider, Controller controller) {

        super(config, tracker);

        this.configuration = controller.getConfiguration();
        this.mediaMetadata = mediaMetadata;
        this.mediaTypes = mediaTypes;
        this.sortOrder = sortOrder;
        // Computed once here; no method reassigns mediaTypes afterwards, so the array stays
        // consistent with it.
        this.supportedExtensions = buildSupportedExtensionsFromMediaTypes(mediaTypes);
        this.metadata = mediaMetadata.getMetadataTable();
        this.excludedMetadata = mediaMetadata.getExcludedMetadataTable();
        this.folders = folders;
        this.originMetadataProvider = originMetadataProvider;
        this.thumbnailsDataDirectory = thumbnailsDataDirectory;

        this.tempDataDirectory = tempDataDirectory;
        this.monitoredDirectories = monitoredDirectories;
        this.controller = controller;
        this.customization = controller.getCustomization();
        this.bandwidthSaverController = controller.getBandwidthSaverController();

        taskExecutor = controller.getNetworkTaskExecutor();
        itemUploadStatusManager = new ItemUploadStatusManager();

        servicesImportMonitor = controller.getServicesImportMonitor();
    }

    /**
     * Collects the file extensions of every media type without duplicates, keeping first-seen
     * order. For types A with {jpg, png} and B with {png, gif} the result is [jpg, png, gif]; a
     * null vector gives an empty array.
     */
    private String[] buildSupportedExtensionsFromMediaTypes(Vector<String> mediaTypes) {
        Vector<String> extensions = new Vector<String>();
        if (mediaTypes != null) {
            for (String mediaType : mediaTypes) {
                for (String extension : MediaTypePluginManager.getFileExtensions(mediaType)) {
                    if (!extensions.contains(extension)) {
                        extensions.add(extension);
                    }
                }
            }
        }
        String[] result = new String[extensions.size()];
        extensions.toArray(result);
        return result;
    }

    public final String getThumbnailsDataDirectory() {
        return thumbnailsDataDirectory;
    }

    public final String getTempDataDirectory() {
        return tempDataDirectory;
    }

    public void setMonitoredDirectories(Vector directories) {
        monitoredDirectories = directories;
    }

    public Vector getMonitoredDirectories() {
        return monitoredDirectories;
    }

    public List<String> getPendingOrigins() {
        return pendingOrigins;
    }

    public void setPendingOrigins(List<String> pendingOrigins) {
        this.pendingOrigins = pendingOrigins;
    }

    /**
     * Tells the sync framework that this source exchanges binary content, not only metadata.
     */
    public boolean exchangesBinaries() {
        return true;
    }

    /**
     * Builds a fresh retriever on each call with the current media types, supported origins,
     * pending origins and sort order; endSync's parent resolution and non-validating item
     * refreshes both use it.
     */
    public SapiRemoteItemsRetriever createSapiRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler) {
        return new MediaRemoteItemsRetriever(sapiSyncHandler, getMediaTypes(), getSupportedOrigins(), getPendingOrigins(),
                sortOrder, controller.getExternalServices(), servicesImportMonitor);
    }

    /**
     * Retriever for a single media type, used by getRemoteItem only when content validation is
     * requested; the plural form of the type comes from MediaTypePluginManager.
     */
    private SapiRemoteItemsRetriever createAggressiveSapiRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler, String mediaType) {
        String mediaTypeMultiple = MediaTypePluginManager.getMediaTypeMultiple(mediaType);
        return new SapiRemoteItemsAggressiveRetriever(sapiSyncHandler, mediaType, mediaTypeMultiple);
    }


    private Vector<String> getMediaTypes() {
        return mediaTypes;
    }

    /**
     * Returns a new vector on each call, with 'omh' first and the provider's origins after it, so
     * callers may change it without affecting this source.
     */
    @Override
    public Vector<String> getSupportedOrigins() {
        Vector<String> origins = new Vector<String>();
        origins.add("omh");

        if (originMetadataProvider != null) {
            origins.addAll(originMetadataProvider.getSupportedOrigins());
        }

        return origins;
    }

    /**
     * Returns the count from the last getAllItemsKeys call, or -1 if it has not run.
     */
    public int getAllItemsCount() throws SyncException {
        return totalItemsCount;
    }

    /**
     * Reads only the id column of every row and returns the ids as decimal strings, counting them
     * into totalItemsCount. Any failure is logged and turned into SyncException code 10, with the
     * query result and the table closed first.
     */
    @Override
    public Enumeration getAllItemsKeys() throws SyncException {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "getAllItemsKeys");
        }

        totalItemsCount = 0;
        Vector keys = new Vector();

        QueryResult qr = null;

        try {
            metadata.open();
            QueryFilter queryFilter = new QueryFilter();

            queryFilter.setProjection(new String[] {"id"});

            // The column index is looked up once, outside the loop; a missing id column throws and
            // ends in the SyncException below.
            int keyIdx = metadata.getColIndexOrThrow("id");

            qr = metadata.query(queryFilter);
            Tuple item = null;
            while (qr.hasMoreElements()) {
                item = qr.nextElement();
                Long key = item.getLongField(keyIdx);
                keys.addElement(String.valueOf(key));

                totalItemsCount++;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot get all items from table", e);
            throw new SyncException(10, "Cannot get items from metadata table");
        } finally {
            // The query result is closed before the table, and close failures are swallowed so
            // they cannot replace the SyncException thrown above.
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception e) {
                }
            }
            try {
                metadata.close();
            } catch (Exception e) {
            }
        }

        return keys.elements();
    }

    /**
     * Prepares local state for a sync: stores a GallavioSyncContext, makes sure both working
     * directories exist, runs the superclass setup and, for modes 201 and 205, builds the
     * twin-detection index. Directory failures are logged and do not stop the sync.
     */
    public void beginSync(int syncMode, boolean resume, SyncContext syncContext) throws SyncException {

        // Only a GallavioSyncContext replaces the stored context. Any other type, or null, leaves
        // the previous value in place until endSync clears it.
        if (syncContext != null && syncContext instanceof GallavioSyncContext) {
            this.syncContext = (GallavioSyncContext)syncContext;
        }

        // Create the directories in case they do not exist
        try {
            // A missing thumbnails directory resets the sync anchor and the metadata table, so the
            // exchange that follows starts as a full sync.
            FileAdapter dir = new FileAdapter(thumbnailsDataDirectory);
            if (!dir.exists()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Missing thumbnails directory, create it and force a full sync");
                }
                dir.mkdirs();
                getConfig().getSyncAnchor().reset();
                
                try { 
                    // Failures from open or reset reach the outer catch and are only logged; the
                    // close in finally runs either way.
                    metadata.open();
                    metadata.reset();
                } finally {
                    try { metadata.close(); } catch (IOException e) { }
                }
                
            }
            // The adapter is closed whether or not the directory had to be created.
            dir.close();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot create thumbnails directory: " + thumbnailsDataDirectory, ex);
        }
        

        try {
            FileAdapter tempDir = new FileAdapter(tempDataDirectory);
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            tempDir.close();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot create temporary directory to sync: " + tempDataDirectory, ex);
        }

        // The superclass setup runs after both directories exist and after any anchor reset above.
        super.beginSync(syncMode, resume, syncContext);

        // Only modes 201 and 205 get the in-memory index; every other mode sets both maps to null,
        // so findTwin and getItemLuid query the table directly.
        if (syncMode == 201 || syncMode == 205) {
            // buildTwinDetectionMap also fills tempMapping from guid to local id as it reads the
            // rows, so one pass over the table serves both findTwin and getItemLuid.
            twinDetectionMap = buildTwinDetectionMap();
        } else {
            twinDetectionMap = null;
            tempMapping = null;
        }

    }

    /**
     * end sync
     */
    public void endSync() throws SyncException {
        // Runs the superclass end first, then drops the twin indexes so later lookups go to the
        // table, then resolves parents and schedules pending work. syncContext is cleared last
        // because performPendingOperations reads it through isSaveBandwidthActive.
        super.endSync();

        if (twinDetectionMap != null) {
            twinDetectionMap.clear();
            twinDetectionMap = null;
        }

        if (tempMapping != null) {
            tempMapping.clear();
            tempMapping = null;
        }

        resolveUnknownParents();
        performPendingOperations();

        syncContext = null;
    }

    /**
     * Asks ParentResolver to fill in unknown parents of the items in mediaMetadata, naming the
     * 'id' and 'folder' columns and handing it a new retriever built on a new SapiSyncHandler.
     */
    private void resolveUnknownParents() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resolveUnknownParents");
        }

        ParentResolver parentResolver = new ParentResolver(folders);
        ParentResolver.ResolverInfo resolverInfo = new ParentResolver.ResolverInfo(
                "id",
                "folder",
                createSapiRemoteItemsRetriever(createSapiSyncHandler()));

        parentResolver.resolveUnknownParentsForChildren(mediaMetadata, resolverInfo);

    }

    /**
     * Builds the twin detection map, keyed by name, size and guid, whose values hold the 'id' and
     * 'remote_last_update' of the items. Returns null on failure.
     */
    private Map<String, TwinDetectionEntryValue> buildTwinDetectionMap() {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "buildTwinDetectionMap");
        }

        // Rows whose key fields repeat overwrite earlier entries, so the last row read wins for a
        // given key.
        Map<String, TwinDetectionEntryValue> result = new HashMap<String, TwinDetectionEntryValue>();
        // Inizialize the temp mapping
        tempMapping = new HashMap<String, String>();
        QueryResult qr = null;
        try {
            metadata.open();
            QueryFilter qf = new QueryFilter();
            // Only the five columns needed for the key and the value are read.
            qf.setProjection(new String[] {"id", "name", "size", "remote_last_update", "guid"});

            qr = metadata.query(qf);

            Tuple item = null;
            while (qr.hasMoreElements()) {
                item = qr.nextElement();

                // Each column may be undefined, in which case its part is left out of the key and
                // the value field stays null.
                String name = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("name"));
                Long size = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("size"));
                Long remoteLastUpdate = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("remote_last_update"));
                String guid = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("guid"));
                // For name 'a.jpg', size 120 and guid 'g1' the key is 'a.jpg120g1'; a row with no
                // guid yields 'a.jpg120'.
                String key = createTwinDetectionEntryKey(name, size, guid);
                TwinDetectionEntryValue value = createTwinDetectionEntryValue((Long)item.getKey(), remoteLastUpdate);
                result.put(key, value);
                // A new mapping entry is inserted
                tempMapping.put(guid, String.valueOf(item.getKey()));
            }
        } catch (Exception ex) {
            // tempMapping keeps the entries added before the failure, while the null result makes
            // findTwin query the table.
            Log.error(TAG_LOG, "Cannot build twin detection map", ex);

            result = null;
        } finally {
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception e) {
                }
            }
            try {
                metadata.close();
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Concatenates the non-null parts with no separator, in name, size, guid order;
     * findTwinFromMap builds its lookup key the same way from the remote item's name, size and id,
     * so both sides must keep this order.
     */
    private String createTwinDetectionEntryKey(String fileName, Long fileSize, String guid) {
        StringBuffer key = new StringBuffer();
        if (fileName != null) {
            key.append(fileName);
        }
        if (fileSize != null) {
            key.append(fileSize);
        }
        if (guid != null) {
            key.append(guid);
        }
        return key.toString();
    }

    /**
     * Wraps the local id and the stored remote_last_update for one twin-detection entry.
     */
    private TwinDetectionEntryValue createTwinDetectionEntryValue(Long luid, Long remoteLastUpdate) {
        return new TwinDetectionEntryValue(luid, remoteLastUpdate);
    }

    /**
     * Apply the changes
     */
    public void applyChanges(Vector<SyncItem> syncItems) throws SyncException {

        // Applies a batch of received items in two phases: each item is turned into bulk
        // operations while both tables stay open, then the excluded-metadata and metadata
        // operations are written in one call each. Items whose operations were written get sync
        // status 0 and are passed to itemsReceived; both tables are closed in the outer finally
        // whatever happens.
        try {
            try {
                // Both tables stay open for the whole batch; setLocalItemInfo queries and deletes
                // rows in excludedMetadata while it is open.
                metadata.open();
                excludedMetadata.open();

                Vector<Table.BulkOperation> metadataOperations = new Vector<Table.BulkOperation>();
                Vector<Table.BulkOperation> excludedMetadataOperations = new Vector<Table.BulkOperation>();
                // The sync item that produced each metadata operation, at the same index
                Vector<SyncItem> operationItems = new Vector<SyncItem>();

                // create the bulk op objects
                for (SyncItem item : syncItems) {
                    // Status -1 is kept for an item whose operations were built or whose
                    // non-blocking error was only logged; 1 marks an unexpected failure. Items
                    // paired with written operations are set to 0 further down.
                    int status = -1;
                    // A cancellation throws out of applyChanges before any bulk write, so none of
                    // the batch is stored; only the closes in the outer finally run.
                    cancelIfNeeded();
                    try {
                        // Any state other than new or updated is handled as a deletion.
                        if (item.getState() == SyncItem.STATE_NEW) {
                            createAddOperation(item, metadataOperations);
                        } else if (item.getState() == SyncItem.STATE_UPDATED) {
                            createUpdateOperation(item, metadataOperations);
                        } else {
                            createDeleteOperation(item, metadataOperations, excludedMetadataOperations);
                        }
                    } catch (NonBlockingSyncException se) {
                        // Code 419 aborts the whole batch: the item gets status 4 and the
                        // exception leaves applyChanges before any operation is written. Other
                        // non-blocking errors are logged and the loop moves on to the next item.
                        if (se.getCode() == 419) {
                            item.setSyncStatus(4);
                            throw se;
                        }

                        Log.error(TAG_LOG, "Non blocking exception while applying change", se);

                    } catch (Exception e) {
                        Log.error(TAG_LOG, "Non blocking exception while applying change", e);

                        status = 1;
                    }
                    item.setSyncStatus(status);
                    // Pads operationItems so that index j of both vectors refers to the same item.
                    // The number of operations an item adds is not fixed (an update with a
                    // non-numeric key adds none); with 3 operations before an item that adds 1,
                    // the item is appended once, at index 3.
                    while (operationItems.size() < metadataOperations.size()) {
                        operationItems.addElement(item);
                    }
                }

                try {
                    // Excluded-table operations are written first; their failure is only logged
                    // and does not stop the metadata write.
                    excludedMetadata.bulkOperations(excludedMetadataOperations);
                } catch(Exception ex) {
                    Log.error(TAG_LOG, "Failed to apply operations on excluded metadata", ex);
                }

                try {
                    metadata.bulkOperations(metadataOperations);
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Failed to apply operations", ex);
                    // Nothing was stored, so no item is marked as saved below
                    metadataOperations.clear();
                } finally {
                    // Runs even after a failed write, so itemsReceived is still called, with an
                    // empty list in that case. A NonBlockingSyncException from itemsReceived
                    // leaves applyChanges after the tables are closed.
                    ArrayList<SyncItem> receivedItems = new ArrayList<SyncItem>();
                    // Each operation is paired with the sync item that produced it. Each paired
                    // item gets status 0 and, if new, the key the table assigned to its tuple
                    // during bulkOperations.
                    for (int j = 0; j < metadataOperations.size(); j++) {
                        Table.BulkOperation op = metadataOperations.elementAt(j);
                        SyncItem syncItem = operationItems.elementAt(j);
                        Tuple itemTuple = op.getTuple();
                        if (syncItem.getState() == SyncItem.STATE_NEW) {
                            syncItem.setKey(itemTuple.getKey().toString());
                        }
                        syncItem.setSyncStatus(0);
                        receivedItems.add(syncItem);
                    }

                    itemsReceived(receivedItems);
                }
            } catch (IOException ioe) {
                // An IOException here comes from opening a table; it is logged, no operation is
                // written and itemsReceived is not called.
                Log.error(TAG_LOG, "Cannot access metadata table", ioe);
            }
        } finally {
            try {
                metadata.close();
            } catch (Exception e) {
            }
            try {
                excludedMetadata.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Used to notify subclasses that items have been received and applied (i.e. persisted)
     */
    protected void itemsReceived(ArrayList<SyncItem> syncItems) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "itemsReceived");
        }

        NonBlockingSyncException nbse = null;

        // Origin tables are updated for every item in the list, whatever its sync status, before
        // any item is looked up again.
        updateOriginMetadata(syncItems);

        // Only items with status 0 are looked up again, and only updated ones go on to
        // handleUpdatedItem, which may rename the local file and schedule a download.
        for (SyncItem syncItem : syncItems) {
            if (syncItem.getSyncStatus() == 0) {
                // The row is read again from the table so handleUpdatedItem sees the stored name,
                // path and dirty flag after the write.
                Tuple itemTuple = retrieveItemTuple(syncItem);
                if (itemTuple == null) {
                    Log.error(TAG_LOG, "Cannot find received item: " + syncItem.getKey());
                    continue;
                }
                try {
                    if (syncItem.getState() == SyncItem.STATE_UPDATED) {
                        handleUpdatedItem(itemTuple, syncItem);
                    }
                } catch (NonBlockingSyncException ex) {
                    // The loop keeps going so one failure does not block the remaining items.
                    nbse = ex;
                }
            }
        }

        if (nbse != null) {
            // Rethrow the last NonBlocking exception caught in the loop, only at the end
            throw nbse;
        }
    }

    /**
     * Mirrors each received item into the table of its origin when the provider knows that origin:
     * new items get a new origin row, updated items refresh their existing row, and other states
     * delete it. Operations are grouped per origin table and written with one bulk call per table.
     */
    private void updateOriginMetadata(ArrayList<SyncItem> receivedItems) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Updating origin metadata for received items");
        }

        if (originMetadataProvider != null) {
            Map<OriginMetadata, Vector<Table.BulkOperation>> pendingOperations = new HashMap<OriginMetadata, Vector<Table.BulkOperation>>();
            for (SyncItem syncItem : receivedItems) {
                // The key must be numeric; Long.valueOf throws NumberFormatException otherwise,
                // which leaves this method and its caller.
                Long itemId = Long.valueOf(syncItem.getKey());

                
                if (syncItem.getState() == SyncItem.STATE_NEW) {
                    // New and updated items are cast to MediaSyncItem to read their JSON;
                    // createSyncItem creates items of that type.
                    MediaJSONObject mjo = ((MediaSyncItem)syncItem).getMediaJSONObject();

                    MediaJSONObject.JSONOrigin jsonOrigin = mjo.getJsonOrigin();

                    if (jsonOrigin != null) {
                        OriginMetadata originMetadata = originMetadataProvider.getMetadataOrigin(mjo.getOrigin());
                        if (originMetadata != null) {
                            Table originTable = originMetadata.getTable();
                            Tuple originItem = originTable.createNewRow();
                            originMetadata.fillTupleWithJSONOrigin(originItem, jsonOrigin, itemId);
                            // Operation code 0 is the one createAddOperation uses for new metadata
                            // rows.
                            Table.BulkOperation op = originTable.new BulkOperation(0, originItem);
                            putPendingOriginOperation(op, originMetadata, pendingOperations);
                        }
                    }

                } else if (syncItem.getState() == SyncItem.STATE_UPDATED) {

                    MediaJSONObject mjo = ((MediaSyncItem)syncItem).getMediaJSONObject();
                    MediaJSONObject.JSONOrigin jsonOrigin = mjo.getJsonOrigin();
                    if (jsonOrigin != null) {
                        OriginMetadata originMetadata = originMetadataProvider.getMetadataOrigin(mjo.getOrigin());

                        if (originMetadata != null) {

                            // Only an existing origin row is updated; an updated item without one
                            // gets no origin row here.
                            Tuple existingOriginItem = originMetadata.getItemWithMetadataId(itemId);
                            if (existingOriginItem != null) {
                                originMetadata.fillTupleWithJSONOrigin(existingOriginItem, jsonOrigin, itemId);
                                Table.BulkOperation op = originMetadata.getTable().new BulkOperation(1, existingOriginItem);
                                putPendingOriginOperation(op, originMetadata, pendingOperations);
                            }
                        }
                    }


                } else {
                    // For any other state the origin is looked up by the item id instead of from
                    // the item's JSON.
                    OriginMetadata originMetadata = originMetadataProvider.getMetadataOriginForItem(itemId);
                    if (originMetadata != null) {
                        Tuple originItem = originMetadata.getItemWithMetadataId(itemId);
                        if (originItem != null) {
                            // The delete operation is built from the origin row's key alone.
                            Table.BulkOperation op = originMetadata.getTable().new BulkOperation(2, originItem.getKey());
                            putPendingOriginOperation(op, originMetadata, pendingOperations);
                        }
                    }
                }

            }

            // Each origin table is opened, written and closed on its own, so one failing table
            // does not stop the rest.
            for (OriginMetadata originMetadata : pendingOperations.keySet()) {
                try {
                    originMetadata.getTable().open();
                    originMetadata.getTable().bulkOperations(pendingOperations.get(originMetadata));
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Failed to update origin metadata table", ex);
                } finally {
                    try {
                        originMetadata.getTable().close();
                    } catch (IOException ex) { }
                }
            }
        }
    }

    /**
     * Appends op to the vector for its origin, creating the vector on first use; operations keep
     * the order in which items were received.
     */
    private void putPendingOriginOperation(Table.BulkOperation op, OriginMetadata originMetadata,
            Map<OriginMetadata, Vector<Table.BulkOperation>> pendingOperations) {
        if (!pendingOperations.containsKey(originMetadata)) {
            pendingOperations.put(originMetadata, new Vector<Table.BulkOperation>());
        }
        pendingOperations.get(originMetadata).add(op);
    }

    /**
     * find twin
     */
    public SyncItem findTwin(SyncItem item) {
        // Uses the in-memory index during modes 201 and 205, and a table query otherwise.
        return twinDetectionMap != null ? findTwinFromMap(item, twinDetectionMap) : findTwinFromMetadataTable(item);
    }
    
    /**
     * Looks up the remote item by name, size and remote id, so a remote 'a.jpg', 120, 'g1' gives
     * 'a.jpg120g1' and does not find a local row stored without a guid as 'a.jpg120'. A hit is a
     * twin when the stored remote_last_update is null or not positive, or equals the remote
     * last-modified date; the item is then returned with its key set to the local id.
     */
    private SyncItem findTwinFromMap(SyncItem item, Map<String, TwinDetectionEntryValue> map) {
        MediaJSONObject mjo = ((MediaSyncItem)item).getMediaJSONObject();
        
        String key = createTwinDetectionEntryKey(mjo.getName(), mjo.getSize(), mjo.getId());
        
        TwinDetectionEntryValue value = map.get(key);

        if (value != null) {
            Long remoteLastModDate = value.remoteLastUpdate;
            Long luid = value.luid;
            // Case -1) Remote item has not last update date
            if ((remoteLastModDate == null) || (remoteLastModDate <= 0)) {
                item.setKey(luid.toString());
                return item;
            }
            
            // Case 0) It has the same last update date
            long lastMod = mjo.getLastModifiedDate();
            // The Long unboxes for the comparison, so stored 1000 and remote 1000 match while 1000
            // and 1001 do not.
            if (remoteLastModDate == lastMod) {
                item.setKey(luid.toString());
                return item;
            }
        }

        return null;
    }

    /**
     * Examines only the first row with the same name and size. A non-empty local guid must equal
     * the remote id, while a blank one accepts the match; the date rules are the same as in
     * findTwinFromMap.
     */
    private SyncItem findTwinFromMetadataTable(SyncItem item) {
        MediaJSONObject mjo = ((MediaSyncItem)item).getMediaJSONObject();

        String fileName = mjo.getName();
        long fileSize = mjo.getSize();
        long lastMod = mjo.getLastModifiedDate();

        QueryResult res = null;
        
        try {
            metadata.open();
            
            QueryFilter qf = metadata.createQueryFilter();
            qf.setValueFilter(metadata.getColIndexOrThrow("name"), true, 0, fileName);
            qf.setValueFilter(metadata.getColIndexOrThrow("size"), true, 0, fileSize);

            qf.setProjection(new String[] {"id", "name", "size",
                    "remote_last_update" , "guid"});

            res = metadata.query(qf);
            if (res != null && res.hasMoreElements()) {
                Tuple itemTuple = res.nextElement();
                Long id = itemTuple.getLongField(itemTuple.getColIndexOrThrow("id"));
                
                Long remoteLastUpdate = itemTuple.getLongFieldOrNullIfUndefined(
                        itemTuple.getColIndexOrThrow("remote_last_update"));
                String localGuid = itemTuple.getStringFieldOrNullIfUndefined(
                        itemTuple.getColIndexOrThrow("guid"));

                String remoteGuid = mjo.getId();

                // A local row with guid 'g1' rejects a remote item with id 'g2', while a row with
                // no guid can be matched by it.
                if (StringUtil.isNotNullNorEmpty(localGuid)) {
                    
                    if (!localGuid.equals(remoteGuid)) {
                        // The local guid is different from the remote one
                        return null;
                    }
                }
                // Case -1) Remote item has not last update date
                if ((remoteLastUpdate == null) || (remoteLastUpdate <= 0)) {
                    item.setKey(id.toString());
                    return item;
                }
                
                // Case 0) It has the same last update date
                if (remoteLastUpdate == lastMod) {
                    item.setKey(id.toString());
                    return item;
                }
            }
        } catch (IOException ioe) {
            // Only IOException is caught here; any other exception from the query leaves findTwin
            // after the finally closes the result and the table.
            Log.error(TAG_LOG, "Cannot check for twins", ioe);
        } finally {
            if (res != null) {
                res.close();
            }
            try {
                metadata.close();
            } catch (IOException ex) {
            }
        }

        return null;
    }

    /**
     * Every remote item becomes a MediaSyncItem, which the rest of this class relies on when it
     * casts received items.
     */
    public SapiSyncItem createSyncItem(String key, String type, char state, String parent, JSONObject jsonItem, String serverUrl) throws JSONException {
        return new MediaSyncItem(key, type, state, parent, jsonItem, serverUrl);
    }

    /**
     * Method used to compose the fully qualified name of the preview associated to the given item key.
     * @param key The item
     * @return the fully qualified name of the preview.
     */
    public String composePreviewFullName(String key) {
        // Combines composePreviewFileName with the thumbnails directory: key '42' and directory
        // '/t' give '/t/thumb_preview_42_v8.jpg'.
        String fileName = composePreviewFileName(key);
        String fullName = composeFileFullName(fileName, getThumbnailsDataDirectory());
        return fullName;
    }

    /**
     * Builds 'thumb_preview_<key>_v8.jpg', so key '42' gives 'thumb_preview_42_v8.jpg'.
     */
    public String composePreviewFileName(String key) {
        StringBuffer res = new StringBuffer();
        res.append("thumb_preview").append("_").append(key);
        res.append("_v").append("8");
        res.append(".jpg");
        return res.toString();
    }

    /**
     * Method used to compose the fully qualified name of the thumbnail associated to the given item
     * key.
     * 
     * @param key The item
     * @return the fully qualified name of the thumbnail.
     */
    public String composeThumbnailFullName(String key) {
        // For key '42' and directory '/t' the result is '/t/thumb_small_42_v8', without an
        // extension.
        String fileName = composeThumbnailFileName(key);
        String fullName = composeFileFullName(fileName, getThumbnailsDataDirectory());
        return fullName;
    }

    /**
     * Method used to compose the name of the thumbnail associated to the given item
     * key ( withoud any extension ).
     * @param key The item
     * @return the name of the thumbnail
     */
    public String composeThumbnailFileName(String key) {
        StringBuffer res = new StringBuffer();
        res.append("thumb_small").append("_").append(key);
        res.append("_v").append("8");
        return res.toString();
    }

    /**
     * The tuple key is the numeric item id, so the path matches what composeThumbnailFullName
     * gives for that id as a string.
     */
    public String getThumbnailPathForItem(Tuple item) {
        return composeThumbnailFullName(item.getKey().toString());
    }

    public String getPreviewPathForItem(Tuple item) {
        return composePreviewFullName(item.getKey().toString());
    }

    /**
     * Points a newly received item at a copy already on the device. It first looks for a regular
     * file of the same name and byte size in the monitored directories; failing that, it takes
     * item_path, last_modified and item_remote_dirty from a matching excluded-metadata row and
     * deletes that row. Called from createAddOperation while excludedMetadata is open in
     * applyChanges.
     */
    private void setLocalItemInfo(Tuple tuple, MediaSyncItem mediaSyncItem) {

        if (localItemsDirs == null) {
            localItemsDirs = new Vector();

            if (monitoredDirectories != null) {
                for (int i = 0; i < monitoredDirectories.size(); ++i) {
                    try {
                        String dir = (String)monitoredDirectories.get(i);
                        // Directories that do not exist when the list is built are left out for
                        // good, and repeated entries are added once.
                        if (new FileAdapter(dir).exists() && !localItemsDirs.contains(dir)) {
                            localItemsDirs.addElement(dir);
                        }
                    } catch (IOException ioe) {
                        Log.error(TAG_LOG, "Cannot enumerate media gallery subdirectories", ioe);
                    }
                }
            }

        }

        MediaJSONObject mjo = mediaSyncItem.getMediaJSONObject();

        String name = mjo.getName();
        long size = mjo.getSize();

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Checking the file with the name " + name + " and the size: " + size);
        }

        // Without a name neither search can match, so both are skipped.
        if (StringUtil.isNullOrEmpty(name)) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Item name is not valid, giving up");
            }
            return;
        }

        for (int i = 0; i < localItemsDirs.size(); ++i) {

            try {
                String dir = (String)localItemsDirs.elementAt(i);
                // Skips names that would resolve outside dir, such as '../x.jpg' or 'sub/x.jpg',
                // before any file is opened.
                if (!isFileInDirectory(name, dir)) {
                    continue;
                }
                String fullName = composeFileFullName(name, dir);
                FileAdapter fa = new FileAdapter(fullName);
                // Only an existing regular file counts, and it must have exactly the remote size:
                // a local 'x.jpg' of 1200 bytes does not match a remote one of 1201.
                if (!fa.isDirectory() && fa.exists()) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Received an item which has local item with the same name " + fullName);
                    }
                    // Check that the file found has the same size
                    if (fa.getSize() == size) {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Received an item which is locally available " + fullName);
                        }
                        // We have a local item too
                        tuple.setField(tuple.getColIndexOrThrow("item_path"), "file://" + fullName);
                        // the local binary is already available, no download needed
                        tuple.setField(tuple.getColIndexOrThrow("item_remote_dirty"), 0L);

                        // Moving the hit to the front makes the next lookup try the same directory
                        // first; the method returns right away, so the shifted indexes do not
                        // disturb the loop.
                        if (i != 0) {
                            // Move the directory to the first position
                            localItemsDirs.removeElementAt(i);
                            localItemsDirs.insertElementAt(dir, 0);
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                // A failure for one directory is logged and the search moves on to the next
                // directory.
                Log.info(TAG_LOG, "Cannot check if a local item is present. Ignore local item in case it exists.", e);
            }
        }

        // if the file is not among the localItemsDirs
        // check that it was in the media gallery
        QueryResult results = null;

        try {

            // The excluded table is searched by name and size, and only the first row returned is
            // used.
            QueryFilter filter = excludedMetadata.createQueryFilter();
            filter.setValueFilter(excludedMetadata.getColIndexOrThrow("name"), true, 6, name);
            filter.setValueFilter(excludedMetadata.getColIndexOrThrow("size"), true, 0, size);

            filter.setProjection(new String[] {"id", "name", "size", "item_path", "last_modified", "item_remote_dirty"});

            results = excludedMetadata.query(filter);
            if (results != null && results.getCount() > 0) {
                Tuple item = results.nextElement();
                // The matching row is deleted at once below, not through the batched operations of
                // applyChanges.
                if (item != null) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Received an item which has local item with the same name " + item.getStringField(item.getColIndexOrThrow("item_path")));
                    }
                    // We have a local item too
                    tuple.setField(tuple.getColIndexOrThrow("item_path"), item.getStringField(item.getColIndexOrThrow("item_path")));
                    tuple.setField(tuple.getColIndexOrThrow("last_modified"), item.getLongField(item.getColIndexOrThrow("last_modified")));
                    // The remote dirty flag is copied as stored here, whereas a match on disk
                    // above sets it to 0.
                    tuple.setField(tuple.getColIndexOrThrow("item_remote_dirty"), item.getLongField(item.getColIndexOrThrow("item_remote_dirty")));

                    // We have handled the item, we do not need anymore the entry in the excluded metadata table
                    excludedMetadata.delete(item.getKey());
                }
            }
        } catch (Throwable t) {
            // Any Throwable is only logged; the tuple keeps the fields set before the failure and
            // the item is still added.
            Log.error(TAG_LOG, "Unable to get excluded pictures", t);
        } finally {
            if (results != null) {
                results.close();
            }
        }
    }

    /**
     * Appends exactly one operation, code 0, for a new row: the media type plugin fills it from
     * the remote item with no existing row to merge, then setLocalItemInfo may point it at a local
     * copy.
     */
    private void createAddOperation(SyncItem item, Vector<Table.BulkOperation> metadataOperations) {
        MediaSyncItem mediaSyncItem = (MediaSyncItem)item;

        Tuple tuple = metadata.createNewRow();

        String mediaType = mediaSyncItem.getMediaJSONObject().getMediaType();
        MediaTypePluginManager.createTupleFiller(mediaType, folders, controller.getMediaUtils())
                .populateTupleWithMetadata(tuple, null, mediaSyncItem);

        setLocalItemInfo(tuple, mediaSyncItem);

        Table.BulkOperation op = metadata.new BulkOperation(0, tuple);

        metadataOperations.addElement(op);

    }

    /**
     * Builds an operation with code 1 for the existing id, with the plugin filler merging the
     * remote item into the current row. A non-numeric key is logged and appends nothing, leaving
     * the item with status -1.
     */
    private void createUpdateOperation(SyncItem item, Vector<Table.BulkOperation> metadataOperations) {
        MediaSyncItem mediaSyncItem = (MediaSyncItem)item;
        try {
            Long key = Long.parseLong(item.getKey());
            Tuple tuple = metadata.createNewRow(key);

            String mediaType = mediaSyncItem.getMediaJSONObject().getMediaType();
            TupleFiller tupleFiller = MediaTypePluginManager.createTupleFiller(mediaType,
                    folders, controller.getMediaUtils());

            // existing is null when the id is unknown; the filler then has no row to merge.
            Tuple existing = MediaMetadataUtils.retrieveItemTuple(key, metadata);
            tupleFiller.populateTupleWithMetadata(tuple, existing, mediaSyncItem);
            // A local item never synchronized is the twin of the remote one: its content is on the
            // server already, so it is in sync and not uploaded again.
            if (existing != null && existing.getLongField(existing.getColIndexOrThrow("synchronized")) == 0) {
                tuple.setField(tuple.getColIndexOrThrow("synchronized"), 1L);
                tuple.setField(tuple.getColIndexOrThrow("dirty"), 0L);
                tuple.setField(tuple.getColIndexOrThrow("dirty_content"), 0L);
            }

            Table.BulkOperation op = metadata.new BulkOperation(1, tuple);

            metadataOperations.addElement(op);
        } catch (NumberFormatException ex) {
            Log.error(TAG_LOG, "Invalid format for item key: " + item.getKey(), ex);
        }
    }

    /**
     * Looks up the row by id and lets MediaMetadataUtils.removeFromDigitalLife add what it needs
     * to either vector; an unknown id or a non-numeric key adds nothing.
     */
    private void createDeleteOperation(SyncItem item,
                                       Vector<Table.BulkOperation> metadataOperations,
                                       Vector<Table.BulkOperation> excludedMetadataOperations)
    {
        try {
            Long key = Long.parseLong(item.getKey());
            Tuple tuple = MediaMetadataUtils.retrieveItemTuple(key, metadata);
            if (tuple != null) {
                MediaMetadataUtils.removeFromDigitalLife(tuple, metadata, excludedMetadata,
                                                         metadataOperations, excludedMetadataOperations);
            }
        } catch (NumberFormatException ex) {
            Log.error(TAG_LOG, "Invalid format for item key: " + item.getKey(), ex);
        }
    }

    /**
     * Adds the given item to the source.
     * @param item
     */
    protected int addItem(SyncItem item) throws SyncException {
        // Single-item path outside applyChanges: it inserts the row at once instead of batching,
        // skips the local-copy search of setLocalItemInfo, and turns any failure into
        // NonBlockingSyncException code 10 before itemsReceived runs.
        try {
            MediaSyncItem mediaSyncItem = (MediaSyncItem)item;
            Tuple tuple = metadata.createNewRow();

            String mediaType = mediaSyncItem.getMediaJSONObject().getMediaType();
            MediaTypePluginManager.createTupleFiller(mediaType, folders, controller.getMediaUtils())
                    .populateTupleWithMetadata(tuple, null, mediaSyncItem);

            metadata.insert(tuple);

            // Set the key value in the sync item for further synch operations
            item.setKey(tuple.getKey().toString());
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update metadata table", e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }

        // itemsReceived and the tracker update run only after the row is stored and the item
        // carries its new key.
        ArrayList<SyncItem> receivedItems = new ArrayList<SyncItem>();
        receivedItems.add(0, item);
        itemsReceived(receivedItems);

        return updateTracker(item);
    }

    /**
     * Updates the given item to the source.
     * @param item
     */
    protected int updateItem(SyncItem item) throws SyncException {
        return updateItem(item, true);
    }

    /**
     * Rebuilds the row for an existing id from the remote item and the stored row, then writes it
     * at once, passing notifyObservers to the table update. Unlike createUpdateOperation it leaves
     * synchronized and the dirty flags to the filler. Any failure becomes NonBlockingSyncException
     * code 10.
     */
    protected int updateItem(SyncItem item, boolean notifyObservers) throws SyncException {
        try {
            MediaSyncItem mediaItem = (MediaSyncItem)item;
            long key = Long.parseLong(item.getKey());
            Tuple tuple = metadata.createNewRow(key);

            String mediaType = mediaItem.getMediaJSONObject().getMediaType();
            TupleFiller tupleFiller = MediaTypePluginManager.createTupleFiller(mediaType,
                    folders, controller.getMediaUtils());

            Tuple existing = MediaMetadataUtils.retrieveItemTuple(key, metadata);
            tupleFiller.populateTupleWithMetadata(tuple, existing, mediaItem);

            metadata.update(tuple, notifyObservers);

        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update metadata table", e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }

        ArrayList<SyncItem> receivedItems = new ArrayList<SyncItem>();
        receivedItems.add(0, item);
        itemsReceived(receivedItems);

        return updateTracker(item);
    }
    
    /**
     * Writes only what the plugin's populateTupleTemporaryInfoWithMetadata sets for the existing
     * id and returns the TranscodedVersion it reports. Any failure becomes
     * NonBlockingSyncException code 10.
     */
    protected TranscodedVersion updateRemoteTemporaryInfo(SyncItem item) throws SyncException {
        
        TranscodedVersion version = TranscodedVersion.N_A;
        QueryResult qr = null;
        
        try {
            MediaSyncItem mediaItem = (MediaSyncItem)item;
            long key = Long.parseLong(item.getKey());
            Tuple existingTuple = null;
            
            try {
                metadata.open();

                QueryFilter qf = metadata.createQueryFilter(Long.valueOf(key));
                qr = metadata.query(qf);

                // With no stored row the filler receives null as the existing row.
                if (qr.hasMoreElements()) {
                    existingTuple = qr.nextElement();
                }
                
                Tuple tuple = metadata.createNewRow(key);

                String mediaType = mediaItem.getMediaJSONObject().getMediaType();
                TupleFiller tupleFiller = MediaTypePluginManager.createTupleFiller(mediaType, folders, controller.getMediaUtils());

                version = tupleFiller.populateTupleTemporaryInfoWithMetadata(tuple, existingTuple, mediaItem);
                metadata.update(tuple);
            } finally {
                try {
                    metadata.close();
                } catch (IOException e) { }
                try {
                    qr.close();
                } catch (Exception e) { }
            }

        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update metadata table", e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }

        try {
            qr.close();
        } catch (Exception e) { }
        return version;
    }

    /**
     * Joins directory and name with exactly one '/': ('a.jpg', '/x') and ('a.jpg', '/x/') both
     * give '/x/a.jpg'.
     */
    public String composeFileFullName(String name, String directory) {
        StringBuffer fullname = new StringBuffer();
        fullname.append(directory);
        if (!directory.endsWith("/")) {
            fullname.append("/");
        }
        fullname.append(name);

        return fullname.toString();
    }

    /**
     * Removes the item from the source.
     * @param key: the key assigned to the item
     */
    public int deleteItem(String key) throws SyncException {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "deleteItem "+key);
        }

        // The key is used first as a file path to delete, then parsed with Long.valueOf for the
        // table removal, so a non-numeric key throws NumberFormatException after the file step and
        // before itemsReceived.
        FileAdapter fa = null;
        try {
            fa = new FileAdapter(key);
            if (fa.exists()) {
                fa.delete();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot delete item", e);
        } finally {
            if (fa != null) {
                try {
                    fa.close();
                } catch (IOException e) { }
            }
        }
        
        MediaMetadataUtils.removeFromDigitalLife(Long.valueOf(key), metadata, excludedMetadata);

        ArrayList<SyncItem> receivedItems = new ArrayList<SyncItem>();
        // A plain SyncItem is passed on; itemsReceived casts to MediaSyncItem only for new and
        // updated states.
        receivedItems.add(0, new SyncItem(key));
        itemsReceived(receivedItems);

        // The superclass call comes last and supplies the returned status.
        return super.deleteItem(key);
    }

    protected void deleteAllItems() {
       // No reason to delete all items from Digital Life
    }

    /**
     * Returns false, matching the empty deleteAllItems above.
     */
    protected boolean isDeleteAllItemsAllowed() {
        return false;
    }

    /**
     * Gets the supported extensions
     * @return
     */
    public String[] getSupportedExtensions() {
        // Returns the internal array itself, so changes made by a caller also change what
        // isSupportedExtension accepts.
        return supportedExtensions;
    }

    public Table getMetadataTable(){
        return metadata;
    }

    /**
     * Treats luid as a file path; any error while checking, including a Throwable, is reported as
     * false.
     */
    public boolean exists(String luid) {
        boolean exists = false;

        FileAdapter fa = null;
        try {
            fa = new FileAdapter(luid);
            exists = fa.exists();
        } catch (Throwable e) {

        } finally {
            if (fa != null) {
                try {
                    fa.close();
                } catch (Exception e) { }
            }
        }

        return exists;
    }

    /**
     * Returns false whatever the key or time.
     */
    public boolean hasChangedSinceLastSync(String key, long lastSyncStartTime) {
        return false;
    }

    // Resume from found twins is always possible
    public boolean readyToResume() {
        return true;
    }

    /**
     * Returns the local item identifier. Returns null if the item is not found.
     * @param guid The sync item identifier
     * @return The unique local item identifier
     */
    public String getItemLuid(String guid) {
        // While tempMapping exists the answer comes only from it, so a guid missing from the map
        // gives null without a table query: after beginSync in mode 201 a guid stored before the
        // sync is found, while one added during the sync is not.
        return tempMapping != null ? getItemLuidFromMapping(guid, tempMapping) : getItemLuidFromMetadataTable(guid);
    }
    
    private String getItemLuidFromMapping(String guid, Map<String, String> mapping) {
        return mapping.get(guid);
    }
    
    /**
     * Returns the key of the first row whose guid matches, or null when none does or the table
     * cannot be opened.
     */
    private String getItemLuidFromMetadataTable(String guid) {
        String luid = null;

        QueryResult qr = null;
        try {
            metadata.open();
            QueryFilter qf = metadata.createQueryFilter();

            qf.setValueFilter(metadata.getColIndexOrThrow("guid"), true, 0, guid);

            qf.setProjection(new String[] {"id", "guid"});

            qr = metadata.query(qf);
            if (qr != null && qr.hasMoreElements()) {
                Tuple itemTuple = qr.nextElement();

                luid = String.valueOf(itemTuple.getKey());
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot retrieve item luid", ioe);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                metadata.close();
            } catch (IOException ex) {
            }
        }

        return luid;
    }
    
    /**
     * Compares lower-cased suffixes, so 'IMG.JPG' matches an extension 'jpg'; with no extensions
     * configured every name is accepted.
     */
    public boolean isSupportedExtension(String name) {

        if (supportedExtensions == null || supportedExtensions.length == 0) {
            return true;
        }

        name = name.toLowerCase();

        for (int i = 0; i < supportedExtensions.length; ++i) {
            String ext = supportedExtensions[i];

            ext = ext.toLowerCase();

            if (name.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    public boolean filterOutgoingItem(String key, boolean removed) {

        // The result equals the superclass result in every case; the removed flag does not change
        // it.
        boolean filterOutItem = super.filterOutgoingItem(key, removed);

        if (!filterOutItem) {
            if (removed) {
                return false;
            }

            return false;

        }

        return filterOutItem;
    }

    // -------------------- APIs used to handle the deleted items ----------------------------

    /**
     * Returns the next deleted item, with its state set to deleted, its media type and guid,
     * or null if there are no more deleted items.
     *
     * @return the deleted item
     *
     */
    public SyncItem getNextDeletedItem() throws SyncException {

        // The superclass supplies the key of the next deleted item; its row is read to add guid
        // and media type, so the row must still be in the metadata table at this point.
        SyncItem next = super.getNextDeletedItem();
        if (next != null) {
            Tuple item = MediaMetadataUtils.retrieveItemTuple(next.getKey(), metadata);

            String guid = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("guid"));
            String mediaType = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("media_type"));

            MediaSyncItem mediaSyncItem = new MediaSyncItem(next.getKey(), mediaType);

            mediaSyncItem.setState(SyncItem.STATE_DELETED);
            mediaSyncItem.setGuid(guid);

            return mediaSyncItem;
        }

        return null;
    }

    // ------- Unused APIs (implemented to comply with the SyncSource interface) ---------
    protected SyncItem getItemContent(SyncItem syncItem) throws SyncException {
        return syncItem;
    }

    /**
     * Refuses a download of size bytes into directory when the customization's StorageLimit
     * rejects it, given the file system's available and total block counts and its block size. A
     * StorageLimitException passes through; any other failure is also reported as
     * StorageLimitException, so an unreadable file system blocks the download.
     */
    public void grantStorageSpaceFor(long size, String directory) throws StorageLimitException {

        StorageLimit threshold = customization.getStorageLimit();

        // We first need to check if we are allowed to save the item
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Checking storage space before downloading item to directory " + directory);
        }

        try {
            FileSystemInfo fsInfo = PlatformFactory.createFileSystemInfo();
            // Check for available space
            threshold.check(size, directory,
                    fsInfo.getAvailableBlocks(directory),
                    fsInfo.getTotalUsableBlocks(directory),
                    fsInfo.getBlockSize(directory));
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Enough storage space");
            }
        } catch (StorageLimitException sle) {
            // Re-throw StorageLimitException exception
            throw sle;
        } catch (Throwable t) {
            // We take no chances in case of failure
            Log.error(TAG_LOG, "Unknown error while checking storage space: device may be full");
            throw new StorageLimitException(size, threshold);
        }
    }

    /**
     * A null context does not deny the sync, and any context that is not a GallavioSyncContext is
     * rejected with IllegalArgumentException. Otherwise the bandwidth saver decides from the
     * context's sync type.
     */
    public boolean syncContextDeniesTheSync(SyncContext syncContext) {
        if (syncContext == null) {
            return false;
        }
        if (!(syncContext instanceof GallavioSyncContext)) {
            throw new IllegalArgumentException("Sync context null or not an instance of " +
                    GallavioSyncContext.class.getSimpleName());
        }

        GallavioSyncContext gallavioSyncContext = (GallavioSyncContext) syncContext;
        return bandwidthSaverController.isSyncDenied(gallavioSyncContext.getSyncType(), true);
    }

    public void applyItemsStatus(Vector itemsStatusList) throws SyncException {
    }

    /**
     * Not used by this source.
     * @return always null
     */
    public SyncItem getNextItem() throws SyncException {
        return null;
    }

    /**
     * Like getNextItem, returns null, so no new item is handed out through this method.
     */
    public SyncItem getNextNewItem() throws SyncException {
        return null;
    }

    public SyncItem getNextUpdatedItem() throws SyncException {
        return null;
    }

    private void handleUpdatedItem(Tuple item, SyncItem syncItem) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "handleUpdatedItem");
        }
        String itemPath = item.getStringFieldOrNullIfUndefined(metadata.getColIndexOrThrow("item_path"));
        if (itemPath == null || !itemPath.startsWith("file://")) {
            return;
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "The item is stored locally");
        }

        itemPath = itemPath.substring("file://".length());
        try {
            FileAdapter fa = new FileAdapter(itemPath);
            String existingFileName = fa.getName();
            String updatedFileName = item.getStringField(metadata.getColIndexOrThrow("name"));
            if (!existingFileName.equals(updatedFileName)) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "The item has been renamed. Renaming local file");
                }

                // The directory is everything before the last separator, e.g. '/sdcard' for
                // '/sdcard/a.jpg'.
                String newItemPath = itemPath.substring(0, itemPath.lastIndexOf(FileAdapter.getFileSeparator()));
                // The new name must stay in the same directory: 'b.jpg' is accepted, while
                // '../b.jpg', 'sub/b.jpg' or a null name leaves the file alone.
                if (updatedFileName == null || !isFileInDirectory(updatedFileName, newItemPath)) {
                    Log.error(TAG_LOG, "Cannot rename local file to: " + updatedFileName);
                    return;
                }
                StringBuffer newItemFullPath = new StringBuffer();
                newItemFullPath.append(newItemPath);
                newItemFullPath.append(FileAdapter.getFileSeparator());
                newItemFullPath.append(updatedFileName);

                // A row holding only the key and the new item_path is written before the rename is
                // attempted.
                Tuple updated = metadata.createNewRow(item.getKey());
                updated.setField(metadata.getColIndexOrThrow("item_path"), "file://"
                        + newItemFullPath.toString());
                try {
                    metadata.open();
                    metadata.update(updated);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Error while updating path for item: " + existingFileName);
                } finally {
                    try {
                        metadata.close();
                    } catch (IOException e) {}
                }

                //
                // Signal to FileObserver that the files is being automatically renamed
                //
                SelfUpdatesHandler.getInstance().selfUpdateStarted(itemPath);
                SelfUpdatesHandler.getInstance().selfUpdateStarted(newItemFullPath.toString());
                // The finally block ends both self updates even when the rename fails and the
                // exception is thrown.
                try {
                    if (!fa.rename(newItemFullPath.toString())) {
                        syncItem.setSyncStatus(9);
                        MediaMetadataUtils.restoreItemToRemote(item, metadata);
                        throw new NonBlockingSyncException(9,
                                                           "Local storage error");
                    }
                    new FileAdapter(newItemFullPath.toString());
                } finally {
                    SelfUpdatesHandler.getInstance().selfUpdateEnded(itemPath);
                    SelfUpdatesHandler.getInstance().selfUpdateEnded(newItemFullPath.toString());
                }

                // The media provider is refreshed only after a successful rename, for both the old
                // and the new path.
                controller.getMediaUtils().refreshMediaProvider(itemPath);
                controller.getMediaUtils().refreshMediaProvider(newItemFullPath.toString());

            }

            // Runs whether or not a rename took place.
            downloadItemIfDirty(item);
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Error while handling item update", ex);
            syncItem.setSyncStatus(2);
        }
    }

    /**
     * Canonicalizes both paths, resolving '.' and '..', then checks that the file's direct parent
     * is the directory: with dir '/a', 'c.jpg' gives true while 'b/c.jpg' gives false.
     */
    private boolean isFileInDirectory(String fileName, String directory) throws IOException {
        File dir = new File(directory).getCanonicalFile();
        File target = new File(dir, fileName).getCanonicalFile();
        return dir.equals(target.getParentFile());
    }

    /**
     * Reads the full row for the item's numeric key, or returns null when the id is unknown or the
     * table cannot be opened. A non-numeric key throws NumberFormatException before the table is
     * touched.
     */
    private Tuple retrieveItemTuple(SyncItem item) {
        Tuple result = null;
        Long itemId = Long.valueOf(item.getKey());

        QueryResult qr = null;

        try {
            metadata.open();
            qr = metadata.query(metadata.createQueryFilter(itemId));
            if (qr.hasMoreElements()) {
                result = qr.nextElement();
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Cannot find item with id: " + itemId);
                }
            }
            qr.close();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to retrieve item with id: " + itemId);
        } finally {
            try {
                metadata.close();
            } catch (IOException e) { }
            try {
                qr.close();
            } catch (Exception e) { }
        }
        return result;
    }

    /**
     * Calls downloadItem only when item_remote_dirty is exactly 1, and returns true in that case
     * even if downloadItem then skips the transfer because of the bandwidth saver or a missing
     * URL.
     */
    private boolean downloadItemIfDirty(Tuple item) {
        boolean downloaded = false;
        Long dirty = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("item_remote_dirty"));
        if (dirty != null && dirty == 1) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Remote item binary is dirty, starting download");
            }
            downloadItem(item);
            downloaded = true;
        }
        return downloaded;
    }

    /**
     * Skips the download while the bandwidth saver blocks this size, or when the row has no remote
     * URL. Otherwise it queues an ItemDownloadTask aimed at the item's path, with the temp
     * directory as working space, at priority 30.
     */
    private void downloadItem(Tuple item) {
        long itemSize = item.getLongField(item.getColIndexOrThrow("size"));
        if (isSaveBandwidthActive(itemSize)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Bandwidth saver prevented item download");
            }
            return;
        }

        String remoteUrl = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_remote_url"));
        if (StringUtil.isNotNullNorEmpty(remoteUrl)) {
            Long itemId = (Long)item.getKey();
            String fileName = item.getStringField(metadata.getColIndexOrThrow("name"));
            String filePath = MediaMetadataUtils.getItemPath(item);
            ItemDownloadTask task = new ItemDownloadTask(remoteUrl, fileName, itemId,
                    new File(filePath).getPath(), getTempDataDirectory(), metadata);

            startDownloadTask(task, "item_path", 30);
        }
    }

    /**
     * Attaches this source to the task, then schedules it only when findTask returns null for it
     * on the executor.
     */
    protected void startDownloadTask(ItemDownloadTask task, String localPathColumn, int priority) {
        task.setSyncSource(this);
        if (taskExecutor.findTask(task) == null) {
            taskExecutor.scheduleTaskWithPriority(task, priority, TaskType.TYPE_DOWNLOAD);
        }
    }

    /**
     * Queues an ItemsDeleteTask for a single id at priority 20, unless the controller's network
     * executor already returns a matching task from findTask.
     */
    protected void deleteItem(Long itemId) {
        Vector<Long> ids = new Vector<Long>(1);
        ids.add(itemId);

        Task task = new ItemsDeleteTask(ids, metadata, excludedMetadata, controller);
        if (controller.getNetworkTaskExecutor().findTask(task) != null) {
            Log.error(TAG_LOG, "Item delete task already scheduled for item: " + itemId);
            return;
        }
        taskExecutor.scheduleTaskWithPriority(task, 20, TaskType.TYPE_DELETE);
    }

    /**
     * Queues an upload for the row with this id, unless the row is gone, the bandwidth saver
     * blocks its size, or a matching task is already queued. A bandwidth saver status of 0 selects
     * TRANSFER_POLICY_3G; any other status keeps TRANSFER_POLICY_WIFI.
     */
    protected void uploadItem(Long itemId) {
        Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
        if (item == null) {
            Log.error(TAG_LOG, () -> "Cannot find item with id: " + itemId);
            return;
        }

        long itemSize = item.getLongField(item.getColIndexOrThrow("size"));
        if (isSaveBandwidthActive(itemSize)) {
            Log.debug(TAG_LOG, () -> "Bandwidth saver prevented item upload");
            return;
        }
        
        BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy =
                BandwidthSaverController.NetworkTransferPolicy.TRANSFER_POLICY_WIFI;
        if (bandwidthSaverController.getBandwidthSaverStatus() == 0) {
            networkTransferPolicy =
                    BandwidthSaverController.NetworkTransferPolicy.TRANSFER_POLICY_3G;
        }

        ItemUploadTask task = new ItemUploadTask(itemId, metadata, excludedMetadata, controller,
                new BandwidthRescheduleStrategyProvider(), networkTransferPolicy);
        if (controller.getNetworkTaskExecutor().findTask(task) != null) {
            Log.info(TAG_LOG, () -> "Item upload task already scheduled for item: " + itemId);
            return;
        }
        task.setSyncSource(this);
        taskExecutor.scheduleTaskWithPriority(task, 40, TaskType.TYPE_UPLOAD);
    }

    /**
     * Outside a sync, or when the sync context overrides the saver, nothing is blocked. When the
     * saver is needed and the large-item check is on, only sizes above the customization threshold
     * are blocked, so with a threshold of 10 size 10 passes and 11 is blocked; with the check off
     * every item is blocked.
     */
    protected boolean isSaveBandwidthActive(long itemSize) {
        if (syncContext != null && !syncContext.getOverrideBandwidthSaverBehavior()) {
            if (bandwidthSaverController.isBandwidthSaverNeeded()) {
                if (bandwidthSaverController.getLargeItemCheckNeeded()) {
                    return itemSize > customization.getMaxAllowedFileSizeThresholdForBWS();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Walks every row by id and runs performPendingOperationsForItem on the full row, logging each
     * failure and checking for cancellation between rows. A cancellation before the walk
     * propagates, while one detected inside the loop reaches the outer catch, which logs it and
     * ends the walk.
     */
    protected void performPendingOperations() throws SyncException {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Perform pending operations");
        }

        cancelIfNeeded();

        QueryResult qr = null;
        try {
            metadata.open();
            // Only the id column is queried, the full item is retrieved afterwards
            QueryFilter qf = new QueryFilter();
            qf.setProjection(new String[] {"id"});
            qr = metadata.query(qf);

            Tuple itemWithJustId = null;

            while (qr.hasMoreElements()) {
                itemWithJustId = qr.nextElement();

                // The full row is fetched per id because the query above reads only ids.
                Tuple item = MediaMetadataUtils.retrieveItemTuple(itemWithJustId.getKey(), metadata);

                try {
                    performPendingOperationsForItem(item);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Error while performing pending operation for item: " + item.getKey(), e);
                }

                cancelIfNeeded();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error while performing pending operations", e);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                metadata.close();
            } catch (Exception e) { }
        }
    }

    /**
     * Decides what one row still needs. A local item with a dirty remote binary is downloaded
     * first. A deleted item gets a delete task and nothing else. Otherwise an item not yet
     * validated is refreshed with content validation; a metadata-only change gets a metadata save;
     * a local file that is dirty or pending upload is uploaded, while a pending upload without a
     * local file removes the row. Last, a remote item that needs it gets a plain refresh.
     */
    protected void performPendingOperationsForItem(Tuple item) throws Exception {

        Long id = item.getLongField(metadata.getColIndexOrThrow("id"));

        if (MediaMetadataUtils.isLocalItem(item)) {
            // handle remote item updated
            downloadItemIfDirty(item);
        }

        if (MediaMetadataUtils.isItemDeleted(item)) {
            // do not update deleted items
            deleteItem(id);
        } else {
            Long uploadStatus = item.getLongField(metadata.getColIndexOrThrow("upload_content_status"));
            String guid = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("guid"));
            String mediaType = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("media_type"));

            if (MediaMetadataUtils.isNotYetValidated(item)) {
                // The item is not yet validated, so we need to check it from the server
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Item is not yet validated. Check from server");
                }

                // refreshMetadata throws JSONException when the server does not return the item;
                // it leaves this method and is logged by performPendingOperations.
                refreshMetadata(id, guid, mediaType, true);
            } else {
                String itemPath = item.getStringField(item.getColIndexOrThrow("item_path"));
                // A metadata-only change stops at the metadata save; a content change falls
                // through to the upload check below.
                boolean isDirty = TupleUtils.isDirty(item);
                boolean isDirtyContent = TupleUtils.isDirtyContent(item);
                if (isDirty && !isDirtyContent) {
                    // Save metadata over server if content is not dirty.
                    scheduleSaveMetadataTask(item);
                } else {
                    boolean pendingUploadStatus = false;
                    // These three statuses count as pending for the upload decision below.
                    if (uploadStatus == MediaMetadata.ITEM_UPLOAD_PENDING || uploadStatus == MediaMetadata.ITEM_PARTIALLY_UPLOADED || uploadStatus == MediaMetadata.ITEM_NOT_UPLOADED) {
                        pendingUploadStatus = true;
                    }
                    // If dirty, we must upload even if uploadStatus not updated
                    if (isLocalFile(itemPath) && (pendingUploadStatus || isDirty || isDirtyContent)) {
                        // The item has to be uploaded.
                        uploadItem(id);
                    } else if (pendingUploadStatus && !isLocalFile(itemPath)) {
                        // The upload cannot be performed without a local file, so the item is deleted
                        Log.info(TAG_LOG, "Item is pending upload but there is no local file, removing from digital life");
                        // removeItem deletes the row by key without scheduling any network task.
                        MediaMetadataUtils.removeItem(item.getKey(), metadata);
                    }
                }
            }

            // Refresh the metadata of remote items when required
            if ((MediaMetadataUtils.isRemoteItem(item)) && requiresMetadataRefreshFromServer(item)) {
                // This refresh does not request content validation and runs even after an upload
                // or metadata save was queued above.
                refreshMetadata(id, guid, mediaType, false);
            }

        }
    }

    /**
     * Queues the save at priority 40 with a listener that clears or keeps the dirty flag according
     * to the server result; no duplicate check is made here.
     */
    private void scheduleSaveMetadataTask(Tuple item) {
        SaveMetadataTask task = prepareSaveMetadataTask(item);
        task.setOnResultListener(new ErrorHandlingResultListener((Long) item.getKey()));
        taskExecutor.scheduleTaskWithPriority(task, 40, TaskType.TYPE_SAVE_METADATA);
    }

    /**
     * Builds the task from the row's guid and metadata type with two fields, favorite and name;
     * the MED-1000 retry in ErrorHandlingResultListener calls it again with a row read afresh.
     */
    protected SaveMetadataTask prepareSaveMetadataTask(Tuple item) {

        SaveMetadataTask task = SaveMetadataTask.forItem(
                MediaMetadataUtils.getItemGuid(item),
                MediaMetadataUtils.getMediaMetadataType(item));

        task.withField(SaveMetadataTask.Field.FAVORITE, MediaMetadataUtils.isFavorite(item));
        task.withField(SaveMetadataTask.Field.NAME, MediaMetadataUtils.getFilename(item));

        return task;
    }

    /**
     * Stores the upload status and, when a guid is given, the guid with synchronized set to 1,
     * then hands the status to itemUploadStatusManager even if the row update failed.
     */
    private void updateItemUploadStatus(Long id, long uploadStatus, String guid) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateItemUploadStatus: " + uploadStatus);
        }
        try {
            metadata.open();

            Tuple updated = metadata.createNewRow(id);
            updated.setField(metadata.getColIndexOrThrow("upload_content_status"), uploadStatus);

            if (guid != null) {
                updated.setField(metadata.getColIndexOrThrow("guid"), guid);
                updated.setField(metadata.getColIndexOrThrow("synchronized"), 1l);
            }

            metadata.update(updated);
        } catch (Exception ioe) {
            Log.error(TAG_LOG, "Cannot update upload status", ioe);
        } finally {
            try {
                metadata.close();
            } catch (IOException e) { }
        }

        itemUploadStatusManager.manageItemUploadStatus(id, uploadStatus, metadata, excludedMetadata, this);
    }

    private boolean isLocalFile(String path) {
        return path != null && (path.startsWith("file://") || path.startsWith("/"));
    }

    /**
     * Verifies if the given item must have its metadata refreshed from the server.
     * A refresh is required when the remote url is not set, otherwise the media type
     * plugin decides.
     * @param item
     * @return
     */
    protected boolean requiresMetadataRefreshFromServer(Tuple item) {
        String remoteUrl = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_remote_url"));
        if (StringUtil.isNullOrEmpty(remoteUrl)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item remote url is not set, metadata refresh is required");
            }
            return true;
        }

        String mediaType = item.getStringFieldOrNullIfUndefined(
                item.getColIndexOrThrow("media_type"));
        // With a remote URL present, the plugin for the row's media type decides.
        return MediaTypePluginManager.getMediaTypePlugin(mediaType).requiresMetadataRefreshFromServer(item);
    }

    private SyncItem refreshMetadata(Long id, String guid, String mediaType, boolean requiresContentValidation) throws JSONException {
        return refreshMetadata(id, guid, mediaType, requiresContentValidation, true);
    }

    /**
     * Fetches the item from the server, rewrites its row through updateItem and returns the remote
     * item. A missing item, whether not found or rejected with a SAPI error, becomes a
     * JSONException.
     */
    private SyncItem refreshMetadata(Long id, String guid, String mediaType, boolean requiresContentValidation,
            boolean notifyObservers) throws JSONException {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshMetadata " + guid);
        }

        SyncItem syncItem = getRemoteItem(id, guid, mediaType, requiresContentValidation);

        if (syncItem == null) {
            Log.error(TAG_LOG, "Metadata cannot be refreshed");
            throw new JSONException("No proper JSON response to process");
        }

        try {
            metadata.open();
            // The remote item is built with the guid as key; setting the local id makes updateItem
            // write the existing row.
            syncItem.setKey(String.valueOf(id));
            updateItem(syncItem, notifyObservers);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot refresh metadata");
        } finally {
            try {
                metadata.close();
            } catch (IOException e) { }
        }

        return syncItem;
    }
    
    /**
     * Same fetch as refreshMetadata without content validation, but only the temporary fields are
     * written, through updateRemoteTemporaryInfo.
     */
    private TranscodedVersion refreshMetadataTemporaryInfo(Long id, String guid, String mediaType) throws JSONException {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshMetadataTemporaryInfo " + guid);
        }

        SyncItem syncItem = getRemoteItem(id, guid, mediaType, false);

        if (syncItem == null) {
            Log.error(TAG_LOG, "Metadata cannot be refreshed");
            throw new JSONException("No proper JSON response to process");
        }

        syncItem.setKey(String.valueOf(id));
        TranscodedVersion xcoded = updateRemoteTemporaryInfo(syncItem);
        return xcoded;        
    }

    /**
     * Fetches one item by guid, with the aggressive retriever when content validation is
     * requested. A SapiException whose code maps to an upload status updates the row's status and
     * guid, and null is returned; null is also returned when the item is not found. A found item
     * becomes an updated MediaSyncItem keyed by guid with no parent.
     */
    private SyncItem getRemoteItem(Long luid, String guid, String mediaType, boolean requiresContentValidation) throws JSONException {

        MediaSyncItem mediaSyncItem = null;

        SapiSyncHandler mediaSapiHandler = createSapiSyncHandler();

        SapiRemoteItemsRetriever.RemoteItemInfo remoteItemInfo;

        try {
            SapiRemoteItemsRetriever retriever;
            if (requiresContentValidation) {
                retriever = createAggressiveSapiRemoteItemsRetriever(mediaSapiHandler, mediaType);
            } else {
                retriever = createSapiRemoteItemsRetriever(mediaSapiHandler);
            }
            remoteItemInfo = retriever.getItem(guid);
        } catch (SapiException ex) {
            Long uploadStatus = MediaMetadataUtils.getUploadStatusFromSapiErrorCode(ex.getCode());
            if (uploadStatus != null) {
                updateItemUploadStatus(luid, uploadStatus, guid);
            }
            // In any case we cannot attempt to process the missing item.
            return mediaSyncItem;
        }

        if (remoteItemInfo != null) {
            MediaJSONObject fileObject = new MediaJSONObject(remoteItemInfo.singleItem.item,
                    remoteItemInfo.singleItem.serverUrl);

            mediaSyncItem = new MediaSyncItem(guid, getType(), SyncItem.STATE_UPDATED, null, fileObject);

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Retrieved remote item with URL " + fileObject.getUrl());
            }
        } else {
            Log.error(TAG_LOG, "Item not found online");
        }

        return mediaSyncItem;
    }

    /**
     * A new handler is built for each remote lookup from the configuration taken at construction.
     */
    protected SapiSyncHandler createSapiSyncHandler() {
        return new SapiSyncHandler(configuration);
    }

    public Tuple refreshItemMetadata(Tuple item) {
        return refreshItemMetadata(item, true);
    }

    /**
     * Refreshes without content validation and returns the row read again from the table; on any
     * failure the tuple passed in is returned unchanged.
     */
    public Tuple refreshItemMetadata(Tuple item, boolean notifyObservers) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshItemMetadata " + item.getKey());
        }

        String guid = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("guid"));
        String mediaType = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("media_type"));

        try {
            refreshMetadata((Long) item.getKey(), guid, mediaType, false, notifyObservers);
            item = MediaMetadataUtils.retrieveItemTuple(item.getKey(), getMetadataTable());
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to refresh metadata for guid: " + guid);
            // In case of error we simply return the original item
        }

        return item;
    }

    /**
     * Refreshes only the temporary fields and returns the reported version, or null if the refresh
     * failed. The transcoding status is written only when one is already recorded for the guid and
     * differs: recorded 'X' and received 'Y' updates it, while no recorded status writes nothing.
     */
    public TranscodedVersion refreshItemTemporaryMetadata(Tuple item) {
        
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshItemTemporaryMetadata " + item.getKey());
        }
        TranscodedVersion xcoded = null;

        String guid = item.getStringFieldOrNullIfUndefined(metadata.getColIndexOrThrow("guid"));
        String mediaType = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("media_type"));

        try {
            xcoded = refreshMetadataTemporaryInfo((Long) item.getKey(), guid, mediaType);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to refresh metadata for guid: " + guid);
        }
        
        // Save the transcoding status received from the server when it changed
        TranscodingRelation transcodingRelation = new TranscodingRelation();

        String stat = transcodingRelation.getTranscodingStatusForGuid(guid);
        if (xcoded != null && stat != null) {
            String xcodedStatus = xcoded.getStatus();
            if (!stat.equals(xcodedStatus)) {
                transcodingRelation.createOrUpdateTranscodingStatus(guid, xcodedStatus);
            }
        }
        
        return xcoded;        
    }

    public ItemPreviewDownloader createItemPreviewDownloader(Tuple item) {
        return new ItemPreviewDownloader(item, getMetadataTable(), tempDataDirectory, thumbnailsDataDirectory, this);
    }

    /**
     * Result handler for a metadata save of one item. Success clears the dirty flag; error
     * MED-1007 keeps it; MED-1000 triggers one retry built from the current row, whose own error
     * clears the flag; any other error clears it.
     */
    protected class ErrorHandlingResultListener extends SaveMetadataTask.ResultListener {

        private final Long itemId;

        public ErrorHandlingResultListener(Long itemId) {
            this.itemId = itemId;
        }

        @Override
        public void onSuccess() {
            cleanDirtyFlag();
        }

        /**
         * Writes a row holding only the key and dirty = 0; failures to open or update are ignored,
         * and only a close failure is printed.
         */
        private void cleanDirtyFlag() {
            try {
                metadata.open();

                Tuple updated = metadata.createNewRow(itemId);

                updated.setField(updated.getColIndexOrThrow("dirty"), 0L);

                metadata.update(updated);
            } catch (Exception ioe) {
            } finally {
                try {
                    metadata.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(SapiResultError sapiResultError) {
            switch (sapiResultError.getCode()) {
                case "MED-1007":
                    // The dirty flag is kept
                    break;
                case "MED-1000":
                    // Retry saving the metadata
                    SaveMetadataTask task = prepareSaveMetadataTask(MediaMetadataUtils.retrieveItemTuple(itemId, metadata));
                    // Only onError is overridden for the retry, so a successful retry does not
                    // call cleanDirtyFlag.
                    task.setOnResultListener(new SaveMetadataTask.ResultListener() {
                        @Override
                        public void onError(SapiResultError sapiResultError) {
                            // In case of another error, we do not insist and just remove the dirty flag
                            MediaMetadataUtils.setDirty(MediaMetadataUtils.retrieveItemTuple(itemId, metadata), metadata, false);
                        }
                    });
                    taskExecutor.scheduleTaskWithPriority(task, 40, TaskType.TYPE_SAVE_METADATA);
                    break;
                default:
                    cleanDirtyFlag();
            }

        }
    }

    /**
     * Value of a twin-detection entry: the local row id and the stored remote_last_update, which
     * may be null.
     */
    private class TwinDetectionEntryValue {
        public Long luid;
        public Long remoteLastUpdate;

        public TwinDetectionEntryValue(Long luid, Long remoteLastUpdate) {
            this.luid = luid;
            this.remoteLastUpdate = remoteLastUpdate;
        }

    }
}
