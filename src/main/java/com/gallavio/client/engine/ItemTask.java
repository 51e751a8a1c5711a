/*
 * Base for tasks acting on one metadata item. It holds the item id, its metadata table, the sync
 * source, a cancelled flag and the error codes subclasses report, and it passes progress on to
 * registered listeners. The progress methods synchronize on the task itself, so adding, removing
 * and notifying listeners do not interleave.
 */
package com.gallavio.client.engine;

import com.gallavio.storage.Table;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.WeakHashSet;

import java.util.Iterator;

/**
 * This is a generic representation of a task regarding an item.
 */
public abstract class ItemTask extends BasicTask implements CancellableTask, ProgressNotifier {
    /**
     * ERROR_CODE_NONE (-1) means no error; the failure codes run from 1000 to 1010.
     */
    public static final int ERROR_CODE_NONE        = -1;
    public static final int ERROR_CODE_GENERIC     = 1000;
    public static final int ERROR_CODE_NETWORK     = 1001;
    public static final int ERROR_CODE_SERVER_FULL = 1002;
    public static final int ERROR_CODE_PAYMENT_REQUIRED = 1003;
    public static final int ERROR_CODE_CANCELLED = 1004;
    public static final int ERROR_CODE_INVALID_ID = 1005;
    public static final int ERROR_CODE_NOT_FOUND = 1006;
    public static final int ERROR_CODE_EXPIRED = 1007;
    public static final int ERROR_CODE_DEVICE_FULL = 1008;
    public static final int ERROR_CODE_DEVICE_STORAGE_ERROR = 1009;
    public static final int ERROR_CODE_SIZE_MISMATCH = 1010;

    protected SyncSource syncSource;
    protected Long id;
    protected Table metadata;
    /**
     * volatile so that a cancel set from another thread is seen by the thread running the task.
     */
    protected volatile boolean cancelled = false;

    protected final Object lock = new Object();

    protected WeakHashSet progressListeners = new WeakHashSet();
    /**
     * -1 means no progress has been recorded yet; for targetSize, -1 means the size is unknown.
     */
    protected int lastPercentageCompleted = -1;
    protected long targetSize = -1;

    public ItemTask(Long id, Table metadata) {
        this.id = id;
        this.metadata = metadata;
    }

    public Table getMetadataTable() {
        return metadata;
    }

    public void setSyncSource(SyncSource ss) {
        syncSource = ss;
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }

    public Long getItemId() {
        return id;
    }

    @Override
    public synchronized void addProgressListener(ProgressListener listener) {
        progressListeners.add(listener);
        // Replays the last known progress in bytes: 40 percent of 2000 gives 800, and a negative
        // percentage gives 0. The replay goes to every registered listener, not only the new one.
        long lastPartial = lastPercentageCompleted < 0 ? 0 : (lastPercentageCompleted*targetSize) / 100;
        Progress initProgress = new Progress(lastPartial, targetSize);
        notifyProgress(initProgress);
    }

    @Override
    public synchronized void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    /**
     * Notify all listeners by passing some information on the current state of
     * the operation.
     *
     * @param progress an object containing info on the current state of the
     * operation.
     */
    public synchronized void notifyProgress(Progress progress) {
        Iterator iterator = progressListeners.iterator();
        while(iterator.hasNext()) {
            ProgressListener listener = (ProgressListener)iterator.next();
            if(listener != null) {
                listener.notifyProgress(progress);
            }
        }
    }

    protected boolean hasListeners() {
        return progressListeners.size()>0;
    }

    public abstract boolean isFailed();

    public abstract boolean isCancelled();

}
