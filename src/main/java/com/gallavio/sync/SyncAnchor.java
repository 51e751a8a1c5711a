package com.gallavio.sync;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The point a source reached in its syncs with the server; stored with its SourceConfig.
 */
public interface SyncAnchor {

    /**
     * Forgets the point reached, so that the next sync is a full one.
     */
    void reset();

    /**
     * True when no sync has set the anchor yet.
     */
    boolean isEmpty();

    void serialize(DataOutputStream out) throws IOException;

    void deserialize(DataInputStream in) throws IOException;
}
