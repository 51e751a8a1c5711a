/*
 * Turns user requests about the family hub into background tasks: posting items to it, removing an
 * item from it, and importing items from it into the user's account. Posting first checks whether
 * any selected item exists only on the device; if so, the request passes through the bandwidth
 * saver using the size of the largest such item. It then goes to an upload-and-notify trigger,
 * whose commitment either schedules the post or sends a permanent error notification. Removal and
 * import show a toast, schedule a task on the shared executor and, on success, refresh the
 * affected plugins through the controller's refresh trigger. Collaborators come from the
 * Controller or are injected, and protected factory methods let subclasses swap the trigger, the
 * bandwidth saver and the refresh trigger.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.family.ImportToMyAccountTask;
import com.gallavio.client.source.family.PostToFamilyTask;
import com.gallavio.client.source.family.RemoveFromFamilyTask;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Performs actions related to the Family Hub.
 *
 * Actions include posting items to the Family, removing items from the Family and
 * importing items in the Family to my Account.
 *
 */
public class FamilyHubActionHandler {

    private static final String TAG_LOG = FamilyHubActionHandler.class.getSimpleName();

    /**
     * Every post, remove and import task is scheduled on this executor; the one-argument
     * constructor supplies the controller's network executor.
     */
    TaskExecutor taskExecutor;

    private FamilyPlugin familyPlugin;
    Controller controller;
    private Configuration configuration;
    Localization localization;
    private Customization customization;
    DisplayManager displayManager;
    private RefreshablePluginManager refreshablePluginManager;


    /**
     * Pulls every collaborator from the controller; the family plugin comes from the same plugin
     * manager that is passed on.
     */
    public FamilyHubActionHandler(Controller controller) {
        this(controller.getRefreshablePluginManager().getFamilyPlugin(),
                controller, controller.getNetworkTaskExecutor(),
                controller.getDisplayManager(),
                controller.getRefreshablePluginManager(),
                controller.getConfiguration());
    }


    /**
     * Localization and customization are always read from the controller, while the other
     * collaborators are injected, so callers can pass substitutes for the plugin, executor,
     * display and configuration.
     */
    public FamilyHubActionHandler(FamilyPlugin familyPlugin,
            Controller controller,
            TaskExecutor taskExecutor,
            DisplayManager displayManager,
            RefreshablePluginManager refreshablePluginManager, Configuration configuration) {
        this.familyPlugin = familyPlugin;
        this.controller = controller;
        this.configuration = configuration;
        this.localization = controller.getLocalization();
        this.customization = controller.getCustomization();
        this.displayManager = displayManager;
        this.refreshablePluginManager = refreshablePluginManager;
        this.taskExecutor = taskExecutor;
    }

    /**
     * Posts the given items to the Family's FamilyWall.
     * @param itemsIds They payload for the post action.
     * @param refreshablePlugin The plugin the posted items belong to.
     * @param screen The screen the method is called from (used to actually post the items)
     */
    public void postItemsToFamilyHub(Vector<Long> itemsIds, RefreshablePlugin refreshablePlugin, Screen screen) {
        // The bandwidth-saver step runs only when at least one item is local-only and so has to be
        // uploaded before posting; otherwise posting starts directly.
        Table metadata = refreshablePlugin.getMetadataTable();
        if (isUploadNeeded(itemsIds, metadata)) {
            // Throws if the metadata table has no size column, before any item is inspected.
            int sizeIdx = metadata.getColIndexOrThrow("size");
            // Ends as the largest size among local-only items; items already on the server are
            // skipped because they are not transferred. Example: local-only items of 3 MB and 8 MB
            // plus a remote 50 MB item give maxSize 8 MB.
            long maxSize = 0;
            for (Long itemId : itemsIds) {
                Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
                if (MediaMetadataUtils.isLocalOnlyItem(itemTuple)) {
                    long size = itemTuple.getLongField(sizeIdx);
                    if (size > maxSize) {
                        maxSize = size;
                    }
                }
            }

            // Effectively final copy so the anonymous ContinueTask can read it.
            final long finalMaxSize = maxSize;
            BandwidthSaverController bandwidthSaverController = createBandwidthSaverController();
            BandwidthSaverController.ContinueTask continueTask = new BandwidthSaverController.ContinueTask() {
                @Override
                public void run(boolean bwsCheckWasNeeded) {
                    // The bwsCheckWasNeeded flag is not used; posting proceeds the same way either
                    // way.
                    postItemsToFamilyHubInternal(itemsIds, refreshablePlugin, screen);
                }

                @Override
                public boolean transfersItemsBiggerThan(long minSize) {
                    // Answered with the largest local-only size using a strict comparison: with
                    // maxSize 8 MB, a 5 MB threshold gives true and an 8 MB threshold gives false.
                    return finalMaxSize > minSize;
                }
            };

            // Posting resumes only from continueTask.run, whenever the bandwidth saver invokes it.
            bandwidthSaverController.performTaskUnderBandwidthSaverControl(screen, continueTask, false, true, false);
        } else {
            postItemsToFamilyHubInternal(itemsIds, refreshablePlugin, screen);
        }
    }

