package com.gallavio.android.source;

import android.content.Context;

import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

/**
 * Downloads the transcoded version of a video so that it can be shared. The file goes to the
 * target directory under the given name; the item's own metadata is left as it is. A thread may
 * wait on the task until isCompleted() is true.
 */
public class AndroidTranscodedDownloadToShareTask extends ItemDownloadTask {

    private final RescheduleStrategyProvider rescheduleStrategyProvider;
    private boolean completed = false;

    public AndroidTranscodedDownloadToShareTask(String url, String fileName, Long id, String targetDirectory,
                                                String tempDirectory, Table metadata, SourcePlugin sourcePlugin,
                                                RescheduleStrategyProvider rescheduleStrategyProvider, Context context) {
        super(url, fileName, id, targetDirectory, tempDirectory, metadata);
        this.rescheduleStrategyProvider = rescheduleStrategyProvider;
        setSyncSource(sourcePlugin.getSyncSource());
    }

    /**
     * The transcoded file has its own size, so the original's size is not checked.
     */
    @Override
    protected boolean isDownloadedFileCorrupted(Tuple t) {
        return false;
    }

    /**
     * The transcoded copy is not the item, so the item's metadata is not updated.
     */
    @Override
    protected void updateMetadataTable(Tuple t) {
    }

    /**
     * Failures for network or generic errors are rescheduled by the strategy provider.
     */
    @Override
    public long getNextSuggestedRescheduleTime(int rescheduleCount, Throwable t) {
        if (rescheduleStrategyProvider != null
                && (lastErrorCode == ERROR_CODE_NETWORK || lastErrorCode == ERROR_CODE_GENERIC)) {
            return rescheduleStrategyProvider.computeNextRescheduleTime(rescheduleCount);
        }
        return -1;
    }

    /**
     * Tells the bus and wakes up the threads waiting on this task.
     */
    @Override
    public void onTaskCompleted() {
        super.onTaskCompleted();
        synchronized (this) {
            completed = true;
            notifyAll();
        }
    }

    public synchronized boolean isCompleted() {
        return completed;
    }
}
