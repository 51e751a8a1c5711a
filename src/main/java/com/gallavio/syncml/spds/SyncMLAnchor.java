package com.gallavio.syncml.spds;

import com.gallavio.sync.SyncAnchor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The anchors of a SyncML source: the time of the last sync that ended well (0 when none) and
 * the time of the sync in progress.
 */
public class SyncMLAnchor implements SyncAnchor {

    private long last;
    private long next;

    public long getLast() {
        return last;
    }

    public long getNext() {
        return next;
    }

    /**
     * Sets the anchor of the sync starting now.
     */
    public void setNext(long next) {
        this.next = next;
    }

    /**
     * Called when a sync ended well: the next anchor becomes the last one.
     */
    public void commit() {
        last = next;
    }

    public void reset() {
        last = 0;
        next = 0;
    }

    public boolean isEmpty() {
        return last == 0;
    }

    public void serialize(DataOutputStream out) throws IOException {
        out.writeLong(last);
        out.writeLong(next);
    }

    public void deserialize(DataInputStream in) throws IOException {
        last = in.readLong();
        next = in.readLong();
    }
}
