package com.gallavio.sync.client;

import com.gallavio.sync.SyncItem;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Tells which items of a TrackableSyncSource are new, updated or deleted since the last sync, and
 * records the items the server has confirmed. Keys are the item keys of the source.
 */
public interface ChangesTracker {

    void setSyncSource(TrackableSyncSource source);

    /**
     * Computes the changes for a sync in the given mode; a resumed sync keeps the state of the
     * interrupted one.
     */
    void begin(int syncMode, boolean isResume) throws TrackerException;

    /**
     * Ends the sync and forgets the changes computed by begin.
     */
    void end() throws TrackerException;

    boolean hasChangedSinceLastSync(String key, long lastSyncTime);

    boolean supportsResume();

    Enumeration getNewItems() throws TrackerException;

    int getNewItemsCount() throws TrackerException;

    Enumeration getUpdatedItems() throws TrackerException;

    int getUpdatedItemsCount() throws TrackerException;

    Enumeration getDeletedItems() throws TrackerException;

    int getDeletedItemsCount() throws TrackerException;

    /**
     * Records the statuses (ItemStatus) of the items sent; successful ones stop being changes.
     */
    void setItemsStatus(Vector statuses) throws TrackerException;

    /**
     * True when the item must be left out of the sync.
     */
    boolean filterItem(String key, boolean outgoing);

    /**
     * Forgets every item, so that all of them count as new.
     */
    void empty() throws TrackerException;

    /**
     * Records that an item changed by the sync itself (received from the server) is in sync.
     */
    boolean removeItem(SyncItem syncItem) throws TrackerException;

    /**
     * Records every current item as in sync.
     */
    void reset() throws TrackerException;

    /**
     * True when there are local changes to send.
     */
    boolean hasChanges();
}
