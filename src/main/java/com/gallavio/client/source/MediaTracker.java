/*
 * Derives the change lists for a sync straight from flags on the metadata table. begin reads the
 * rows that match the dirty filter and sorts each key into a new, updated or deleted list, which
 * the getters hand out as enumerations until end clears them. As the sync reports results,
 * setItemsStatus and removeItem write back to the same table: they set synchronized to 1 and dirty
 * to 0, or pass deleted items to MediaMetadataUtils.removeFromDigitalLife. Every method that
 * touches the table opens it and closes it in a finally block. hasChanges, reset and empty work on
 * the table directly and do not depend on begin.
 */
package com.gallavio.client.source;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.sync.client.TrackerException;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Changes tracker that uses the metadata table itself as tracker: changes are
 * computed from the dirty, deleted and synchronized flags of the metadata.
 *
 * The metadata table is updated when setItemsStatus or removeItem is called.
 */
public class MediaTracker implements ChangesTracker {

    private static final String TAG_LOG = MediaTracker.class.getSimpleName();
    
    protected TrackableSyncSource syncSource;
    protected int syncMode;
    /**
     * Keys of new items, held as the decimal strings of metadata ids. Rebuilt on each begin; null
     * after end, or after a resumed begin in mode 201 or 203, in which case getNewItems returns
     * null and the count is 0.
     */
    protected Vector newItems;
    /**
     * Keys of rows that are dirty but already synchronized; hasChangedSinceLastSync answers by
     * looking keys up here.
     */
    protected Vector updatedItems;
    /**
     * Keys of rows flagged deleted; setItemsStatus checks this list to choose between removing a
     * row and marking it synchronized.
     */
    protected Vector deletedItems;
    /**
     * Table holding the per-item flags (dirty, dirty_content, deleted, synchronized,
     * upload_content_status) that all tracking reads and writes.
     */
    protected Table metadata;
    /**
     * Used here only as an argument to MediaMetadataUtils.removeFromDigitalLife, together with
     * metadata.
     */
    protected Table excludedMetadata;

    public MediaTracker(Table metadata, Table excludedMetadata) {
        this.metadata = metadata;           
        this.excludedMetadata = excludedMetadata;
    }
    
    public void setSyncSource(TrackableSyncSource source) {
        this.syncSource = source;
    }
    
