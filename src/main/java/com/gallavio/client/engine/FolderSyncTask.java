package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.configuration.SystemInformationModel;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.sapisync.SapiSyncManager;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This task executes the folder synchronization for the folder plugin.
 */
public class FolderSyncTask {
    
    private final static String TAG_LOG = FolderSyncTask.class.getSimpleName();
    
    private final FoldersPlugin foldersPlugin;
    private final Controller controller;
    
    private SyncContext syncContext;
    
    private SapiSyncManager syncManager;
    
    /**
     * Folder synchronization was successful.
     */
    public final static int STATUS_CODE_SUCCESS = 0;
    
    /**
     * Folder synchronization generic failure.
     */
    public final static int STATUS_CODE_FAILURE = -1;
    
    public final static int ERROR_CODE_NONE = -1;
    
    public final static int ERROR_CODE_GENERIC = 1000;
    
    /**
     * Folder synchronization failed due to network error.
     */
    public final static int ERROR_CODE_NETWORK = 1001;
    
    /**
     * Folder synchronization failed due to payment required error.
     */
    public final static int ERROR_CODE_PAYMENT_REQUIRED = 1002;
    
    /**
     * Folder synchronization failed due to sync feature not being supported by SAPI.
     */
    public final static int ERROR_CODE_NOT_SUPPORTED = 1003;
    
    /**
     * Folder synchronization failed because the user cancelled it.
     */
    public final static int ERROR_CODE_CANCELLED = 1004;
    
    /**
     * Folder synchronization failed due to a forbidden error.
     */
    public final static int ERROR_CODE_FORBIDDEN = 1005;
    
    private int lastErrorCode = ERROR_CODE_NONE;
    
    /**
     * Constructor. To perform folder sync, an instance of folder plugin and an 
     * instance of controller must be passed. Plus the client engine specific
     * information passed with setSyncContext().
     *
     * @param foldersPlugin the folder plugin to synchronize
     * @param controller the controller of the sync engine
     */
    public FolderSyncTask(FoldersPlugin foldersPlugin, Controller controller) {
        this.foldersPlugin = foldersPlugin;
        this.controller = controller;
    }

