/*
 * Uploads a set of items and then adds them to a label. start wraps the items, the label and the
 * plugin in an AddToLabelAction and passes it to the inherited start. That method uploads the
 * items that are not yet remote and reports each completion back to the action. Once all items
 * have succeeded, commit schedules an AddToLabelTask on the network executor. Otherwise a
 * permanent error notification explains whether uploads failed or are still pending.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.AddToLabelTask;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.concurrent.TaskType;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

public class UploadAndAddToLabelTrigger extends UploadAndNotifyTrigger {

    public UploadAndAddToLabelTrigger(Controller controller) {
        super(controller);
    }

    /**
     * Final, so subclasses cannot change how the label action is built; the upload path follows
     * the current network policy.
     */
    public final void start(Vector<Long> itemsIds, Label label, RefreshablePlugin refreshablePlugin) {
        ActionToPerformAfterUpload action = new AddToLabelAction(itemsIds, label, refreshablePlugin);
        start(action);
    }

    private class AddToLabelAction extends ActionToPerformAfterUpload {

        private final String TAG_LOG = AddToLabelAction.class.getSimpleName();

        private Label label;

        public AddToLabelAction(Vector<Long> itemsIds, Label label, RefreshablePlugin refreshablePlugin) {
            super(refreshablePlugin, itemsIds);
            this.label = label;
        }

        @Override
        protected void commit() {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "commit");
            }
            AddToLabelTask task = new AddToLabelTask(itemsIds, label, refreshablePlugin, controller);
            // Scheduled at priority 90 with type TYPE_ADD_TO_LABEL, while the item uploads in the
            // parent class use priority 50.
            controller.getNetworkTaskExecutor().scheduleTaskWithPriority(task, 90, TaskType.TYPE_ADD_TO_LABEL);
        }

        @Override
        protected void commitAborted(boolean uploadsFailed, boolean uploadsPending) {
            // Calls super first so the parent's debug log still runs before the user is notified.
            super.commitAborted(uploadsFailed, uploadsPending);
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Commit aborted");
            }
            notifyCommitAborted(uploadsFailed);
        }

        private void notifyCommitAborted(boolean uploadsFailed) {
            // The source-specific template carries a ${ERROR_DETAIL} placeholder, which is
            // replaced with the text for either failed or pending uploads.
            String detailedMessage = localization.getLanguageWithSource("add_to_label_failed_notification_details", refreshablePlugin.getTag());
            String errorDetails = localization.getLanguage(uploadsFailed ? "add_to_label_failed_notification_detail_upload_failed" : "add_to_label_failed_notification_detail_upload_pending");
            detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", errorDetails);
            String action = localization.getLanguageWithSource("notification_action_add_to_label", refreshablePlugin.getTag());
            // Uses PERMANENT persistence, so the notification is not transient.
            ErrorNotification.newInstance(action, detailedMessage, ErrorNotification.PersistenceType.PERMANENT).send();
        }
    }

}
