/*
 * Bus message that tags a SyncTask with one of four lifecycle codes and answers source, type and
 * outcome queries by asking the task itself.
 */
package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

public class SyncTaskMessage extends BusMessage {

    protected int errorCode;

    public static final int MESSAGE_SCHEDULED = 0;
    public static final int MESSAGE_STARTED   = 1;
    public static final int MESSAGE_RESTARTED = 2;
    public static final int MESSAGE_COMPLETED = 3;

    private int messageCode;

    private SyncTask syncTask;

    public SyncTaskMessage(int code, SyncTask syncTask) {
        super();
        this.messageCode = code;
        this.syncTask = syncTask;
    }

    /**
     * Restarted messages have no is-method and can only be recognised by comparing this code with
     * MESSAGE_RESTARTED.
     */
    public int getMessageCode() {
        return messageCode;
    }

    public boolean isScheduledMessage() {
        return (getMessageCode() == MESSAGE_SCHEDULED);
    }

    public boolean isStartMessage() {
        return (getMessageCode() == MESSAGE_STARTED);
    }

    public boolean isCompletedMessage() {
        return (getMessageCode() == MESSAGE_COMPLETED);
    }

    public SyncSource getSyncSource() {
        return syncTask.getSyncSource();
    }

    public String getSyncType() {
        return syncTask.getSyncType();
    }

    public SyncTask getSyncTask() {
        return syncTask;
    }

    /**
     * Reads the task's state at call time, not a value captured when the message was built, so a
     * handler reading it later may see a different result.
     */
    public boolean isFailed() {
        return syncTask.isFailed();
    }

    public boolean isCancelled() {
        return syncTask.isCancelled();
    }
}
