/*
 * Bus message about an item task, carrying one of four lifecycle codes, an error code and the item
 * id. Failure, cancellation and the sync source are read from the wrapped task at call time rather
 * than from fields set here, so they reflect the task's current state.
 */
package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * Generic item task message
 */
public abstract class ItemTaskMessage extends BusMessage {
    public static final int MESSAGE_SCHEDULED = 0;
    public static final int MESSAGE_STARTED = 1;
    public static final int MESSAGE_RESTARTED = 2;
    public static final int MESSAGE_COMPLETED = 3;

    private int messageCode;

    protected SyncSource syncSource;
    protected Long itemId;
    /**
     * Stays 0 until setErrorCode is called, while ItemTask.ERROR_CODE_NONE is -1.
     */
    protected int errorCode;


    private ItemTask itemTask;


    public ItemTaskMessage(int code, ItemTask itemTask) {
        this.messageCode = code;
        this.itemTask=itemTask;
    }

    public void setErrorCode(int code) {
        this.errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setItemId(Long id) {
        this.itemId = id;
    }

    public void setItemSource(SyncSource syncSource) {
        this.syncSource = syncSource;
    }

    public Long getItemId() {
        return itemId;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public boolean isScheduledMessage() {
        return getMessageCode()==MESSAGE_SCHEDULED;
    }

    public boolean isStartMessage() {
        return getMessageCode()==MESSAGE_STARTED;
    }

    public boolean isRestartMessage() {
        return getMessageCode()==MESSAGE_RESTARTED;
    }

    public boolean isCompletedMessage() {
        return getMessageCode()==MESSAGE_COMPLETED;
    }

    /**
     * Returns the task's source, not the value passed to setItemSource.
     */
    public SyncSource getSyncSource() {
        return getItemTask().getSyncSource();
    }

    public boolean isFailed() {
        return getItemTask().isFailed();
    }

    public boolean isCancelled() {
        return getItemTask().isCancelled();
    }

    public ItemTask getItemTask() {
        return itemTask;
    }

}
