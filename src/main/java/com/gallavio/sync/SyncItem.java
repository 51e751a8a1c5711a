package com.gallavio.sync;

/**
 * An item exchanged by a sync: its key in the source, its type, its state (new, updated or
 * deleted), its parent, the guid the server knows it by and the status it got in the sync.
 */
public class SyncItem {

    public static final char STATE_NEW = 'N';
    public static final char STATE_UPDATED = 'U';
    public static final char STATE_DELETED = 'D';

    private String key;
    private String type;
    private char state;
    private String parent;
    private String guid;
    private int syncStatus = -1;
    private byte[] content;

    public SyncItem(String key) {
        this(key, null, STATE_NEW, null);
    }

    public SyncItem(String key, String type, char state, String parent) {
        this.key = key;
        this.type = type;
        this.state = state;
        this.parent = parent;
    }

    /**
     * Copies the fields of another item.
     */
    public SyncItem(SyncItem item) {
        this(item.key, item.type, item.state, item.parent);
        this.guid = item.guid;
        this.syncStatus = item.syncStatus;
        this.content = item.content;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public char getState() {
        return state;
    }

    public void setState(char state) {
        this.state = state;
    }

    public String getParent() {
        return parent;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * The status the item got in the sync (0 is success, -1 none yet).
     */
    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    /**
     * The data of the item (e.g. a vCard), or null.
     */
    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * The size of the item's data.
     */
    public long getObjectSize() {
        return content != null ? content.length : 0;
    }

    @Override
    public String toString() {
        return "SyncItem[" + key + "," + state + "]";
    }
}
