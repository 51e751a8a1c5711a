package com.gallavio.client.controller;

import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The handler to manage the add to album feature.
 */
public class AddToLabelHandler {

    /**
     * Request code sent with every label picker screen request made by this handler.
     */
    public static final int PICK_LABEL_REQUEST_CODE = 123;

    private static final String TAG_LOG = AddToLabelHandler.class.getSimpleName();

    private final RefreshablePlugin refreshablePlugin;

    private final Localization localization;

    private final DisplayManager displayManager;

    private final BandwidthSaverController bandwidthSaverController;

    private final UploadAndAddToLabelTrigger uploadAndAddToLabelTrigger;

    private final Labels labels;


    // Show the progress dialog if the action can take some long time (it has at least more
    // than PROGRESS_DIALOG_MIN_SIZE items to add)
    private final int PROGRESS_DIALOG_MIN_SIZE = 100;

    public AddToLabelHandler(RefreshablePlugin refreshablePlugin, Controller controller) {
        this.refreshablePlugin = refreshablePlugin;
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.bandwidthSaverController = controller.getBandwidthSaverController();
        this.uploadAndAddToLabelTrigger = new UploadAndAddToLabelTrigger(controller);
        this.labels = controller.getLabels();
    }

    /**
     * The overloads without a default name pass an empty string.
     */
    public void handlePromptLabelPickerForItems(Vector<Long> itemsIds, Widget widget) {
        handlePromptLabelPickerForItems(itemsIds, widget, "");
    }

    public void handlePromptLabelPickerForItems(Vector<Long> itemsIds, Screen screen) {
        handlePromptLabelPickerForItems(itemsIds, screen, "");
    }

    /**
     * Prompt the label picker for the user to select target name
     *
     * @param widget the widget the picker is invoked from
     */
    public void handlePromptLabelPickerForItems(Vector<Long> itemsIds, Widget widget, String defaultName) {
        // Runs on its own thread because it looks up metadata and pending upload tasks for every
        // item before the picker can be shown.
        new HandlePromptLabelPickerThread(itemsIds, widget, defaultName).start();
    }

    /**
     * @param screen the screen the picker is invoked from
     */

    public void handlePromptLabelPickerForItems(Vector<Long> itemsIds, Screen screen, String defaultName) {
        new HandlePromptLabelPickerThread(itemsIds, screen, defaultName).start();
    }

    /**
     * Add items to an album
     */
    public void AddToLabelWithoutPicker(Vector<Long> ids, Label label, Screen screen) {
        // An id of -1 marks a label that does not exist yet; it is created together with the items
        // instead of being added to.
        if(label.getId() == -1L) {
            handleAddItemsToNewLabel(ids, label.getName(), screen);
        } else {
            handleAddItemsToLabel(ids, label, screen);
        }
    }


    public void createNewLabelWithItems(List<Long> itemsId, String labelName, Screen screen) {
        handleAddItemsToNewLabel(new Vector<Long>(itemsId), labelName, screen);
    }


    private void handleAddItemsToLabel(final Vector<Long> itemsIds, final Label label, final Screen fromScreen) {
        Thread addToLabelThread = new Thread(new Runnable() {

            @Override
            public void run() {
                String messageKey;

                // If every item is already in the label, nothing is uploaded and only the "already
                // added" message is shown.
                if(allItemsBelongToLabel(itemsIds, label)) {
                    messageKey = "add_to_label_failed_toast_already_added";
                } else {
                    uploadAndAddToLabelTrigger.start(itemsIds, label, refreshablePlugin);

                    if (label.haveBeenShared()) {
                        messageKey = "add_to_shared_label_adding_toast";
                    } else {
                        messageKey = "add_to_label_adding_toast";
                    }
                }

                // With a null screen the operation runs without any message.
                if (fromScreen != null) {
                    String message = localization.getLanguageWithNumber(messageKey, refreshablePlugin.getTag(), itemsIds.size());

                    message = StringUtil.replaceAll(message,"${LABEL_NAME}", label.getName());
                    displayManager.showMessage(fromScreen, message);
                }
            }
        });

        // The monitor event is sent from the calling thread before the work runs, whatever its
        // outcome.
        reportLabel(localization.getLanguage("monitor_tag_source_label_add"), Labels.getLabelTypeFromMediaTypes(refreshablePlugin.getSapiMediaTypes()));

        // Use a separate thread only for presumed lengthy procedure (add more than PROGRESS_DIALOG_MIN_SIZE items to labels)
        if (itemsIds.size() > PROGRESS_DIALOG_MIN_SIZE) {
            // With 101 items or more this method returns before the label is updated; with 100 or
            // fewer it blocks the caller until done.
            addToLabelThread.start();
        } else {
            // run in the calling thread
            addToLabelThread.run();
        }
    }

