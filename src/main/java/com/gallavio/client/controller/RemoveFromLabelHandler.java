package com.gallavio.client.controller;

import com.gallavio.client.engine.RemoveFromJoinedLabelTask;
import com.gallavio.client.engine.RemoveFromLabelTask;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.TaskType;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.List;
import java.util.Vector;

/**
 * This class is responsible of managing the remove of items from labels, both JoinedLabels and non-JoinedLabels.
 */

public class RemoveFromLabelHandler {

    private final static String TAG_LOG = RemoveFromLabelHandler.class.getSimpleName();

    private RefreshablePlugin refreshablePlugin;
    private Localization localization;
    private DisplayManager displayManager;

    /**
     * Localization and the display manager are read once here, so the Controller singleton must
     * already have them.
     */
    public RemoveFromLabelHandler(RefreshablePlugin refreshablePlugin) {
        this.refreshablePlugin = refreshablePlugin;
        localization = Controller.getInstance().getLocalization();
        displayManager = Controller.getInstance().getDisplayManager();
    }

    /**
     * Remove a set of mediaHubItem from a standard label (non-JoinedLabel).
     * @param itemsIds the ids of the items to remove from the label.
     * @param label The standard label
     * @param screen The screen from where the operation should be done
     */
    public void handleRemoveItemsFromLabel(Vector<Long> itemsIds, Label label, Screen screen) {

        // trace log level
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "handleRemoveItemsFromLabel");
        }

        String message;
        // A shared label uses a count-based message. Other labels build the key from a
        // single/multi suffix, the plugin tag and the label origin.
        if (label.haveBeenShared()) {
            message = localization.getLanguageWithNumber("remove_from_shared_label_adding_toast"
                    ,refreshablePlugin.getTag(),
                    itemsIds.size());

        } else {

            // For example, 1 item gives "single" and 3 give "multi". An empty vector also gives
            // "single".
            String s = itemsIds.size() > 1 ? "multi" : "single";
            String refreshableTag = refreshablePlugin.getTag();
            String origin = label.getOrigin();
            message = localization.getLanguageWithSuffixes("remove_from_label_adding_toast"
                    ,s,
                    refreshableTag,
                    origin);

            // Only the non-shared path fills ${N}. With 3 items it becomes "3".
            message = StringUtil.replaceAll(message, "${N}", String.valueOf(itemsIds.size()));
        }

        // Both paths fill in the label name.
        message = StringUtil.replaceAll(message, "${LABEL_NAME}", label.getName());

        // The message is shown before the task is scheduled, whatever the task's outcome.
        displayManager.showMessage(screen, message);

        RemoveFromLabelTask removeItemsFromLabelTask = new RemoveFromLabelTask(itemsIds, label, refreshablePlugin, Controller.getInstance());
        // Uses the same priority arguments as removal from a joined label.
        Controller.getInstance().getNetworkTaskExecutor().scheduleTaskWithPriority(removeItemsFromLabelTask, 90, TaskType.TYPE_REMOVE_FROM_LABEL);
    }

    /**
     * Remove a set of mediaHubItem from a JoinedLabel.
     * @param itemsGuid a list with the ids of the items to remove from the label.
     * @param label The joinedLabel
     * @param screen The screen from where the operation should be done
     */
    public void handleRemoveItemsFromJoinedLabel(List<String> itemsGuid, Label label, Screen screen){

        // This message gets no ${LABEL_NAME} or ${N} substitution.
        String message = localization.getLanguageWithNumber("remove_from_joined_label_adding_toast",
                refreshablePlugin.getTag(), itemsGuid.size());

        displayManager.showMessage(screen, message);

        RemoveFromJoinedLabelTask task = RemoveFromJoinedLabelTask.createNew(label, itemsGuid);

        Controller.getInstance().getNetworkTaskExecutor().scheduleTaskWithPriority(task, 90, TaskType.TYPE_REMOVE_FROM_LABEL);
    }

}
