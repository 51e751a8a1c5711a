package com.gallavio.sync;

import java.util.List;
import java.util.Vector;

/**
 * A set of local items kept in sync with the server. A sync manager begins the sync, hands the
 * source the items received from the server (applyChanges), takes the local changes to send
 * (getNext*Item) and tells it their status (applyItemsStatus), then ends the sync.
 */
public interface SyncSource {

    /** The configuration of the source (name, type, remote URI, mode, anchor). */
    SourceConfig getConfig();

    /** The mime type of the items. */
    String getType();

    /** The sync mode configured for the source. */
    int getSyncMode();

    /** The anchor of the source's configuration. */
    SyncAnchor getSyncAnchor();

    void setListener(SyncListener listener);

    SyncListener getListener();

    /**
     * Origins whose items are still to be fetched from the server, or null.
     */
    void setPendingOrigins(List<String> pendingOrigins);

    /**
     * True when the source must not sync in this context (e.g. the bandwidth saver denies it).
     */
    boolean syncContextDeniesTheSync(SyncContext syncContext);

    void beginSync(int syncMode, boolean resume, SyncContext syncContext) throws SyncException;

    void endSync() throws SyncException;

    /** Next item of a full sync from the client, or null. */
    SyncItem getNextItem() throws SyncException;

    /** Next new local item, or null. */
    SyncItem getNextNewItem() throws SyncException;

    /** Next updated local item, or null. */
    SyncItem getNextUpdatedItem() throws SyncException;

    /** Next deleted local item, or null. */
    SyncItem getNextDeletedItem() throws SyncException;

    /**
     * Stores the items received from the server; each gets its status, and a new one its key.
     */
    void applyChanges(Vector<SyncItem> syncItems) throws SyncException;

    /**
     * Tells the source the statuses (ItemStatus) of the items it gave to send.
     */
    void applyItemsStatus(Vector itemsStatus) throws SyncException;

    /**
     * Stops the sync in progress.
     */
    void cancel();
}