    /**
     * Starts a sync by allocating empty key lists and, depending on the mode, filling them from
     * the table. Modes 200, 202 and 204 compute all three lists. Modes 201, 203 and 205 leave the
     * lists empty, except that a resumed 201 or 203 keeps only the updated items. Any other mode
     * also leaves three empty lists. Example: begin(203, true) makes getNewItems() return null and
     * getNewItemsCount() return 0, while getUpdatedItems() lists the dirty synchronized rows.
     */
    public void begin(int syncMode, boolean isResume) throws TrackerException {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "begin");
        }
        
        this.syncMode = syncMode;

        // Fresh vectors on each call keep keys from an earlier sync out; if the computation fails
        // partway, the lists are left empty or only partly filled.
        newItems     = new Vector();
        updatedItems = new Vector();
        deletedItems = new Vector();

        if (syncMode == 200 || 
            syncMode == 202 ||
            syncMode == 204) {
            
            computeIncrementalChanges();
            
        } else if (syncMode == 201 ||
                   syncMode == 203 ||
                   syncMode == 205) {

            // Only a resumed sync in mode 201 or 203 computes the changes,
            // and then it keeps just the updated items
            if (isResume) {
                if (syncMode != 205) {
                    computeIncrementalChanges();                    
                    // With deletedItems set to null, setItemsStatus treats every successful key as
                    // an update rather than a removal.
                    newItems = null;
                    deletedItems =  null;
                }
            }
        }
    }
    
    public void end() throws TrackerException {
        
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "end");
        }
        
        // Clears the changes kept in memory
        newItems     = null;
        updatedItems = null;
        deletedItems = null;
    }
    
    /**
     * Ignores lastSyncTime and answers from updatedItems alone. It is true only for a key found
     * dirty and synchronized by the last begin, compared as a string such as "42". It returns
     * false before begin and after end.
     */
    public boolean hasChangedSinceLastSync(String key, long lastSyncTime) {
        return updatedItems != null ? updatedItems.contains(key) : false;
    }
 
    public boolean supportsResume() {
        return true;
    }  

    /**
     * Reads every row that matches the dirty filter and puts its key in exactly one list. A
     * deleted row always goes to deletedItems; otherwise synchronized 0 means new and any other
     * value means updated. Example: deleted 0 with synchronized 1 goes to updatedItems, while
     * deleted 1 with synchronized 0 goes to deletedItems. IOExceptions are logged and rethrown as
     * TrackerException.
     */
    private void computeIncrementalChanges() {
        QueryResult queryResult = null;
        try {
            metadata.open();

            int dirtyCol = metadata.getColIndexOrThrow("dirty");
            metadata.getColIndexOrThrow("dirty_content");
            
            QueryFilter queryFilter = metadata.createQueryFilter();
            //filter all changed items
            queryFilter.setValueFilter(dirtyCol, false, 0, 1);
            queryFilter.setProjection(new String[] {"id", "dirty", "dirty_content", "deleted", "synchronized"});
            queryResult = metadata.query(queryFilter);
            while (queryResult.hasMoreElements()) {
                Tuple item = queryResult.nextElement();
                // Column positions are read from each returned tuple rather than from metadata, so
                // they follow the projection set above.
                int idField      = item.getColIndexOrThrow("id");
                int deletedField = item.getColIndexOrThrow("deleted");
                int synchronizedField = item.getColIndexOrThrow("synchronized");
                
                Long id = item.getLongField(idField);
                long isDeleted = item.getLongField(deletedField);
                long isSynchronized = item.getLongField(synchronizedField);
                
                // Only exact values count: deleted must equal 1, and synchronized must equal 0 for
                // a new item. A synchronized value of 2, for example, is treated as already
                // synchronized.
                if(isDeleted == 1) {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Found a deleted item with id: " + id);
                    }
                    // Keys are stored as decimal strings, the same form that setItemsStatus and
                    // removeItem parse back with Long.parseLong.
                    deletedItems.addElement(id.toString());
                } else {
                    if(isSynchronized == 0) {
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Found a new item with id: " + id);
                        }
                        newItems.addElement(id.toString());
                    } else {
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Found an updated item with id: " + id);
                        }
                        updatedItems.addElement(id.toString());
                    }
                }
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Error in computing changes", ioe);
            throw new TrackerException(ioe.getMessage());
        } finally {
            // queryResult is still null if opening or querying failed, so only a result that was
            // actually created gets closed.
            if(queryResult != null) {
                queryResult.close();
            }
            try {
                metadata.close();
            } catch (IOException ioe) {
                Log.error(TAG_LOG, "Cannot close metadata table", ioe);
                throw new TrackerException(ioe.getMessage());
            }
        }
    }    
    
    public Enumeration getNewItems() throws TrackerException {
        
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "getNewItems");
        }
        
        return newItems != null ? newItems.elements() : null;
    }

    public int getNewItemsCount() throws TrackerException {
        return newItems != null ? newItems.size() : 0;
    }

    public Enumeration getUpdatedItems() throws TrackerException {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "getUpdatedItems");
        }
        return updatedItems != null ? updatedItems.elements() : null;
    }

    public int getUpdatedItemsCount() throws TrackerException {
        return updatedItems != null ? updatedItems.size() : 0;
    }

    public Enumeration getDeletedItems() throws TrackerException {
   
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "getDeletedItems");
        }
        return deletedItems != null ? deletedItems.elements() : null;
    }

    public int getDeletedItemsCount() throws TrackerException {
        return deletedItems != null ? deletedItems.size() : 0;
    }
    
    /**
     * Applies the server's results one key at a time. A successful key found in deletedItems is
     * removed at once through MediaMetadataUtils.removeFromDigitalLife. Any other successful key
     * is queued as a row with synchronized 1 and dirty 0, and the queue is written in one
     * bulkOperations call after the loop. Keys that fail isSuccess, or that have status 3, leave
     * their row dirty. Any exception, including a key that is not a number, becomes a
     * TrackerException; removals done before it stay done, and the queued rows are not written.
     */
    public void setItemsStatus(Vector statuses) throws TrackerException {
        
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setItemsStatus");
        }
        // Sets dirty flag to not dirty (0)
        try {
            metadata.open();
            Tuple updated = null;
            Vector<Table.BulkOperation> itemsToRemove = new Vector<Table.BulkOperation>();
            for (int i=0; i<statuses.size(); ++i) {
                ItemStatus itemStatus = (ItemStatus)statuses.elementAt(i);
                String key = itemStatus.getKey();
                long id = Long.parseLong(key);
                int status = itemStatus.getStatus();
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "setItemStatus " + key + "," + status);
                }
                // The status != 3 check matters only if a subclass widens isSuccess, because the
                // default accepts status 0 alone.
                if(isSuccess(status) && status != 3) {
                    if(deletedItems != null && deletedItems.contains(key)) {
                        // we need to remove the tuple from the metadata table
                        MediaMetadataUtils.removeFromDigitalLife(Long.valueOf(id), metadata, excludedMetadata);                
                    } else {
                        // The row is built from the id alone, with only the two flags set, instead
                        // of being read back from the table.
                        updated = metadata.createNewRow(id);
                        updated.setField(metadata.getColIndexOrThrow("synchronized"), 1L);
                        updated.setField(metadata.getColIndexOrThrow("dirty"), 0L);
                        Table.BulkOperation operation = metadata.new BulkOperation(1, updated);
                        itemsToRemove.addElement(operation);
                    }
                }
            }
            metadata.bulkOperations(itemsToRemove);
        } catch (Exception e) {
            Log.error(TAG_LOG,"Cannot set item status" , e);
            throw new TrackerException(e.getMessage());
        } finally {
            try {
                metadata.close();
            } catch (IOException ioe) {
                Log.error(TAG_LOG, "Cannot close metadata table", ioe);
                throw new TrackerException(ioe.getMessage());
            }
        }
    }
    
    /**
     * Protected hook for subclasses. By default only status 0 counts as success, and each status
     * checked is traced.
     */
    protected boolean isSuccess(int status) {
        
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "isSuccess " + status);
        }

        return status == 0;
    }
    
    public boolean filterItem(String key, boolean outgoing) {
        // we never exclude elements from the sync       
        return false;
    }
    
    /**
     * Clears the table through Table.reset between open and close. The wrapped message uses
     * toString, so it includes the exception's class name.
     */
    public void empty() throws TrackerException {
        try {
            metadata.open();
            metadata.reset();
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot reset metadata table", ioe);
            throw new TrackerException(ioe.toString());
        } finally {
            try {
                metadata.close();
            } catch (IOException ioe) {
                Log.error(TAG_LOG, "Cannot close metadata table", ioe);
                throw new TrackerException(ioe.getMessage());
            }
        }
    }

    /**
     * Settles a single item directly. A deleted item goes to
     * MediaMetadataUtils.removeFromDigitalLife; a new or updated item is marked synchronized 1 and
     * dirty 0 with a single update. Any other state changes nothing and returns false. The key
     * must parse as a long, such as "42"; anything else ends in a TrackerException.
     */
    public boolean removeItem(SyncItem syncItem) throws TrackerException{
        
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "removeItem state: " + syncItem.getState() + ", key: " + syncItem.getKey());
        }

        boolean removed = true;
        try {
            
            metadata.open();
            long key = 0;
            try {
                key = Long.parseLong(syncItem.getKey());
            } catch (Exception e) {
                Log.error(TAG_LOG, "Item key is not a long number as expected", e);
                throw new TrackerException(e.toString()); 
            }
            
            switch (syncItem.getState()) {
                
                case SyncItem.STATE_DELETED:{
                    MediaMetadataUtils.removeFromDigitalLife(Long.valueOf(key), metadata, excludedMetadata);
                    break;
                }                
                case SyncItem.STATE_NEW:
                case SyncItem.STATE_UPDATED:{
                    Tuple updated = metadata.createNewRow(key);
                    updated.setField(metadata.getColIndexOrThrow("synchronized"), 1L);
                    updated.setField(metadata.getColIndexOrThrow("dirty"), 0L);
                    metadata.update(updated);
                    break;
                }                
                default:
                    removed = false;
                    break;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot remove item", e);
            throw new TrackerException(e.toString());
        } finally {
            try {
                metadata.close();
            } catch (IOException ioe) {
                Log.error(TAG_LOG, "Cannot close metadata table", ioe);
                throw new TrackerException(ioe.getMessage());
            }
        }
        return removed;
    }

    /**
     * Brings the table to a synchronized state in two passes. The first pass deletes every row
     * that matches the deleted filter. The second sets dirty 0 and synchronized 1 on every row
     * that still matches the dirty filter. Because deletion comes first, rows flagged deleted are
     * gone before the second pass and are never marked synchronized. Any exception is logged and
     * rethrown as a TrackerException.
     */
    public void reset() throws TrackerException {
        QueryResult queryResult = null;
        try {
            metadata.open();
            
            int dirtyCol = metadata.getColIndexOrThrow("dirty");
            int deletedCol = metadata.getColIndexOrThrow("deleted");
            int synchronizedCol = metadata.getColIndexOrThrow("synchronized");
            
            QueryFilter queryFilter = metadata.createQueryFilter();
            //filter all deleted items
            queryFilter.setValueFilter(deletedCol, false, 0, 1);
            queryFilter.setProjection(new String[] {"id", "dirty", "deleted", "synchronized"});
            queryResult = metadata.query(queryFilter);
            try{
                while (queryResult.hasMoreElements()) {
                    Tuple item = queryResult.nextElement();
                    metadata.delete(item.getKey());
                }
            } finally {
                queryResult.close();    
            }
            
            queryFilter = metadata.createQueryFilter();
            //filter all changed items
            queryFilter.setValueFilter(dirtyCol, false, 0, 1);
            queryFilter.setProjection(new String[] {"id", "dirty", "deleted", "synchronized"});
            queryResult = metadata.query(queryFilter);
            try{
                while (queryResult.hasMoreElements()) {
                    Tuple item = queryResult.nextElement();
                    item.setField(dirtyCol, 0L);
                    item.setField(synchronizedCol, 1L);
                    metadata.update(item);
                }
            } finally {
                queryResult.close();    
            }
            
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot reset tracker", e);
            throw new TrackerException(e.toString());
        } finally {
            try {
                metadata.close();
            } catch (IOException ioe) {
                Log.error(TAG_LOG, "Cannot close metadata table", ioe);
                throw new TrackerException(ioe.getMessage());
            }
        }
    }    
    
    /**
     * True only if some dirty row has upload_content_status 1, 3 or 0 (not uploaded yet), or content
     * changed since its upload (dirty_content); other dirty rows don't count. Never throws: read
     * errors give false and close errors are only logged.
     */
    public boolean hasChanges() {
        try {
            metadata.open();
            
            boolean result = false;
            int dirtyCol = 0;
            dirtyCol = metadata.getColIndexOrThrow("dirty");
            int statusCol = metadata.getColIndexOrThrow("upload_content_status");
            
            // filter dirty items with upload content status 1
            QueryFilter queryFilter = metadata.createQueryFilter();
            queryFilter.setValueFilter(dirtyCol, false, 0, 1);
            queryFilter.setValueFilter(statusCol, false, 0, MediaMetadata.ITEM_PARTIALLY_UPLOADED);
            queryFilter.setProjection(new String[] {"id", "dirty", "upload_content_status"});
            {
                QueryResult queryResult = null;
                try {
                    queryResult = metadata.query(queryFilter);
                    result = queryResult.hasMoreElements();
                } finally {
                    if (queryResult != null) {
                        queryResult.close();
                    }
                }
            }
            
            // Each later query runs only while result is still false, so the checks stop at the
            // first match and at most four queries run.
            if (!result) {
                // filter dirty items with upload content status 3
                queryFilter = metadata.createQueryFilter();
                queryFilter.setValueFilter(dirtyCol, false, 0, 1);
                queryFilter.setValueFilter(statusCol, false, 0, MediaMetadata.ITEM_UPLOAD_PENDING);
                queryFilter.setProjection(new String[] {"id", "dirty", "upload_content_status"});
                QueryResult queryResult = metadata.query(queryFilter);
                result = queryResult.hasMoreElements();
                queryResult.close();
            }

            if (!result) {
                // filter dirty items not uploaded yet
                queryFilter = metadata.createQueryFilter();
                queryFilter.setValueFilter(dirtyCol, false, 0, 1);
                queryFilter.setValueFilter(statusCol, false, 0, MediaMetadata.ITEM_NOT_UPLOADED);
                queryFilter.setProjection(new String[] {"id", "dirty", "upload_content_status"});
                QueryResult queryResult = metadata.query(queryFilter);
                result = queryResult.hasMoreElements();
                queryResult.close();
            }

            if (!result) {
                // filter dirty items whose content changed after the upload (e.g. an edited picture)
                queryFilter = metadata.createQueryFilter();
                queryFilter.setValueFilter(dirtyCol, false, 0, 1);
                // Unlike the three status checks, this query ignores upload_content_status and
                // matches any dirty row with dirty_content 1.
                queryFilter.setValueFilter(metadata.getColIndexOrThrow("dirty_content"), false, 0, 1L);
                queryFilter.setProjection(new String[] {"id", "dirty", "dirty_content"});
                QueryResult queryResult = metadata.query(queryFilter);
                result = queryResult.hasMoreElements();
                queryResult.close();
            }
            
            return result;
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot retrieve changes", e);
            return false;
        } finally {
            try {
                metadata.close();
            } catch (IOException ioe) {
                Log.error(TAG_LOG, "Cannot close metadata table", ioe);
            }
        }
    }
}
