package com.gallavio.sync;

/**
 * Runs the sync of a source with the server.
 */
public interface SyncManagerI {

    /**
     * Syncs the source in the given mode (200 two-way, 201 full, 202/203 from client, 204/205
     * from server).
     *
     * @param askServerCaps true to ask the server its capabilities first
     * @param syncContext what the starter hands to the source; may be null
     */
    void sync(SyncSource source, int syncMode, boolean askServerCaps, SyncContext syncContext) throws SyncException;

    /**
     * Stops the sync in progress; it ends with a SyncException of code 5.
     */
    void cancel();
}
