/*
 * Asks the user to confirm deleting or trashing a set of items and, on confirmation, deletes them
 * and reports what happened. promptItemDeletion starts a background thread that counts how many
 * item ids refer to remote and to local-only items by reading each one's metadata tuple, then
 * picks the dialog wording and shows a two-answer question. For more than 100 items a progress
 * dialog covers the counting, and if it is cancelled the question is never shown. The confirm
 * action passes the ids to DeleteItemsHandler, runs an optional caller callback, and shows summary
 * messages built from the counts taken before the question.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

public class DeleteDialogController {

    private static final String TAG_LOG = DeleteDialogController.class.getSimpleName();

    /**
     * Selections above this size, for example 101 items, get a progress dialog during counting;
     * 100 or fewer go straight to the question.
     */
    private final int PROGRESS_DIALOG_MIN_SIZE = 100;

    private final Vector<Long> itemsIds;
    private final RefreshablePlugin refreshablePlugin;
    private final Screen screen;
    private final Controller controller;
    private final DisplayManager displayManager;
    private final Localization localization;

    public DeleteDialogController(Vector<Long> itemsIds, RefreshablePlugin plugin, Screen screen, Controller controller) {
        this.itemsIds = itemsIds;
        this.refreshablePlugin = plugin;
        this.screen = screen;
        this.controller = controller;
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
    }

    public void promptItemDeletion() {
        promptItemDeletion(null);
    }

    /**
     * Returns at once, since the counting and dialog work run on a new thread; the given action
     * may be null and runs only after a confirmed delete.
     */
    public void promptItemDeletion(Runnable deleteConfirmedAction) {
        new HandlePromptDeletionThread(deleteConfirmedAction).start();
    }

    private class HandlePromptDeletionThread extends Thread {

        /**
         * Volatile because the progress dialog's cancel callback sets it while this thread is
         * counting; it is read only once, after both counts finish.
         */
        private volatile boolean actionCancelled = false;
        private Runnable deleteConfirmedAction;

        public HandlePromptDeletionThread(Runnable deleteConfirmedAction) {
            this.deleteConfirmedAction = deleteConfirmedAction;
        }

        @Override
        public void run() {
            if(screen == null) {
                Log.error(TAG_LOG, "HandlePromptDeletionThread called with null screen! Nothing to do here.");
                return;
            }
            // Stays -1 when no progress dialog was shown, which lets the later check skip
            // dismissing.
            int pdialogId = -1;
            if (itemsIds.size() > PROGRESS_DIALOG_MIN_SIZE) {
                pdialogId = displayManager.showProgressDialog(screen,
                            localization.getLanguage("message_please_wait"),
                            new Runnable() {
                                @Override
                                public void run() {
                                    actionCancelled = true;
                                }
                            });
            }
            
            // Get number of files to be sent to trash
            final int remoteItemsCounter = getRemoteFilesCounter(itemsIds);
            // Each counter walks every id and looks its tuple up again, so the ids are read twice;
            // ids with no tuple count in neither total.
            final int localOnlyItemsCounter = getLocalOnlyFilesCounter(itemsIds);
            
            if (!actionCancelled) {
                if (pdialogId >= 0) {
                    displayManager.dismissProgressDialog(screen, pdialogId);
                }

                // These stay empty if reading the server capabilities throws and no local wording
                // applies, so the question is then shown with blank text.
                String message = "";
                String confirmText = "";
                String cancelText = "";
            
                // If the items include any local-only ones show the local delete dialog
                boolean showLocalDeleteDialog = (remoteItemsCounter < itemsIds.size());

                // Servers that support the trash feature get trash wording and others get
                // permanent-delete wording; both include the tag and the total item count.
                try {
                    if(ServerCaps.from(controller.getConfiguration()).isSupported(ServerCaps.Feature.TRASH)) {
                        message = localization.getLanguageWithNumber("open_item_trash_question", 
                                                                    refreshablePlugin.getTag(), itemsIds.size());
                        confirmText = localization.getLanguage("open_item_trash_confirm");
                        cancelText = localization.getLanguage("open_item_trash_cancel");
                    } else {
                        message = localization.getLanguageWithNumber("open_item_delete_question", 
                                                                    refreshablePlugin.getTag(), itemsIds.size());
                        confirmText = localization.getLanguage("open_item_delete_confirm");
                        cancelText = localization.getLanguage("open_item_delete_cancel");
                    }
                } catch (UnknownSapiVersionException e) {
                    Log.error(TAG_LOG, "Error getting Sapi Version", e);
                }
                // Overrides the trash or delete wording whenever fewer items are remote than
                // selected, which includes ids with no tuple; with 150 ids of which 120 are
                // remote, the local-delete question is shown. An empty id list gives 0 < 0, so
                // this wording is not used then.
                if (showLocalDeleteDialog) {
                    message = localization.getLanguageWithNumber("open_item_local_delete_question",
                                                                 refreshablePlugin.getTag(), itemsIds.size());
                    confirmText = localization.getLanguage("open_item_local_delete_confirm");
                    cancelText = localization.getLanguage("cancel_button");
                }
            
                final Runnable confirmAction = new Runnable() {
                    @Override
                    public void run() {
                        if(Log.isLoggable(Log.DEBUG)) { Log.debug(TAG_LOG, "DELETE/TRASH confirmed"); }

                        // Check connectivity if we have remote items.
                        // We don't want to disturb local-only users with
                        // connectivity problems if they're just deleting local stuff
                        if(remoteItemsCounter <= 0 || displayManager.isConnectionAvailableOrDisplayMessage(screen, 
                                localization.getLanguage("no_connection_toast"))) {
                            
                            // Reached when there are no remote items or a connection is available;
                            // otherwise the display manager shows the no-connection text and
                            // nothing is deleted or reported.
                            DeleteItemsHandler handler = new DeleteItemsHandler(refreshablePlugin, controller);
                            handler.deleteItems(itemsIds);

                            // Runs after deleteItems returns and before the summaries, and only on
                            // this confirmed path.
                            if(deleteConfirmedAction != null) {
                                deleteConfirmedAction.run();
                            }

                            try {
                                // Uses the counts taken before the question: with 120 remote and
                                // 30 local-only items on a trash-capable server, one message
                                // reports 120 and a second reports 30.
                                if (ServerCaps.from(controller.getConfiguration()).isSupported(ServerCaps.Feature.TRASH) && remoteItemsCounter > 0) {
                                    String message = localization.getLanguageWithNumber("open_item_delete_message",
                                                    refreshablePlugin.getTag(), remoteItemsCounter);
                                    displayManager.showMessage(screen, message);
                                }
                                if (localOnlyItemsCounter > 0) {
                                    String message =
                                        localization.getLanguageWithNumber("open_item_local_delete_message",
                                                                           refreshablePlugin.getTag(),
                                                                           localOnlyItemsCounter);
                                    displayManager.showMessage(screen, message);
                                }
                            } catch (UnknownSapiVersionException e) {
                                Log.error(TAG_LOG, "Error getting Sapi Version", e);
                            }

                        }
                    }
                };
            
                // Cancelling only logs, so nothing is deleted and the caller's action does not
                // run.
                final Runnable cancelAction = new Runnable() {
                    @Override
                    public void run() {
                        if(Log.isLoggable(Log.DEBUG)) { Log.debug(TAG_LOG, "DELETE/TRASH cancelled"); }
                    }
                };
            
                displayManager.askGeneralTwoAnswersQuestion(screen, message, confirmAction, confirmText, cancelAction, cancelText, 0L);
            }
        }
    }
    
    // This function returns the number of files to be sent to trash
    private int getRemoteFilesCounter(Vector<Long> itemsIds) {
        int counter = 0;
        for (Long itemId : itemsIds) {
            // Ids whose tuple cannot be found are skipped rather than counted.
            Tuple tuple = MediaMetadataUtils.retrieveItemTuple(itemId, refreshablePlugin.getMetadataTable());
            if(tuple != null && MediaMetadataUtils.isRemoteItem(tuple)) {
                counter++;
            }
        }
        return counter;
    }

    // This function returns the number of items that exist only locally
    private int getLocalOnlyFilesCounter(Vector<Long> itemsIds) {
        int counter = 0;
        for (Long itemId : itemsIds) {
            Tuple tuple = MediaMetadataUtils.retrieveItemTuple(itemId, refreshablePlugin.getMetadataTable());
            if(tuple != null && MediaMetadataUtils.isLocalOnlyItem(tuple)) {
                counter++;
            }
        }
        return counter;
    }
}