    /**
     * Returns at the first local-only item; an empty id vector yields false, so posting skips the
     * bandwidth check.
     */
    private boolean isUploadNeeded(Vector<Long> itemsIds, Table metadata) {
        for (Long itemId : itemsIds) {
            Tuple tuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
            if (MediaMetadataUtils.isLocalOnlyItem(tuple)) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "At least item id " + itemId + " needs to be uploaded on server");
                }

                // at least one item. No need to check further
                return true;
            }
        }
        return false;
    }

    private void postItemsToFamilyHubInternal(Vector<Long> itemsIds, RefreshablePlugin refreshablePlugin, Screen screen) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "postItemsToFamilyHub");
        }
        // Built up front with the plugin tag and item count; it is shown only once internalCommit
        // runs.
        final String message = localization.getLanguageWithNumber("family_wall_posting_toast", refreshablePlugin.getTag(), itemsIds.size());

        // Callbacks handed to the upload trigger: commit leads to scheduling the post,
        // commitAborted turns the failure into a notification.
        UploadAndNotifyTrigger.ActionCommitment commitment = new UploadAndNotifyTrigger.ActionCommitment() {
            @Override
            public void commit() {
                Runnable postToFamilyRunnable = () -> internalCommit();

                // The post is wrapped in a runnable and handed to the introduce-yourself helper,
                // which controls when internalCommit runs.
                IntroduceYourselfUtil.getNewInstance().showIntroduceYourselfForAction(
                        screen,
                        132,
                        postToFamilyRunnable);
            }

            void internalCommit() {
                // The toast appears only when posting is actually being scheduled, not when the
                // user first asks.
                displayManager.showMessage(screen, message);

                // Schedule posting in background task
                PostToFamilyTask postToFamilyTask = new PostToFamilyTask(itemsIds,
                        refreshablePlugin.getMetadataTable(),
                        controller.getConfiguration(),
                        localization,
                        refreshablePlugin.getTag());

                // Only the family plugin is refreshed on success, since that is where posted items
                // appear.
                postToFamilyTask.setTaskSucceededCallback(() -> triggerRefreshForFamilyPlugin());
                taskExecutor.scheduleTaskWithPriority(postToFamilyTask, 90, TaskType.TYPE_FAMILY_ACTION);
            }

            @Override
            public void commitAborted(boolean uploadsFailed, boolean uploadsPending) {
                // Text is assembled in two steps: a count-aware message containing the
                // ${ERROR_DETAIL} placeholder, then one of two detail strings substituted in. When
                // uploadsFailed is true, the upload-failed detail is chosen regardless of
                // uploadsPending.
                String detailedMessage = localization.getLanguageWithNumber(
                        "family_wall_posting_failed_notification_details",
                        refreshablePlugin.getTag(), itemsIds.size());
                String errorDetails = localization.getLanguage(
                        uploadsFailed ? "family_wall_posting_failed_notification_detail_upload_failed" :
                                "family_wall_posting_failed_notification_detail_upload_pending");
                detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", errorDetails);

                String action = localization.getLanguage("notification_action_family_wall_posting");
                ErrorNotification.newInstance(action, detailedMessage, ErrorNotification.PersistenceType.PERMANENT).send();
            }
        };

        // Created through the factory method so subclasses can substitute the trigger.
        UploadAndNotifyTrigger uploadAndNotifyTrigger = createUploadAndNotifyTrigger();
        // The action wraps the plugin, the ids and the commitment; start hands it to the trigger,
        // which drives the commitment callbacks.
        UploadAndNotifyTrigger.ActionToPerformAfterUpload action =
                uploadAndNotifyTrigger.createEmptyAction(refreshablePlugin, itemsIds, commitment);

        uploadAndNotifyTrigger.start(action);
    }

    protected UploadAndNotifyTrigger createUploadAndNotifyTrigger() {
        return new UploadAndNotifyTrigger(controller);
    }

    /**
     * Returns the controller's existing instance rather than building one; overridable for
     * substitution.
     */
    protected BandwidthSaverController createBandwidthSaverController() {
        return controller.getBandwidthSaverController();
    }

    /**
     * Removes the given item from the Family's FamilyWall.
     * @param itemId The id of the item to remove.
     * @param metadata The metadata table the item belongs to.
     * @param screen The screen the method is called from (used to actually remove the items)
     */
    public void removeFromFamilyHub(Long itemId, Table metadata, Screen screen) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "removeFromFamilyHub");
        }

        // Count is fixed at 1 because exactly one item is removed.
        String message = localization.getLanguageWithNumber("family_wall_removing_toast", 1);
        displayManager.showMessage(screen, message);

        // Schedule remove in background task
        RemoveFromFamilyTask removeFromFamilyTask = new RemoveFromFamilyTask(itemId,
                metadata, controller.getConfiguration(), localization, refreshablePluginManager);

        // Runs in order: delete the local row, refresh the family plugin, broadcast a bus message.
        // Refresh and broadcast still happen if the delete throws, because that exception is
        // caught and logged.
        removeFromFamilyTask.setTaskSucceededCallback(new Runnable() {
            @Override
            public void run() {
                try {
                    deleteItem();
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Error while deleting family item from table.");
                    e.printStackTrace();
                }

                triggerRefreshForFamilyPlugin();
                sendDeleteBusMessage();
            }

            // Always targets the family plugin's table, not the metadata argument of the outer
            // method; the table is closed in finally even if delete throws.
            private void deleteItem() throws Exception {
                Table familyMetadata = familyPlugin.getMetadataTable();
                familyMetadata.open();
                try {
                    familyMetadata.delete(itemId);
                } finally {
                    familyMetadata.close();
                }
            }

            private void sendDeleteBusMessage() {
                // Broadcasts a MetadataBusMessage about this item in the family table so
                // registered handlers, such as family view controllers, can update.
                BusMessage msg = new MetadataBusMessage(familyPlugin.getMetadataTable(),
                        familyPlugin, 2, null, itemId);
                Bus.getInstance().sendMessage(msg);
            }
        });

        taskExecutor.scheduleTaskWithPriority(removeFromFamilyTask, 90, TaskType.TYPE_FAMILY_ACTION);
    }

    /** Removes the given item from the Family's FamilyWall. */
    public void removeFromFamilyHub(Long itemId, Screen screen) {
        // Convenience overload using the family metadata table.
        removeFromFamilyHub(itemId, familyPlugin.getMetadataTable(), screen);
    }

    /**
     * Imports the given items to the owner's account.
     * @param itemsIds The ids of the items to import.
     * @param metadata The metadata table the items belong to.
     * @param screen The screen the method is called from (used to actually import the items)
     */
    public void importItemsToMyAccount(Vector<Long> itemsIds, Table metadata, Screen screen) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "importItemsToMyAccount");
        }

        // Items owned by the current user are dropped, since they already belong to the account.
        Vector<Long> filteredItemsIds = filterMyItems(itemsIds);

        String message;
        // Example: selecting 3 items that are all mine gives an empty filter result, a "mine"
        // toast with count 3 and no task. With 1 of the 3 mine, the toast counts 2 and only those
        // 2 are imported.
        if (filteredItemsIds.isEmpty()) {
            message = localization.getLanguageWithNumber("family_wall_importing_mine_toast", itemsIds.size());
        }
        else {
            message = localization.getLanguageWithNumber("family_wall_importing_toast", filteredItemsIds.size());
        }
        displayManager.showMessage(screen, message);

        if (!filteredItemsIds.isEmpty()) {
            // The folders source is optional; without it the task receives null folders.
            FoldersPlugin foldersPlugin = refreshablePluginManager.getFoldersSource();
            Folders folders = null;
            if (foldersPlugin != null) {
                folders = foldersPlugin.getFolders();
            }

            // Schedule import in background task
            ImportToMyAccountTask importToMyAccountTask = new ImportToMyAccountTask(
                    filteredItemsIds, metadata, configuration, localization, customization, refreshablePluginManager,
                    folders, displayManager);

            importToMyAccountTask.setTaskSucceededCallback(new Runnable() {
                @Override
                public void run() {
                    // On success, refreshes the plugins whose media types match the imported
                    // items, not the family plugin.
                    Vector<RefreshablePlugin> refreshablePlugins = getRefreshablePlugins(filteredItemsIds, metadata);
                    triggerRefreshForSources(refreshablePlugins);
                }
            });

            taskExecutor.scheduleTaskWithPriority(importToMyAccountTask, 90, TaskType.TYPE_FAMILY_ACTION);
        }
    }

    /**
     * Keeps input order. Ownership is checked against the family items metadata, whatever table
     * was passed to the import.
     */
    private Vector<Long> filterMyItems(Vector<Long> itemsIds) {
        Vector<Long> result = new Vector<Long>();
        String myUserId = configuration.getUserId();
        for (Long itemId : itemsIds) {
            if (!familyPlugin.getFamilyItemsMetadata().isOwnedBy(itemId, myUserId)) {
                result.add(itemId);
            }
        }
        return result;
    }

    /**
     * Imports the given items of the Family metadata table to the owner's account.
     */
    public void importItemsToMyAccount(Vector<Long> itemsIds, Screen screen) {
        importItemsToMyAccount(itemsIds, familyPlugin.getMetadataTable(), screen);
    }

    /**
     * Ask the Server if Family is enabled and the list of members.
     * Notifications of all the states are sent via Bus.
     */
    public void updateFamilyMembersAndEnabledStatus() {
        // Delegates to the FamilyHelper singleton; results arrive on the bus, not as a return
        // value.
        FamilyHelper.getInstance().updateFamilyMembersAndEnabledStatus();
    }

    /**
     * First collects distinct media types, then keeps each plugin whose SAPI media types include
     * any of them. Example: three items with two distinct types give a two-entry type list, and a
     * plugin listing either type is added once.
     */
    private Vector<RefreshablePlugin> getRefreshablePlugins(Vector<Long> itemsIds, Table metadata) {
        Vector<String> mediaTypes = new Vector<String>();

        for (Long itemId : itemsIds) {
            String mediaType = FamilyItemsMetadata.getItemMediaType(itemId, metadata);
            if (!mediaTypes.contains(mediaType)) {
                mediaTypes.add(mediaType);
            }
        }

        Enumeration<RefreshablePlugin> refreshablePlugins = controller.getRefreshablePluginManager().getRefreshablePlugins();

        Vector<RefreshablePlugin> result = new Vector<RefreshablePlugin>();
        while (refreshablePlugins.hasMoreElements()) {
            RefreshablePlugin refreshablePlugin = refreshablePlugins.nextElement();
            for (String mediaType : mediaTypes) {
                if (refreshablePlugin.getSapiMediaTypes().contains(mediaType)) {
                    if (!result.contains(refreshablePlugin)) {
                        result.add(refreshablePlugin);
                        break;
                    }
                }
            }
        }

        return result;
    }

    protected void triggerRefreshForFamilyPlugin() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "triggerRefreshForFamilyPlugin");
        }
        // The family plugin is wrapped in a one-element list to reuse the multi-source refresh
        // path.
        Vector<RefreshablePlugin> refreshablePlugins = new Vector<RefreshablePlugin>(1);
        refreshablePlugins.add(familyPlugin);

        triggerRefreshForSources(refreshablePlugins);
    }

    protected void triggerRefreshForSources(Vector<RefreshablePlugin> refreshablePlugins) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "triggerRefreshForSources");
        }
        // When the controller has no refresh trigger, the refresh is skipped without any error.
        RefreshTrigger refreshTrigger = getRefreshTrigger();
        if (refreshTrigger != null) {
            refreshTrigger.start("manual", refreshablePlugins, 1L);
        }
    }

    /**
     * Override point for substituting the refresh trigger.
     */
    protected RefreshTrigger getRefreshTrigger() {
        return controller.getRefreshTrigger();
    }
}
