package com.gallavio.sync.client;

import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncListener;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * The common part of the sync sources. beginSync asks the subclass for the keys to send
 * (initAllItems for a full sync from the client, initNewItems/initUpdItems/initDelItems for an
 * incremental one) and the getNext*Item methods walk them; applyChanges stores received items
 * through addItem, updateItem and deleteItem.
 */
public abstract class BaseSyncSource implements SyncSource {

    private static final String TAG_LOG = BaseSyncSource.class.getSimpleName();

    protected SourceConfig config;
    protected SyncListener listener;
    protected int syncMode;

    /** Keys walked by the getNext*Item methods; set by the init methods, null when none. */
    protected Enumeration allItems;
    protected Enumeration newItems;
    protected Enumeration updItems;
    protected Enumeration delItems;

    private List<String> pendingOrigins;
    private volatile boolean cancelled;

    public BaseSyncSource(SourceConfig config) {
        this.config = config;
    }

    public SourceConfig getConfig() {
        return config;
    }

    public String getType() {
        return config.getType();
    }

    public int getSyncMode() {
        return config.getSyncMode();
    }

    public SyncAnchor getSyncAnchor() {
        return config.getSyncAnchor();
    }

    public void setListener(SyncListener listener) {
        this.listener = listener;
    }

    public SyncListener getListener() {
        return listener;
    }

    public void setPendingOrigins(List<String> pendingOrigins) {
        this.pendingOrigins = pendingOrigins;
    }

    public List<String> getPendingOrigins() {
        return pendingOrigins;
    }

    /**
     * No context denies the sync of this source.
     */
    public boolean syncContextDeniesTheSync(SyncContext syncContext) {
        return false;
    }

    public void beginSync(int syncMode, boolean resume, SyncContext syncContext) throws SyncException {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "beginSync " + config.getName() + " mode " + syncMode + " resume " + resume);
        }
        this.syncMode = syncMode;
        cancelled = false;
        allItems = null;
        newItems = null;
        updItems = null;
        delItems = null;
        switch (syncMode) {
            case 200:
            case 202:
                initNewItems();
                initUpdItems();
                initDelItems();
                break;
            case 201:
            case 203:
                initAllItems();
                break;
            default:
                // from the server only: nothing to send
                break;
        }
    }

    public void endSync() throws SyncException {
        allItems = null;
        newItems = null;
        updItems = null;
        delItems = null;
    }

    public SyncItem getNextItem() throws SyncException {
        return nextItem(allItems, SyncItem.STATE_NEW);
    }

    public SyncItem getNextNewItem() throws SyncException {
        return nextItem(newItems, SyncItem.STATE_NEW);
    }

    public SyncItem getNextUpdatedItem() throws SyncException {
        return nextItem(updItems, SyncItem.STATE_UPDATED);
    }

    public SyncItem getNextDeletedItem() throws SyncException {
        cancelIfNeeded();
        while (delItems != null && delItems.hasMoreElements()) {
            String key = (String) delItems.nextElement();
            if (!filterOutgoingItem(key, true)) {
                return new SyncItem(key, getType(), SyncItem.STATE_DELETED, null);
            }
        }
        return null;
    }

    /**
     * Stores each received item with addItem, updateItem or deleteItem and sets its status (0
     * success, 1 failure); a failure of one item does not stop the others.
     */
    public void applyChanges(Vector<SyncItem> syncItems) throws SyncException {
        for (SyncItem item : syncItems) {
            cancelIfNeeded();
            int status;
            try {
                if (item.getState() == SyncItem.STATE_NEW) {
                    status = addItem(item);
                } else if (item.getState() == SyncItem.STATE_UPDATED) {
                    status = updateItem(item);
                } else {
                    status = deleteItem(item.getKey());
                }
            } catch (SyncException e) {
                if (e.getCode() == 5) {
                    throw e;
                }
                Log.error(TAG_LOG, "Cannot apply item " + item.getKey(), e);
                status = 1;
            }
            item.setSyncStatus(status);
        }
    }

    /**
     * The statuses of the sent items need no handling here.
     */
    public void applyItemsStatus(Vector itemsStatus) throws SyncException {
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Throws a SyncException of code 5 when the sync has been cancelled.
     */
    protected void cancelIfNeeded() throws SyncException {
        if (cancelled) {
            throw new SyncException(5, "Sync cancelled");
        }
    }

    /** Stores a received new item and returns its status; sets the item's local key. */
    protected abstract int addItem(SyncItem item) throws SyncException;

    /** Stores a received update and returns its status. */
    protected abstract int updateItem(SyncItem item) throws SyncException;

    /** Removes an item the server deleted and returns the status. */
    public abstract int deleteItem(String key) throws SyncException;

    protected abstract void initAllItems() throws SyncException;

    protected abstract void initNewItems() throws SyncException;

    protected abstract void initUpdItems() throws SyncException;

    protected abstract void initDelItems() throws SyncException;

    /** Fills an item to send with its content. */
    protected abstract SyncItem getItemContent(SyncItem syncItem) throws SyncException;

    private SyncItem nextItem(Enumeration keys, char state) throws SyncException {
        cancelIfNeeded();
        while (keys != null && keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (!filterOutgoingItem(key, false)) {
                return getItemContent(new SyncItem(key, getType(), state, null));
            }
        }
        return null;
    }

    /**
     * True when the item must not be sent; no item is left out here.
     */
    public boolean filterOutgoingItem(String key, boolean removed) {
        return false;
    }
}
