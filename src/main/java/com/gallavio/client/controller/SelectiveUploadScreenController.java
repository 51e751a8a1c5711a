/*
 * Drives a screen where the user picks media items to upload, passing selection, search and back
 * handling to the view's own controller, which initScreen obtains from the widget built by
 * showWidgetPlatform. Most selection methods use that view without a null check, so initScreen
 * must run first. uploadSelectedItems resolves the selected ids against the excluded and main
 * metadata tables, orders them by creation date, takes the largest size and hands them to the
 * bandwidth saver. Its continue or cancel task starts an ImportItemsThread, which moves each item
 * into the main table, schedules thumbnail creation on a one-thread executor and starts an upload
 * with a 3G or Wi-Fi policy, between started and completed bus messages.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.ImportItemsCompletedMessage;
import com.gallavio.client.engine.ImportItemsStartedMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SelectiveUploadView;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

public abstract class SelectiveUploadScreenController implements ScreenController {
    
    private static final String TAG_LOG = "SelectiveUploadScreenController";
    
    protected SourcePlugin    sourcePlugin;
    protected Controller      controller;
    protected Localization    localization ;
    protected DisplayManager  displayManager;
    /**
     * Owned by this controller and shared by every ImportItemsThread it starts, which queue
     * thumbnail tasks here.
     */
    protected TaskExecutor    taskExecutor;
    
    /**
     * View associated to this screen controller
     */
    protected SelectiveUploadView selectiveUploadView;
    
    /**
     * The screen managed by this controller.
     */
    protected SelectiveUploadScreen screen;

    protected SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    protected TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }       
    
    /**
     * Creates a new SelectiveUploadScreenController
     */
    public SelectiveUploadScreenController(SelectiveUploadScreen screen, Controller controller, SourcePlugin sourcePlugin) {
        this.screen        = screen;     
        this.sourcePlugin  = sourcePlugin;
        this.controller    = controller;
        localization       = controller.getLocalization();
        displayManager     = controller.getDisplayManager();
        taskExecutor       = new TaskExecutor();
        
        // With one thread, queued thumbnail tasks do not run concurrently with each other.
        getTaskExecutor().setMaxThreads(1);
    }  
    
    public  void initScreen(boolean firstStartOfScreen) {       
        // showWidgetPlatform must return a SelectiveUploadView, or this cast throws
        // ClassCastException.
        selectiveUploadView = (SelectiveUploadView)showWidgetPlatform();
    }
    
    protected void setSelectiveUploadScreen(SelectiveUploadScreen screen) {
        this.screen = screen;
    }
    
    public void onPause() {
        if (selectiveUploadView!=null) {
            selectiveUploadView.pause();
        }
    }
    
    public void onResume(Screen screen) {
        // Replaces the stored screen with the resumed one, so later messages and hideScreen calls
        // target the current screen instance.
        setSelectiveUploadScreen((SelectiveUploadScreen) screen);
        if (selectiveUploadView!=null) {
            selectiveUploadView.resume();
        }
        controller.getDisplayManager().showLastCrouton();
    }
    
    public void onDestroy() {
        // The screen is cleared before the view is destroyed, so any later call that passes screen
        // passes null.
        setSelectiveUploadScreen(null);
        if (selectiveUploadView!=null) {
            selectiveUploadView.destroy();
        }
    }
    
    public  boolean onSearchPressed() {
        // Without a view the key press is reported as not consumed.
        return selectiveUploadView!=null ? selectiveUploadView.getController().onSearchPressed() : false;
    }
    
    public boolean supportsSearchFilter() {
        // Checks both the view and its controller, unlike the selection methods below, which
        // dereference them directly.
        return selectiveUploadView!=null && selectiveUploadView.getController()!=null ? selectiveUploadView.getController().supportsSearchFilter() : false;
    }
    
    /**
     * Throws NullPointerException if initScreen has not yet created the view.
     */
    public void selectAllItems() {
        selectiveUploadView.getController().selectAllItems();
    }
    
    public void unselectAllItems() {
        selectiveUploadView.getController().unselectAllItems();
    }
    
    public int countSelectedItems() {
        return selectiveUploadView.getController().getSelectedItemsCount();
    }
    
    public void cancelFilter() {
        selectiveUploadView.getController().cancelFilter();
    }
    
    public boolean isFilteredBySearch() {
        return selectiveUploadView.getController().isFilteredBySearch();
    }
    
    public void setMultiSelectEnabled(boolean enabled) {
        selectiveUploadView.getController().setMultiSelectEnabled(enabled);
    }
    
    /**
     * Exactly one illicit item shows the singular message, and only when its id is still found in
     * the excluded table. Two or more show the plural message without any lookup. Zero shows
     * nothing.
     */
    public void onNewSelectedIllicitItems() {
        int illicitItemsCount = selectiveUploadView.getController().getSelectedIllicitItemsCount();
        if (illicitItemsCount==1) {
            Vector<Long> selectedIllicitIds = selectiveUploadView.getController().getSelectedIllicitItemsIds();
            if (!selectedIllicitIds.isEmpty()) {
                Long itemId = selectedIllicitIds.firstElement();
                Table excludedMetadata = getSourcePlugin().getExcludedMetadataTable();
                Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, excludedMetadata);
                if (item!=null) {
                    String message = localization.getLanguageWithSource("illicit_item_share_error_long", getSourcePlugin().getTag());
                    controller.getDisplayManager().showMessage(screen, message);
                }
            }
        } else if (illicitItemsCount > 1) {
            String message = localization.getLanguageWithSource("illicit_items_share_error_long", getSourcePlugin().getTag());
            controller.getDisplayManager().showMessage(screen, message);
        }
    }
    
    /**
     * The excluded table is searched first, so if both tables hold the id, the excluded tuple is
     * returned.
     */
    protected Tuple retrieveItemById(Long itemId, Table metadata, Table excludedmetadata) {
        Tuple result = MediaMetadataUtils.retrieveItemTuple(itemId, excludedmetadata);
        if (result == null) {
            result = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
        }
        return result;
    }
    
    /**
     * Ids found in neither table are dropped, so the result can be shorter than the input; it
     * follows the collection's iteration order.
     */
    protected Vector<Tuple> retrieveItemsFromIds(Collection<Long> itemIds, Table metadata, Table excludedMetadata) {
        Vector<Tuple> result = new Vector<Tuple>();
        for (Long id : itemIds) {
            Tuple item = retrieveItemById(id, metadata, excludedMetadata);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }
    
    /**
     * Sorts ascending by the long value of the named column; a missing column makes
     * getColIndexOrThrow throw. Collections.sort is stable, so items with equal values keep their
     * lookup order.
     */
    protected void sortItemsByField(Vector<Tuple> items, final String field) {
        Collections.sort(items, new Comparator<Tuple>() {
            @Override
            public int compare(Tuple o1, Tuple o2) {
                Long l1 = o1.getLongField(o1.getColIndexOrThrow(field));
                Long l2 = o2.getLongField(o2.getColIndexOrThrow(field));
                return l1.compareTo(l2);
            }
        });
    }
    
    /**
     * Each tuple key is cast to Long; the result keeps the order of the items.
     */
    protected Vector<Long> retrieveIdsFromItems(Vector<Tuple> items) {
        Vector<Long> result = new Vector<Long>(items.size());
        for (Tuple t : items) {
            result.add((Long)t.getKey());
        }
        return result;
    }
    
    /**
     * Returns 0 for an empty vector; for sizes 300, 1200 and 50 it returns 1200.
     */
    protected long retrieveMetadataMaxSize(Vector<Tuple> items) {
        long result = 0;
        for (Tuple t : items) {
            if (t != null) {
                result = Math.max(result, t.getLongField(t.getColIndexOrThrow("size")).longValue());
            }
        }
        return result;
    }
    
    protected void executeUpload(Vector<Long> itemIds, long maxSize) {
        // Final copies let the anonymous tasks below capture the arguments.
        final Vector<Long> finalItemIds = itemIds;
        final long finalMaxSize = maxSize;
        
        // Run when the transfer may go ahead; upload3g carries whether the upload may use the
        // mobile network.
        BandwidthSaverController.ContinueTask startTask = new BandwidthSaverController.ContinueTask() {
            @Override
            public void run(boolean upload3g) {
                /// Schedule item upload
                new ImportItemsThread(upload3g, finalItemIds).start();
                // Hide the screen
                controller.getDisplayManager().hideScreen(screen);
            }

            @Override
            public boolean transfersItemsBiggerThan(long maxItemSize) {
                // Strictly greater: with finalMaxSize 5000 and maxItemSize 5000 this returns
                // false.
                return finalMaxSize > maxItemSize;
            }
        };

        BandwidthSaverController.CancelTask cancelTask = new BandwidthSaverController.CancelTask() {
            @Override
            public void run() {
                /// Schedule item upload over wifi only

                // Work on a copy of the selected ids
                Vector<Long> itemsIds = new Vector<Long>(finalItemIds);

                // Always passes false, so the upload gets the Wi-Fi policy in startItemsUpload.
                new ImportItemsThread(false, itemsIds).start();
                // Notify the user and hide the screen
                controller.getDisplayManager().showMessage(screen, localization.getLanguage("upload_will_take_place_upon_next_wifi"));
                controller.getDisplayManager().hideScreen(screen);
            }
        };

        BandwidthSaverController bsc = controller.getBandwidthSaverController();
        // The bandwidth saver decides whether startTask or cancelTask runs; the three boolean
        // flags are passed as they stand.
        bsc.performTaskUnderBandwidthSaverControl(screen, startTask, cancelTask, false, true, false);

    }
    
    protected Collection<Long> getSelectedItemsIds() {
        return selectiveUploadView.getController().getSelectedItemsIds();
    }
    
    /**
     * Both tables stay open for all lookups and are closed in finally even on failure, with close
     * errors ignored. If an open fails, the IOException is logged and nothing is handed to
     * executeUpload.
     */
    public void uploadSelectedItems() {
        Collection<Long> selectedItemsIds = getSelectedItemsIds();
        Table metadata = getSourcePlugin().getMetadataTable();
        Table excludedmetadata = getSourcePlugin().getExcludedMetadataTable();
        try {
            metadata.open();
            excludedmetadata.open();
            // Ids found in neither table are left out.
            Vector<Tuple> items = retrieveItemsFromIds(selectedItemsIds, metadata, excludedmetadata); 
            // Orders the upload by creation date, oldest first, before the ids are extracted.
            sortItemsByField(items, "creation_date");
            long maxSize = retrieveMetadataMaxSize(items);
            executeUpload(retrieveIdsFromItems(items), maxSize);
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to import items", ex);
        } finally {
            try {
                metadata.close();
            } catch (IOException e) {
                // ignore
            }
            try {
                excludedmetadata.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
    
    /**
     * The thread skips scheduling when this returns null, so an override can return null to create
     * no thumbnails.
     */
    protected CreateDigitalLifeThumbnailsTask createThumbnailsTask(Table table, Tuple item, SourcePlugin sourcePlugin) {
        return new CreateDigitalLifeThumbnailsTask(table, item, sourcePlugin);
    }
    
    /**
     * Performs the import and upload off the caller's thread; each instance handles one batch of
     * ids.
     */
    protected class ImportItemsThread extends Thread {

        private boolean           performUploadOn3g;
        private Vector<Long>      itemsIds;
        /**
         * Filled with the tuples queried in createParentFoldersForUploadingItemsLimited and read
         * by commit after the upload, to start file storage monitoring for them.
         */
        private Set<Tuple> itemsToAddMonitor;

        public ImportItemsThread(boolean performUploadOn3g, Vector<Long> itemsIds) {
            this.performUploadOn3g = performUploadOn3g;
            this.itemsIds = itemsIds;
            this.itemsToAddMonitor = new HashSet<Tuple>();
        }
        
        @Override
        public void run() {
            // to inform listening components we started the selective upload
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Starting selective upload");
            }
            // Listeners get the started message before any import work, and the matching completed
            // message in finally, even if import or upload start throws.
            BusService.sendMessage(new ImportItemsStartedMessage());
            try {
                // First of all import on the MLF the photos that will be uploaded
                Vector<Long> itemsIdsToUpload = importItemsToDigitalLife(itemsIds);
                // If any item was imported, only the imported ids are uploaded; if none was but
                // ids were given, the original ids are used. For example, 3 ids with none found in
                // the excluded table still upload all 3. Only an empty input skips the upload.
                if (itemsIdsToUpload.size() > 0 || itemsIds.size() > 0) {
                    startItemsUpload(performUploadOn3g, ((itemsIdsToUpload.size() > 0) ?itemsIdsToUpload : itemsIds));
                }
            } finally {
                BusService.sendMessage(new ImportItemsCompletedMessage());
            }
        }
        
        /**
         * An IOException on one item is logged and that item skipped. Any other exception reaches
         * the outer catch, which ends the loop and returns the ids imported so far.
         */
        private Vector<Long> importItemsToDigitalLife(Vector<Long> itemsIds) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "startItemSelectiveUpload");
            }
            Vector<Long> importedItemsIds = new Vector<Long>();
            Table metadata = getSourcePlugin().getMetadataTable();
            Table excludedMetadata = getSourcePlugin().getExcludedMetadataTable();
            try {
                metadata.open();
                excludedMetadata.open();
                for (Long itemId : itemsIds) {
                    try {
                        Long importedItemId = importItemToDigitalLife(itemId, excludedMetadata, metadata);
                        importedItemsIds.add(importedItemId);
                    } catch (IOException ex) {
                        Log.error(TAG_LOG, "Failed to import item: " + itemId, ex);
                    }
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to import items", ex);
            } finally {
                try {
                    metadata.close();
                } catch (IOException e) {
                    // ignore
                }
                try {
                    excludedMetadata.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            return importedItemsIds;
        }

        /**
         * Moves one item from the excluded table to the main table: it stamps last_modified with
         * the current time and, when an offline folder exists, sets it as the parent. Because
         * insert runs before delete, a failing insert leaves the item in the excluded table. A
         * thumbnail task is then queued on the shared executor.
         */
        protected Long importItemToDigitalLife(Long itemId, Table excludedMetadata, Table metadata) throws Exception {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Importing item into digital life: " + itemId);
            }
            Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, excludedMetadata);
            if (item == null) {
                throw new IOException("Item not found in excluded table: " + itemId);
            }
            long now = System.currentTimeMillis();
            // The column index comes from the main table but is applied to the tuple read from the
            // excluded table.
            item.setField(metadata.getColIndexOrThrow("last_modified"), now);
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item #" + itemId + " entered the user's digital life @ millisecond " + now);
            }
            Folder offlineFolder = getFolders().retrieveOfflineFolder();
            if (offlineFolder != null) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Item " + item.getKey() + " has been associated to the offline folder");
                }
                item.setField(metadata.getColIndexOrThrow("parent_folder_id"), offlineFolder.getId());
            }
            metadata.insert(item);
            excludedMetadata.delete(itemId);
            CreateDigitalLifeThumbnailsTask task = createThumbnailsTask(metadata, item, getSourcePlugin());
            if (task != null) {
                getTaskExecutor().scheduleTask(task);
            }
            // Returns the inserted tuple's key, which is collected as the id to upload.
            return (Long) item.getKey();
        }
        
        protected Folders getFolders() {
            return controller.getRefreshablePluginManager().getFoldersSource().getFolders();
        }

        private void startItemsUpload(boolean performUploadOn3g, Vector<Long> itemsIds) {
            // Starting upload
            if (getSourcePlugin().isMedia()) {//register the parent folders for uploading items
                // Only media sources collect tuples for monitoring; for others itemsToAddMonitor
                // stays empty.
                createParentFoldersForUploadingItems(itemsIds);
            }
            
            // true selects the 3G policy, false the Wi-Fi one; the cancel path always passes
            // false.
            BandwidthSaverController.NetworkTransferPolicy policy = performUploadOn3g? BandwidthSaverController.NetworkTransferPolicy.TRANSFER_POLICY_3G : BandwidthSaverController.NetworkTransferPolicy.TRANSFER_POLICY_WIFI;
            UploadAndNotifyTrigger uploadTrigger = new UploadAndNotifyTrigger(controller);
            UploadAndNotifyTrigger.ActionToPerformAfterUpload action = Objects.requireNonNull(uploadTrigger).new ActionToPerformAfterUpload(getSourcePlugin(), itemsIds){

                @Override
                protected void commit() {
                    // Runs after the upload: media sources start storage monitoring for the
                    // collected tuples, then the bandwidth saver is told no operations remain.
                    if (sourcePlugin.isMedia()) {
                        sourcePlugin.startFileStorageMonitorForItems(itemsToAddMonitor);
                    }
                    
                    // Uploads for the selective upload completed          
                    controller.getBandwidthSaverController().setOperationsNeeded(false);
                    
                }
            
            };
            
            uploadTrigger.start(policy, action);
            
        }
        
        private void createParentFoldersForUploadingItems(Vector<Long> itemsIds) {
            // Queries in batches of at most 100 ids; 250 ids give batches of 100, 100 and 50. With
            // exactly 200 ids the last call after the loop gets an empty vector. 100 ids or fewer
            // go straight through in one call.
            if (itemsIds.size() > 100) {
                Vector<Long> subkeys = new Vector<Long>(100);
                Enumeration elements = itemsIds.elements();
                while (elements.hasMoreElements()) {
                    subkeys.add((Long) elements.nextElement());
                    if (subkeys.size() >= 100) {
                        createParentFoldersForUploadingItemsLimited(subkeys);
                        subkeys = new Vector<Long>(100);
                    }
                }
                createParentFoldersForUploadingItemsLimited(subkeys);
            } else {
                createParentFoldersForUploadingItemsLimited(itemsIds);
            }
        }
    
        /**
         * Queries the main table for the batch with a four-column projection and adds each row to
         * itemsToAddMonitor. An IOException is logged and leaves the set partly filled.
         */
        private void createParentFoldersForUploadingItemsLimited(Vector<Long> itemsIds) {
            Table metadata = getSourcePlugin().getMetadataTable();
            QueryResult qr = null;
            try {
                metadata.open();
                QueryFilter qf = metadata.createQueryFilter(itemsIds);
                qf.setProjection(new String[]{"id", "name",
                            "size", "item_path"});

                qr = metadata.query(qf);
                while (qr.hasMoreElements()) {
                    Tuple tuple = qr.nextElement();
                    this.itemsToAddMonitor.add(tuple);
                }
                
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to compute parent folders for uploading items", ex);
            } finally {
                if (qr != null) {
                    // The query result is closed before its table.
                    qr.close();
                }
                try {
                    metadata.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        
    }
    
    public boolean onBackPressed() {
        // When the view controller does not consume the key, the screen is hidden. Either way the
        // press is reported as handled.
        if (!selectiveUploadView.getController().onBackPressed()) {
            displayManager.hideScreen(screen);
        }
        return true;
    }
    
    /**
     * Supplies the platform widget; initScreen casts it to SelectiveUploadView.
     */
    protected abstract Widget showWidgetPlatform();
    
    public boolean areAllItemsFromScreenSelected() {
        // Guards a null view controller but not a null view, so initScreen must have run.
        return selectiveUploadView.getController()==null ? false : selectiveUploadView.getController().areAllItemsSelected();
    }
    
     
     public boolean areSomeItemsFromScreenSelected() {
        return selectiveUploadView.getController()!=null && selectiveUploadView.getController().getSelectedItemsCount()>0;
    }
    
}
