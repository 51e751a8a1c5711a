/*
 * Holds the settings of one sync source and writes them to, or reads them from, a data stream in
 * one fixed order: name, type, remote URI and encoding as UTF strings, then the mode, a presence
 * flag and the anchor's own data.
 */
package com.gallavio.sync;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The configuration of a sync source: its name, mime type, remote URI, encoding, sync mode and
 * anchor. serialize/deserialize store it (the anchor is filled in place, so set one before
 * deserializing).
 */
public class SourceConfig {

    private String name;
    private String type;
    private String remoteUri;
    private String encoding = "none";
    /**
     * Starts as 200, the two-way mode, until set or deserialized.
     */
    private int syncMode = 200;
    private SyncAnchor syncAnchor;

    public SourceConfig(String name, String type, String remoteUri) {
        this.name = name;
        this.type = type;
        this.remoteUri = remoteUri;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public int getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    public SyncAnchor getSyncAnchor() {
        return syncAnchor;
    }

    public void setSyncAnchor(SyncAnchor syncAnchor) {
        this.syncAnchor = syncAnchor;
    }

    public void serialize(DataOutputStream out) throws IOException {
        // A null string is written as "", so it reads back as "" rather than null.
        out.writeUTF(name != null ? name : "");
        out.writeUTF(type != null ? type : "");
        out.writeUTF(remoteUri != null ? remoteUri : "");
        out.writeUTF(encoding != null ? encoding : "");
        out.writeInt(syncMode);
        // This flag tells deserialize whether anchor bytes follow.
        out.writeBoolean(syncAnchor != null);
        if (syncAnchor != null) {
            syncAnchor.serialize(out);
        }
    }

    public void deserialize(DataInputStream in) throws IOException {
        name = in.readUTF();
        type = in.readUTF();
        remoteUri = in.readUTF();
        encoding = in.readUTF();
        syncMode = in.readInt();
        // The anchor's bytes are read only into an existing anchor; without one they stay unread
        // in the stream. When the flag is false, the anchor keeps its previous values.
        if (in.readBoolean() && syncAnchor != null) {
            syncAnchor.deserialize(in);
        }
    }
}
