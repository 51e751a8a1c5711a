package com.gallavio.client.engine;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.sync.SyncSource;

/**
 * The executor of the network tasks of the app (uploads, downloads and the server calls made in
 * the background), with lookups of the transfer tasks of an item.
 */
public class NetworkTaskExecutor extends TaskExecutor {

    /**
     * @param maxThreads the maximum number of tasks running at once
     */
    public NetworkTaskExecutor(int maxThreads) {
        super(maxThreads);
    }

    /**
     * Runs the given code as a generic network task.
     */
    public void scheduleSimpleNetworkOperation(Runnable runnable) {
        scheduleTask(new SimpleNetworkTask(runnable));
    }

    /**
     * @return the download task of the item of the given source, or null
     */
    public ItemDownloadTask findItemDownloadTask(long itemId, SyncSource syncSource) {
        for (Task task : getTasks()) {
            if (task instanceof ItemDownloadTask && isTaskOfItem((ItemTask) task, itemId, syncSource)) {
                return (ItemDownloadTask) task;
            }
        }
        return null;
    }

    /**
     * @return the upload task of the item of the given source, or null
     */
    public ItemUploadTask findItemUploadTask(long itemId, SyncSource syncSource) {
        for (Task task : getTasks()) {
            if (task instanceof ItemUploadTask && isTaskOfItem((ItemTask) task, itemId, syncSource)) {
                return (ItemUploadTask) task;
            }
        }
        return null;
    }

    /**
     * @return the task saving the item of the given plug-in to the device while it is pending, or null
     */
    public SaveItemsTask findSaveItemsTask(Long itemId, RefreshablePlugin refreshablePlugin) {
        for (Task task : getTasks()) {
            if (task instanceof SaveItemsTask && ((SaveItemsTask) task).isItemDownloadPending(itemId, refreshablePlugin)) {
                return (SaveItemsTask) task;
            }
        }
        return null;
    }

    private static boolean isTaskOfItem(ItemTask task, long itemId, SyncSource syncSource) {
        return task.getItemId() != null && task.getItemId() == itemId && task.getSyncSource() == syncSource;
    }
}
