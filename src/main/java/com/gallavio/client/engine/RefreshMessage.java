package com.gallavio.client.engine;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.util.bus.BusMessage;

/**
 * A message sent on the bus to communicate various events during a refresh operation.
 */
public class RefreshMessage extends BusMessage {

    //Refresh of source (flat list) 
    public static final int SOURCE_START    = 0;
    /**
     * Values are not grouped by number (FOLDERS_START is 6, and 9 is unused).
     * RefreshMessageHandler switches on them, so every code must stay distinct.
     */
    public static final int SOURCE_SUCCESS  = 1;
    public static final int SOURCE_FAILURE  = 2;
    
    //Refresh folders
    public static final int FOLDERS_START   = 6;
    
    //Common
    public static final int START           = 3;
    public static final int END             = 4;
    public static final int USER_CANCEL     = 5;
    public static final int FOLDERS_SUCCESS = 7;
    public static final int FOLDERS_FAILURE = 8;
    
    public static final int GENERIC_CHANGES_HAPPEN = 10;
    public static final int GENERIC_CHANGES_DIDNT_HAPPEN = 11;
    
    public static final int MEDIA_START = 12;
    public static final int MEDIA_END   = 13;

    private GallavioSourceReport report;
    private RefreshablePlugin refreshablePlugin;
    /**
     * Stays false unless setCancelled is called; the setters return this so they can be chained.
     */
    private boolean cancelled = false;
    private int code;
    /**
     * Read only for FOLDERS_FAILURE messages, where RefreshMessageHandler passes it on as the
     * folder sync error code.
     */
    private int errorCode;
    private boolean willBeRetried;
    private String syncType;

    /**
     * For messages outside of source sync/folders sync
     * @param code
     */
    public RefreshMessage(int code) {
        this.code = code;
    }
    
    /**
     * Sets the message change type, and the plugin being refreshed.
     * @param source   the plugin being refreshed  
     * @param code message kind indication.
     */
    public RefreshMessage(String syncType, RefreshablePlugin source, int code) {
        this.code = code;
        this.refreshablePlugin = source;
        setSyncType(syncType);
    }
    
    /**
     * Sets just the message change type.
     * For messages outside of source sync/folders sync.
     * @param code message kind indication.
     */
    public RefreshMessage(String syncType, int code) {
        this(syncType, null, code);
        setSyncType(syncType);
    }
    
    /**
     * Used only for when the source is finished syncing 
     * @param report
     * @return
     */
    public RefreshMessage setReport(GallavioSourceReport report) {
        // The handler caches only non-null reports that have a plugin, so success and failure
        // messages need this for their result to count.
        this.report = report;
        return this;
    }

    /**
     * @return the message kind indication
     */
    public int getCode() {
        return code;
    }

    /**
     * @return source the (flat list) message data is related.
     */
    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    public GallavioSourceReport getReport() {
        return report;
    }

    public RefreshMessage setErrorCode(int code) {
        errorCode = code;
        return this;
    }
    
    public int getErrorCode() {
        return errorCode;
    }

    public RefreshMessage setWillBeRetried(boolean value) {
        willBeRetried = value;
        return this;
    }

    public boolean getWillBeRetried() {
        return willBeRetried;
    }
    
    private RefreshMessage setSyncType(String syncType) {
        this.syncType = syncType;
        return this;
    }

    /** @return the sync type */
    public String getSyncType() {
        return syncType;
    }
    
    public RefreshMessage setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        return this;
    }
    
    public boolean isCancelled() {
        return cancelled;
    }    
}