    /**
     * Cancel the current task
     */
    public void cancel() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "cancel");
        }
        if (syncManager != null) {
            syncManager.cancel();
        }
    }    
    
    /**
     * Execute the folder synchronization and returns the status code. It runs
     * the folder SAPI synchronization on the sync source of the folders plugin.
     * 
     * @return STATUS_CODE_SUCCESS, or STATUS_CODE_FAILURE (see getLastErrorCode())
     */
    public int sync() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "sync");
        }
        
        // Cleared first so a code left from an earlier run never leaks into this run's result.
        lastErrorCode = ERROR_CODE_NONE;
        
        // Check that the server supports folder sync
        try {
            // If the configuration does not know the server API version, the exception is caught
            // below and the sync is attempted anyway.
            ServerCaps serverCaps = ServerCaps.from(controller.getConfiguration());
            if (!serverCaps.isSupported(ServerCaps.Feature.FOLDER_SYNC)) {
                
                // Used only in the log line below. It stays as this placeholder when the system
                // information JSON cannot be parsed.
                String currentSapiVersion = "SAPI_VERSION_UNKNOWN";
                try {
                    JSONObject json = new JSONObject(controller.getConfiguration().getSystemInformationJson());
                    SystemInformationModel systemInfo = SystemInformationModel.fromJSON(json);
                    currentSapiVersion = systemInfo.getSapiVersion();
                } catch (JSONException e) {
                    // keep the unknown version
                }
                
                Log.info(TAG_LOG, "API version " + currentSapiVersion + " does not support folder sync, returning not supported error code");
                
                // This early return happens before the try block below, so the finally block does
                // not run and the plugin config is not saved on this path.
                lastErrorCode = ERROR_CODE_NOT_SUPPORTED;
                return STATUS_CODE_FAILURE;
            } else {
                
                // The version lookup is repeated only for the debug log, so it costs nothing when
                // debug logging is off.
                if (Log.isLoggable(Log.DEBUG)) {
                    String currentSapiVersion = "SAPI_VERSION_UNKNOWN";
                    try {
                        JSONObject json = new JSONObject(controller.getConfiguration().getSystemInformationJson());
                        SystemInformationModel systemInfo = SystemInformationModel.fromJSON(json);
                        currentSapiVersion = systemInfo.getSapiVersion();
                    } catch (JSONException e) {
                        // keep the unknown version
                    }
                    Log.debug(TAG_LOG, "API version " + currentSapiVersion + " supports folder sync, proceeding");
                }
            }
        } catch (UnknownSapiVersionException e) {
            // We do not know the system capabilities, so we try anyway to proceed. 
            // If it goes wrong, it will set an appropriate error code.
            Log.debug(TAG_LOG, "configuration does not know the server API version, trying anyway to proceed with folder sync");
        }
        
        try {
            
            // Get the sync source from the folder plugin
            SyncSource foldersSyncSource = foldersPlugin.getSyncSource();

            // Check if we are performing first sync
            SapiSyncAnchor anchor = (SapiSyncAnchor) foldersSyncSource.getConfig().getSyncAnchor();
            // Read before the sync because the same anchor instance is checked again afterwards.
            // The comparison only sees progress if the sync updates this object.
            boolean firstSync = (anchor.getDownloadAnchor() == 0);
            
            // Synchronize with default values
            syncManager = createSapiSyncManager();
            
            syncManager.sync(foldersSyncSource, foldersSyncSource.getSyncMode(), false, syncContext);

            if (firstSync) {
                // After the first sync, reset the parent ids only if the
                // download anchor has been moved forward.
                if (anchor.getDownloadAnchor() > 0) {
                    // Runs only when this was the first sync and the download anchor moved
                    // forward. A first sync that failed or downloaded nothing leaves the parent
                    // ids alone.
                    initParentIdsAfterFirstSync();
                }
            }
            return STATUS_CODE_SUCCESS;
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Exception caught during folders synchronization", ex);
            // Generic is the default. The checks below only refine it for known sync exception
            // codes and for IOException.
            lastErrorCode = ERROR_CODE_GENERIC;
            
            if (ex instanceof SyncException) {
                SyncException syncException = (SyncException)ex;
                if (syncException.getCode() == 5) {
                    lastErrorCode = ERROR_CODE_CANCELLED;
                    return STATUS_CODE_FAILURE;
                }
                if (syncException.getCode() == 6) {
                    lastErrorCode = ERROR_CODE_NOT_SUPPORTED;
                    return STATUS_CODE_FAILURE;
                }
                if (syncException.getCode() == 402) {
                    lastErrorCode = ERROR_CODE_PAYMENT_REQUIRED;
                    return STATUS_CODE_FAILURE;
                }
                if (syncException.getCode() == 406) {
                    lastErrorCode = ERROR_CODE_NETWORK;
                    return STATUS_CODE_FAILURE;
                }
                if (syncException.getCode() == 403) {
                    // Unlike the codes above, this one does not return here. It falls through to
                    // the shared failure return.
                    lastErrorCode = ERROR_CODE_FORBIDDEN;
                }
            } else if (ex instanceof IOException) {
                // Any I/O failure outside SyncException is reported as a network error.
                lastErrorCode = ERROR_CODE_NETWORK;
            }
            return STATUS_CODE_FAILURE;
        } finally {
            // Saves the plugin config on success and on every failure once the sync block has been
            // entered.
            foldersPlugin.saveFoldersPluginConfig();
        }
    }
    
    /**
     * Returns the last error that occurred during a sync in case sync returned a
     * failure.
     * @return the last error code
     */
    public int getLastErrorCode() {
        return lastErrorCode;
    }
    
    /**
     * Sets the synchronization context of the synchronization. This must be set
     * before calling sync().
     * @param syncContext the synchronization context
     */
    public void setSyncContext(SyncContext syncContext) {
        this.syncContext = syncContext;
    }
    
    /**
     * Protected so a subclass can supply a different manager. A new manager is built on every
     * sync() call.
     */
    protected SapiSyncManager createSapiSyncManager() {
        Configuration configuration = controller.getConfiguration();
        return new SapiSyncManager(configuration.getSyncConfig(), configuration.getDeviceConfig(), configuration);
    }
    
    /**
     * Any failure here is logged and swallowed, so sync() still returns success.
     */
    private void initParentIdsAfterFirstSync() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initParentIdsAfterFirstSync");
        }
        
        Table foldersTable = foldersPlugin.getFoldersTable();
        QueryResult qr = null;
        
        try {
            foldersTable.open();
            
            // Check that some folders are really available. If none was
            // received there are no parent ids to be reset.
            QueryFilter qf = foldersTable.createQueryFilter();
            // Only the key is projected, because the query only checks whether any folder row
            // exists.
            qf.setProjection(new String[] {"_id"});
            qr =  foldersTable.query(qf);
            // With an empty folders table no metadata table is touched.
            if (qr.hasMoreElements()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Some folders have been received in the first sync, resetting parent ids for all media sources");
                }
                // Get the list of media plugin metadata tables and reset parent ids
                RefreshablePluginManager sManager = controller.getRefreshablePluginManager();
                Enumeration<SourcePlugin> sources = sManager.getRegisteredSources();
                while (sources.hasMoreElements()) {
                    SourcePlugin source = sources.nextElement();
                    // Non-media sources and sources without a metadata table are skipped.
                    if (source.isMedia() && source.getMetadataTable() != null) {
                        resetParentIdsInMetadataTable(source.getMetadataTable());
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to init parent ids", ex);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                // A failure while closing is ignored so it cannot mask the outcome above.
                foldersTable.close();
            } catch (Exception ignored) {
            }
        }
    }
    
    /**
     * Sets parent_folder_id on every row of the table. All updates are collected first and then
     * applied in a single bulk call. Any failure is logged, and the table is still closed.
     */
    private void resetParentIdsInMetadataTable(Table table) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetParentIdsInMetadataTable: " + table.getName());
        }
        QueryResult queryResult = null;
        try {
            table.open();
            queryResult = table.query();
            // Throws if the column is missing, which lands in the catch block before any row is
            // changed.
            int parentIdIdx = table.getColIndexOrThrow("parent_folder_id");

            // Create a vector containing all the items to be upgraded
            Vector<Table.BulkOperation> bulkOperations = new Vector<Table.BulkOperation>();
            while (queryResult.hasMoreElements()) {
                Tuple tuple = queryResult.nextElement();
                
                // Set the parent id to the unknown value (-2)
                Tuple updated = table.createNewRow(tuple.getKey());
                updated.setField(parentIdIdx, Folders.FOLDER_ID_UNKNOWN);
                Table.BulkOperation op = table.new BulkOperation(1, updated);
                bulkOperations.addElement(op);
            }
            
            // Actually apply the changes
            if (bulkOperations.size() > 0) {
                table.bulkOperations(bulkOperations);
            }
        } catch (Exception ex) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot reset parent ids for table " + table.getName(), ex);
            }
        } finally {
            if (queryResult != null) {
                queryResult.close();
            }
            try {
                table.close();
            } catch (Exception ignored) {
            }
        }
        
    }
}
