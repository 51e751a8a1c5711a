package com.gallavio.sync;

/**
 * Told by the sync manager when the sync of its source ends, with the report.
 */
public interface SyncListener {

    void endSession(SyncReport report);
}
