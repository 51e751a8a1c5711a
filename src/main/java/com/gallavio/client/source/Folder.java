package com.gallavio.client.source;

/**
 * A folder of the user's files, as received from the server and kept in the folders table (see
 * Folders). A magic folder (type Folders.FOLDER_TYPE_MAGIC) gathers the items of a device.
 */
public class Folder {

    private final long id;
    private final String name;
    private String deviceName;
    private String[] mediaTypes;
    private String status;
    private String guid;
    private long lastUpdate = 0;
    private long type = Folders.FOLDER_TYPE_NORMAL;
    private long parentId = Folders.FOLDER_ID_NONE;

    /**
     * @param id the local id (the key of the folders table)
     * @param name the folder name
     */
    public Folder(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The name of the device the folder belongs to, or null. */
    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /** The media types found in the folder, or null. */
    public String[] getMediaTypes() {
        return mediaTypes;
    }

    public void setMediaTypes(String[] mediaTypes) {
        this.mediaTypes = mediaTypes;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** The server id of the folder. */
    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /** One of Folders.FOLDER_TYPE_*. */
    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    /** The id of the parent folder; Folders.FOLDER_ID_NONE for a top folder. */
    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /** Returns true for a magic folder. */
    public boolean isMagicFolder() {
        return type == Folders.FOLDER_TYPE_MAGIC;
    }

    /**
     * Folders with the same id are the same folder.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return (o instanceof Folder) && ((Folder) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return name;
    }
}
