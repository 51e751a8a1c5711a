package com.gallavio.sync.client;

import com.gallavio.storage.StringKeyValuePair;
import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.sync.SyncItem;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A ChangesTracker that keeps, for every item in sync, a fingerprint of its content in a
 * StringKeyValueStore. At the beginning of a sync the current fingerprints of the source's items
 * are compared with the stored ones: an item with no stored fingerprint is new, one whose
 * fingerprint differs is updated, a stored key with no item is deleted. A confirmed item gets its
 * new fingerprint stored.
 */
public abstract class CacheTracker implements ChangesTracker {

    private static final String TAG_LOG = CacheTracker.class.getSimpleName();

    protected StringKeyValueStore status;
    protected TrackableSyncSource syncSource;
    protected int syncMode;

    /** Changes found by begin: key to fingerprint. */
    protected Hashtable newItems;
    protected Hashtable updatedItems;
    protected Hashtable deletedItems;

    public CacheTracker(StringKeyValueStore status) {
        this.status = status;
    }

    public void setSyncSource(TrackableSyncSource source) {
        this.syncSource = source;
    }

    /**
     * Computes the changes for incremental modes (200, 202, 204). A full sync (201, 203, 205)
     * starts from an empty state, except a resumed one (not 205), which keeps the updated items.
     */
    public void begin(int syncMode, boolean resume) throws TrackerException {
        this.syncMode = syncMode;
        newItems = new Hashtable();
        updatedItems = new Hashtable();
        deletedItems = new Hashtable();
        try {
            status.load();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot load tracker status", e);
            throw new TrackerException("Cannot load tracker status");
        }
        if (syncMode == 200 || syncMode == 202 || syncMode == 204) {
            computeChanges(newItems, updatedItems, deletedItems);
        } else if (resume && syncMode != 205) {
            computeChanges(newItems, updatedItems, deletedItems);
            newItems.clear();
            deletedItems.clear();
        } else {
            try {
                status.reset();
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot reset tracker status", e);
                throw new TrackerException("Cannot reset status");
            }
        }
    }

    /**
     * Stores the fingerprints and forgets the changes.
     */
    public void end() throws TrackerException {
        newItems = null;
        updatedItems = null;
        deletedItems = null;
        saveStatus();
    }

    public boolean hasChangedSinceLastSync(String key, long lastSyncTime) {
        return updatedItems != null && updatedItems.get(key) != null;
    }

    public boolean supportsResume() {
        return false;
    }

    public Enumeration getNewItems() throws TrackerException {
        return newItems != null ? newItems.keys() : null;
    }

    public int getNewItemsCount() throws TrackerException {
        return newItems != null ? newItems.size() : 0;
    }

    public Enumeration getUpdatedItems() throws TrackerException {
        return updatedItems != null ? updatedItems.keys() : null;
    }

    public int getUpdatedItemsCount() throws TrackerException {
        return updatedItems != null ? updatedItems.size() : 0;
    }

    public Enumeration getDeletedItems() throws TrackerException {
        return deletedItems != null ? deletedItems.keys() : null;
    }

    public int getDeletedItemsCount() throws TrackerException {
        return deletedItems != null ? deletedItems.size() : 0;
    }

    public void setItemsStatus(Vector statuses) throws TrackerException {
        for (int i = 0; i < statuses.size(); ++i) {
            com.gallavio.sync.ItemStatus itemStatus = (com.gallavio.sync.ItemStatus) statuses.elementAt(i);
            setItemStatus(itemStatus.getKey(), itemStatus.getStatus());
        }
    }

    /**
     * Records the status of one sent item: a successful one gets its fingerprint stored (or
     * removed, if it was deleted). In a full sync every item sent gets its current fingerprint.
     */
    public void setItemStatus(String key, int itemStatus) throws TrackerException {
        if (syncMode == 201 || syncMode == 203) {
            storeFingerprint(key, computeFingerprint(new SyncItem(key)));
        } else if (isSuccess(itemStatus)) {
            if (newItems != null && newItems.get(key) != null) {
                storeFingerprint(key, (String) newItems.get(key));
            } else if (updatedItems != null && updatedItems.get(key) != null) {
                storeFingerprint(key, (String) updatedItems.get(key));
            } else if (deletedItems != null && deletedItems.get(key) != null) {
                status.remove(key);
            }
        }
    }

    /**
     * Only status 0 counts as success.
     */
    protected boolean isSuccess(int status) {
        return status == 0;
    }

    public boolean filterItem(String key, boolean outgoing) {
        return false;
    }

    public void empty() throws TrackerException {
        try {
            status.reset();
        } catch (Exception e) {
            throw new TrackerException("Cannot empty status: " + e);
        }
        saveStatus();
    }

    /**
     * A received item is stored with its current fingerprint; a deleted one is forgotten.
     */
    public boolean removeItem(SyncItem item) throws TrackerException {
        switch (item.getState()) {
            case SyncItem.STATE_DELETED:
                status.remove(item.getKey());
                break;
            case SyncItem.STATE_NEW:
            case SyncItem.STATE_UPDATED:
                storeFingerprint(item.getKey(), computeFingerprint(item));
                break;
            default:
                return false;
        }
        saveStatus();
        return true;
    }

    /**
     * Stores the current fingerprint of every item, so that nothing counts as changed.
     */
    public void reset() throws TrackerException {
        try {
            status.reset();
            Enumeration keys = syncSource.getAllItemsKeys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                storeFingerprint(key, computeFingerprint(new SyncItem(key)));
            }
        } catch (Exception e) {
            throw new TrackerException("Cannot reset status: " + e);
        }
        saveStatus();
    }

    public boolean hasChanges() {
        Hashtable n = new Hashtable();
        Hashtable u = new Hashtable();
        Hashtable d = new Hashtable();
        try {
            status.load();
            computeChanges(n, u, d);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot compute changes", e);
            return false;
        }
        return !n.isEmpty() || !u.isEmpty() || !d.isEmpty();
    }

    /**
     * The fingerprint of the current content of an item.
     */
    protected abstract String computeFingerprint(SyncItem item);

    private void computeChanges(Hashtable n, Hashtable u, Hashtable d) {
        Hashtable<String, String> stored = new Hashtable<String, String>();
        Enumeration pairs = status.keyValuePairs();
        while (pairs.hasMoreElements()) {
            StringKeyValuePair pair = (StringKeyValuePair) pairs.nextElement();
            stored.put(pair.getKey(), pair.getValue());
        }
        Enumeration keys = syncSource.getAllItemsKeys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String fingerprint = computeFingerprint(new SyncItem(key));
            String old = stored.remove(key);
            if (old == null) {
                n.put(key, fingerprint);
            } else if (!old.equals(fingerprint)) {
                u.put(key, fingerprint);
            }
        }
        for (Enumeration<String> e = stored.keys(); e.hasMoreElements(); ) {
            String key = e.nextElement();
            d.put(key, stored.get(key));
        }
    }

    private void storeFingerprint(String key, String fingerprint) {
        if (status.get(key) != null) {
            status.update(key, fingerprint);
        } else {
            status.add(key, fingerprint);
        }
    }

    private void saveStatus() {
        try {
            status.save();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot save tracker status", e);
            throw new TrackerException("Cannot save status: " + e);
        }
    }
}
