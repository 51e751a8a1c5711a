/*
 * Holds two server-time anchors for a SAPI source and writes them as two longs, upload first and
 * download second, so deserialize must read them in that same order.
 */
package com.gallavio.sapisync;

import com.gallavio.sync.SyncAnchor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The anchors of a SAPI source: the server time of the last download of changes and of the last
 * upload (0 when none).
 */
public class SapiSyncAnchor implements SyncAnchor {

    private long uploadAnchor;
    private long downloadAnchor;

    public long getUploadAnchor() {
        return uploadAnchor;
    }

    public void setUploadAnchor(long uploadAnchor) {
        this.uploadAnchor = uploadAnchor;
    }

    public long getDownloadAnchor() {
        return downloadAnchor;
    }

    public void setDownloadAnchor(long downloadAnchor) {
        this.downloadAnchor = downloadAnchor;
    }

    public void reset() {
        uploadAnchor = 0;
        downloadAnchor = 0;
    }

    public boolean isEmpty() {
        // Zero stands for none, so an anchor is empty only when both values are 0, as after reset.
        return uploadAnchor == 0 && downloadAnchor == 0;
    }

    public void serialize(DataOutputStream out) throws IOException {
        // Writes 16 bytes; changing this layout makes anchors stored earlier unreadable by
        // deserialize.
        out.writeLong(uploadAnchor);
        out.writeLong(downloadAnchor);
    }

    public void deserialize(DataInputStream in) throws IOException {
        uploadAnchor = in.readLong();
        downloadAnchor = in.readLong();
    }

    @Override
    public String toString() {
        return "SapiSyncAnchor[upload=" + uploadAnchor + ", download=" + downloadAnchor + "]";
    }
}
