package com.gallavio.sync.client;

import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A sync source whose local changes come from a ChangesTracker. A refresh from the server (205)
 * first removes the local items, when the source allows it.
 */
public abstract class TrackableSyncSource extends BaseSyncSource {

    private static final String TAG_LOG = TrackableSyncSource.class.getSimpleName();

    protected ChangesTracker tracker;

    public TrackableSyncSource(SourceConfig config, ChangesTracker tracker) {
        super(config);
        this.tracker = tracker;
        if (tracker != null) {
            tracker.setSyncSource(this);
        }
    }

    public ChangesTracker getTracker() {
        return tracker;
    }

    /**
     * The keys of all the items of the source.
     */
    public abstract Enumeration getAllItemsKeys() throws SyncException;

    public void beginSync(int syncMode, boolean resume, SyncContext syncContext) throws SyncException {
        try {
            if (syncMode == 205 && isDeleteAllItemsAllowed()) {
                deleteAllItems();
                tracker.empty();
            }
            tracker.begin(syncMode, resume);
        } catch (TrackerException e) {
            Log.error(TAG_LOG, "Cannot compute the changes", e);
            throw new SyncException(10, "Cannot compute the changes: " + e.getMessage());
        }
        super.beginSync(syncMode, resume, syncContext);
    }

    public void endSync() throws SyncException {
        super.endSync();
        try {
            tracker.end();
        } catch (TrackerException e) {
            Log.error(TAG_LOG, "Cannot end the changes tracking", e);
            throw new SyncException(10, "Cannot end the changes tracking: " + e.getMessage());
        }
    }

    /**
     * Tells the tracker the statuses of the sent items.
     */
    public void applyItemsStatus(Vector itemsStatus) throws SyncException {
        try {
            tracker.setItemsStatus(itemsStatus);
        } catch (TrackerException e) {
            Log.error(TAG_LOG, "Cannot store the items status", e);
            throw new SyncException(10, "Cannot store the items status: " + e.getMessage());
        }
    }

    /**
     * Tells the tracker that an item the server deleted is gone.
     */
    public int deleteItem(String key) throws SyncException {
        return updateTracker(new SyncItem(key, getType(), SyncItem.STATE_DELETED, null));
    }

    /**
     * Tells the tracker that an item received from the server (stored or removed here) is in sync,
     * so that it does not count as a local change; returns the item's status (0 success).
     */
    protected int updateTracker(SyncItem item) {
        try {
            tracker.removeItem(item);
            return 0;
        } catch (TrackerException e) {
            Log.error(TAG_LOG, "Cannot update the tracker for item " + item.getKey(), e);
            return 1;
        }
    }

    /**
     * The tracker decides which items are left out of the sync.
     */
    public boolean filterOutgoingItem(String key, boolean removed) {
        return tracker.filterItem(key, true);
    }

    protected void initAllItems() throws SyncException {
        allItems = getAllItemsKeys();
    }

    protected void initNewItems() throws SyncException {
        newItems = tracker.getNewItems();
    }

    protected void initUpdItems() throws SyncException {
        updItems = tracker.getUpdatedItems();
    }

    protected void initDelItems() throws SyncException {
        delItems = tracker.getDeletedItems();
    }

    /**
     * Removes every local item (a refresh from the server replaces them).
     */
    protected void deleteAllItems() {
        Enumeration keys = getAllItemsKeys();
        while (keys.hasMoreElements()) {
            deleteItem((String) keys.nextElement());
        }
    }

    protected boolean isDeleteAllItemsAllowed() {
        return true;
    }
}
