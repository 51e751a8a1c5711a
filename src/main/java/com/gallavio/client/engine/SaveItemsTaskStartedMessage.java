/*
 * Bus message that SaveItemsTask sends when it starts running. It holds the task and forwards
 * queries about pending item downloads, the plugin and the item ids to it, so receivers read the
 * task's live state.
 */
package com.gallavio.client.engine;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.util.bus.BusMessage;

import java.util.List;

public class SaveItemsTaskStartedMessage extends BusMessage {

    private final SaveItemsTask saveItemsTask;

    public SaveItemsTaskStartedMessage(SaveItemsTask saveItemsTask) {
        this.saveItemsTask = saveItemsTask;
    }

    public boolean isItemDownloadPending(Long itemId, RefreshablePlugin refreshablePlugin) {
        return saveItemsTask.isItemDownloadPending(itemId, refreshablePlugin);
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return saveItemsTask.getRefreshablePlugin();
    }

    public List<Long> getItemsIds() {
        return saveItemsTask.getItemsIds();
    }
}