    private void handleAddItemsToNewLabel(final Vector<Long> itemsIds, final String labelName, final Screen fromScreen) {
        final String labelType = Labels.getLabelTypeFromMediaTypes(refreshablePlugin.getSapiMediaTypes());
        Thread addToLabelThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The -1 id marks the label as new when it is handed to the trigger.
                Label newLabel = new Label(-1L, labelName);
                // A null type means the media types gave no label type; the type is then left
                // unset here.
                if (labelType != null) {
                    newLabel.setLabelType(labelType);
                }

                uploadAndAddToLabelTrigger.start(itemsIds, newLabel, refreshablePlugin);

                if (fromScreen != null) {
                    String message = localization.getLanguageWithNumber("add_to_label_adding_toast", refreshablePlugin.getTag(), itemsIds.size());
                    message = StringUtil.replaceAll(message,"${LABEL_NAME}", labelName);
                    displayManager.showMessage(fromScreen, message);
                }
            }
        });


        reportLabel(localization.getLanguage("monitor_tag_source_label_create"), labelType);

        // Use a separate thread only for presumed lengthy procedure (add more than PROGRESS_DIALOG_MIN_SIZE items to labels)
        if (itemsIds.size() > PROGRESS_DIALOG_MIN_SIZE) {
            addToLabelThread.start();
        } else {
            // run in the calling thread
            addToLabelThread.run();
        }
    }

    private void reportLabel(String action, String source) {
        Controller controller = Controller.getInstance();
        Localization localization = controller.getLocalization();
        // Nothing is reported unless the monitor framework is enabled and the user allowed sending
        // information.
        if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {

            String sourceTag = localization.getLanguageWithSource("monitor_tag_source_label", source);

            HashMap<String, String> parameters = new HashMap<String, String>();

            parameters.put(MonitorReporterUtils.Extra.ACTION.toString(), action);
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Monitor enabled: " + sourceTag + ", parameters: " + parameters.toString());
            }
            Controller.getInstance().getMonitor().sendEvent(sourceTag, parameters);
        }
    }

    /**
     * Shows the label picker for the given items.
     *
     * @param itemsIds the items IDs that will added to a selected label
     * @param screen    - the screen on which the label picker input dialog needs to show up
     */
    private void promptLabelPickerForItems(Vector<Long> itemsIds, Screen screen, Widget widget, String defaultName) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("REFRESHABLE_PLUGIN_ID_PARAM", refreshablePlugin.getId());
        params.put("PARAM_DEFAULT_ALBUM_NAME", defaultName);

        List<String> ids = new ArrayList<String>();

        // Item ids travel to the picker screen as strings.
        for(Long id : itemsIds) {
            ids.add(String.valueOf(id));
        }
        params.put("PARAM_ITEMS_TO_ADD", ids);

        // A widget takes precedence; the screen is the target only when no widget was given.
        if(widget == null) {
            displayManager.showScreenForResult(Controller.ScreenID.LABEL_PICKER_SCREEN_ID, params, PICK_LABEL_REQUEST_CODE, screen);
        } else {
            displayManager.showScreenForResult(Controller.ScreenID.LABEL_PICKER_SCREEN_ID, params, PICK_LABEL_REQUEST_CODE, widget);
        }
    }

    /**
     * Compute the max size of the items to be uploaded (not pending for upload and local only)
     * @return the maximum items size int the given list
     */
    private long getMaxFileSizeToBeUploaded(Vector<Long> itemsIds, Table table) {
        // Items with an upload task already pending, or that are not local only, are ignored. A
        // result of 0 means no upload is needed and lets the caller skip the bandwidth saver.
        long maxSize = 0;
        for (Long itemId : itemsIds) {
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, table);
            if (!isUploadPending(itemId) && MediaMetadataUtils.isLocalOnlyItem(itemTuple)) {
                long size = itemTuple.getLongField(itemTuple.getColIndexOrThrow("size"));
                if (size > maxSize) {
                    maxSize = size;
                }
            }
        }
        return maxSize;
    }

    /**
     * Check if an upload task for the item has already been created
     * @param itemId the item LUID for which the check has to be done
     * @return true if an active upload task is found for this item, false if no active upload task is found
     */
    private boolean isUploadPending(Long itemId) {
        // Here we need to access the NetworkTaskExecutor to get the list of upload tasks

        NetworkTaskExecutor networkTaskExecutor = getNetworkTaskExecutor();
        // One task lookup per item, so the cost grows with the selection size.
        return (networkTaskExecutor.findItemUploadTask(itemId, refreshablePlugin.getSyncSource()) != null);
    }

    /**
     * Return the reference to the NetworkTaskExecutor object. The default implementation returns
     * the object from the controller.
     * @return the reference to the NetworkTaskExecutor object
     */
    protected NetworkTaskExecutor getNetworkTaskExecutor() {
        Controller controller = Controller.getInstance();
        return controller.getNetworkTaskExecutor();
    }

    private class HandlePromptLabelPickerThread extends Thread {

        /**
         * Volatile because the progress dialog's cancel callback sets it from another thread while
         * run() reads it.
         */
        private volatile boolean actionCancelled = false;
        private Vector<Long> itemsIds;
        private Screen screen;
        private String defaultName;
        private Widget widget;

        HandlePromptLabelPickerThread(Vector<Long> itemsIds, Screen screen, String defaultName) {
            this.itemsIds = itemsIds;
            this.screen = screen;
            this.defaultName = defaultName;
        }

        HandlePromptLabelPickerThread(Vector<Long> itemsIds, Widget widget, String defaultName) {
            // The screen is taken from the widget's container; the widget is kept so the picker
            // opens for it. A null widget throws here.
            this(itemsIds, (Screen) widget.getContainerUiScreen(), defaultName);
            this.widget = widget;
        }

        public void run() {
            // If there are more than PROGRESS_DIALOG_MIN_SIZE items to add, show a progress dialog
            int pdialogId = -1;
            if (itemsIds.size() > PROGRESS_DIALOG_MIN_SIZE) {
                pdialogId = displayManager.showProgressDialog(
                        screen,
                        localization.getLanguage("message_please_wait"),
                        new Runnable() {
                            public void run() {
                                actionCancelled = true;
                            }
                        });
            }

            Table metadata = refreshablePlugin.getMetadataTable();
            final long maxSize = getMaxFileSizeToBeUploaded(itemsIds, metadata);
            // If the user cancelled during the scan, the picker is never shown.
            if (!actionCancelled) {
                if(pdialogId >= 0) {
                    displayManager.dismissProgressDialog(screen, pdialogId);
                }
                // Items needing upload go through the bandwidth saver first; it gets the largest
                // size to compare against its limit, and the picker opens only if the task
                // continues.
                if(maxSize > 0) {
                    // Only if there is a need to upload data, use the bandwidth saver controller
                    BandwidthSaverController.ContinueTask continueAction = new BandwidthSaverController.ContinueTask() {
                        public void run(boolean bwsCheckWasNeeded) {
                            promptLabelPickerForItems(itemsIds, screen, widget, defaultName);
                        }

                        public boolean transfersItemsBiggerThan(long size) {
                            return (maxSize > size);
                        }
                    };
                    bandwidthSaverController.performTaskUnderBandwidthSaverControl(screen, continueAction, false, true, false);
                } else {
                    promptLabelPickerForItems(itemsIds, screen, widget, defaultName);
                }

            }
        }
    }

    public boolean allItemsBelongToLabel(Vector<Long> itemsIds, Label label) {
        // Returns true for an empty item list, since no query runs, and false on any failure. Each
        // item is queried on its own.
        Table labeslMembership = labels.getLabelsMemberShipTable();
        QueryResult qr = null;
        try {
            labeslMembership.open();
            int itemGuidIdx = labeslMembership.getColIndexOrThrow("item_guid");
            int labelIdIdx = labeslMembership.getColIndexOrThrow("label_id");

            for (String itemGuid : MediaMetadataUtils.getGuidsFromLuids(itemsIds, refreshablePlugin.getMetadataTable())) {

                QueryFilter qf = labeslMembership.createQueryFilter();
                qf.setValueFilter(itemGuidIdx, true, 0, itemGuid);
                qf.setValueFilter(labelIdIdx, true, 0, label.getId());

                try {
                    qr = labeslMembership.query(qf);
                    boolean hasMore = qr.hasMoreElements();

                    if (!hasMore) {
                        // The first item not found in the label ends the check.
                        return false;
                    }
                } finally {
                    qr.close();
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to check items label membership", ex);
            return false;
        } finally {
            try {
                // Close errors are ignored so they cannot replace the result already decided.
                labeslMembership.close();
            } catch (Exception ex2) {
            }
        }

        return true;
    }

}
