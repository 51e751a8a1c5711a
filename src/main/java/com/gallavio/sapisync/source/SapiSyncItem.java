package com.gallavio.sapisync.source;

import com.gallavio.sync.SyncItem;

/**
 * Base item for SAPI sources. The content-updated flag always starts false, even in the copy
 * constructor, which does not carry it over from the source item.
 */
public abstract class SapiSyncItem extends SyncItem {
    
    private boolean isContentUpdated = false;

    public SapiSyncItem(SapiSyncItem item) {
        super(item);
    }

    public SapiSyncItem(String key) {
        super(key);
    }

    public SapiSyncItem(String key, String type, char state, String parent) {
        super(key, type, state, parent);
    }

    /**
     * Subclasses that have a name override this. The base returns an empty string.
     */
    public String getName() {
        return "";
    }
    
    /**
     * Returns the current exchange status of this item.
     *
     * @return true if the item content needs sync
     */
    public boolean isContentUpdated() {
        return isContentUpdated;
    }
    
    /**
     * Use this method to inform the current SapiSource that the content is 
     * updated and it needs to be sent to the server.
     *
     * @param value true if the item content needs sync
     */
    public void setIsContentUpdated(boolean value) {
        isContentUpdated = value;
    }

    public abstract long getContentSize();

    public abstract String getItemMediaType();

    public abstract long getLastModified();

}
