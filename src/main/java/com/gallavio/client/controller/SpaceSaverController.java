package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * The aim of this class is to collect statistics for multiple sources and to decide which item to delete
 * for each source in order to free up space.
 * 
 */
public class SpaceSaverController {

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes. All factors are int and the product still fits in an
     * int before widening to long.
     */
    public static final long CRITICAL_NOTIFICATION_MINIMUM_FREEABLE_SPACE = 100 * 1024 * 1024; // 100 Mb
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. This fits in an int, but another factor of 4 or
     * more would overflow before widening to long.
     */
    public static final long OLD_ITEMS_THRESHOLD_MILLIS = 7 * 24 * 60 * 60 * 1000; // 1 week
    private static final String TAG_LOG = SpaceSaverController.class.getSimpleName();
    
    /**
     * The list is stored as the caller passed it, so later changes to that list change which
     * sources are scanned.
     */
    private List<RefreshablePlugin> plugins;
    private DeleteStrategy deleteStrategy;

    /**
     * @return true if the app is in the low space condition
     */
    public boolean isLowSpace() {
        return PlatformFactory.isLowSpace();
    }

    public SpaceSaverController(List<RefreshablePlugin> plugins, DeleteStrategy deleteStrategy) {
        this.plugins = plugins;
        this.deleteStrategy = deleteStrategy;
    }

    /**
     * Scans only the single plugin looked up from the global plugin manager.
     */
    public SpaceSaverController(DeleteStrategy deleteStrategy) {
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        plugins.add(Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID));
        this.plugins = plugins;
        this.deleteStrategy = deleteStrategy;
    }
    
    /**
     * Delete the item copies on disk, but not metadata whether possible, in order to free up space 
     * @return statistics about the performed operations
     */
    public SpaceSaverInfo performCleanOperation() {
        List<SpaceSaverSourceStatistics> statistics = new Vector<SpaceSaverSourceStatistics>();
        
        // The monitor event is sent only when there is at least one source. An empty list yields
        // no event and an empty statistics list.
        if (!getPlugins().isEmpty()) {
            notifyMonitorOfCleanup();
        }

        // Iterate in all the supported sources
        for (RefreshablePlugin plugin : getPlugins()) {
            statistics.add(performCleanOperationOnSource(plugin));
        }
        
        // Recomputes statistics over every plugin after cleanup. The critical notification is
        // hidden once the remaining freeable space is no longer above the threshold.
        if (!isFreeableMemoryOverThreshold()) {
            hideLimitedSpaceNotification();
        }

        return new SpaceSaverInfo(statistics);
    }

    /**
     * Notify the monitor about the space saver action
     */
    private void notifyMonitorOfCleanup() {
        Controller controller = Controller.getInstance();
        String freeUpSpace = controller.getLocalization().getLanguage("monitor_tag_free_up_space");
        controller.getMonitor().sendEvent(freeUpSpace);
    }
    
    /**
     * @return statitics about the deletable items
     */
    public SpaceSaverInfo computeSpaceSaverInfo() {
        Vector<SpaceSaverSourceStatistics> statistics = new Vector<SpaceSaverSourceStatistics>();
        
        for (RefreshablePlugin plugin : getPlugins()) {
            statistics.add(computeSourceStatistics(plugin));
        }
        
        return new SpaceSaverInfo(statistics);
    }

    /**
     * Computes the statitics for the plugin specified.
     * @return statistics about the deletable items of the source with the specified plugin
     */
    protected SpaceSaverSourceStatistics computeSourceStatistics(
            RefreshablePlugin refreshablePlugin) {
        
        // Null when the plugin is null or building the query threw.
        QueryResult queryResult = performQueryOnPlugin(refreshablePlugin);
        SpaceSaverSourceStatistics statistics = null;
        
        try {
            statistics = computeStatisticsOfQueryResult(refreshablePlugin, queryResult);
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Query terminated for source " + refreshablePlugin.getTag() + " source statistics are:" + statistics);
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            if (queryResult != null) {
                queryResult.close();
            }
        }
        return statistics;
    }
    
    /**
     * Compute the statistics of the query result
     */
    private SpaceSaverSourceStatistics computeStatisticsOfQueryResult(
            RefreshablePlugin refreshablePlugin, QueryResult queryResult) {
        
        long size = 0;
        int count = 0;
        
        while (queryResult != null && queryResult.hasMoreElements()) {
            Tuple item = queryResult.nextElement();
            // Relies on "size" being in the projection set by performQueryOnPlugin. Otherwise this
            // throws on the first row.
            int itemSizeIndex = item.getColIndexOrThrow("size");
            size += item.getLongField(itemSizeIndex);
            count++;
        }
        
        // Example: rows of size 10, 20 and 30 give size 60 and count 3.
        return new SpaceSaverSourceStatistics(refreshablePlugin.getId(), size, count);
    }
    
    /**
     * Delete the copies on disk of the items found and empty the local path field of the items deleted.
     */
    private SpaceSaverSourceStatistics performCleanOperationOnSource(RefreshablePlugin plugin) {
        // Perform queries on each source
        long size = 0;
        int count = 0;
        QueryResult queryResult = performQueryOnPlugin(plugin);

        Table table = plugin.getMetadataTable();
        try {
            // The table is opened before the loop so that emptyPathField can update the matching
            // rows.
            table.open();

            // Iterate over the results of the query
            while (queryResult != null && queryResult.hasMoreElements()) {
                Tuple item = queryResult.nextElement();
                int itemSizeIndex = item.getColIndexOrThrow("size");
                int itemPathIndex = item.getColIndexOrThrow("item_path");
                String path = item.getStringField(itemPathIndex);

                // Perform delete strategy
                boolean success = deleteStrategy.deleteFile(plugin, path);

                // Only confirmed deletions count. A failed delete leaves item_path set, so the
                // item matches the query again next run.
                if (success) {
                    size += item.getLongField(itemSizeIndex);
                    count++;
                    emptyPathField(table, path);
                }
            }
        } catch (IOException e) {
            // An IOException ends the scan. The returned statistics hold only the items counted
            // before it, or zero if open failed.
            Log.error(TAG_LOG, "Unable to open table " + table.getName());
        } finally {
            // Each close has its own catch, so a failure closing the table does not skip closing
            // the cursor.
            try {
                table.close();
            } catch (Exception e) {
            }
            try {
                queryResult.close();
            } catch (Exception e) {
            }
        }

        return new SpaceSaverSourceStatistics(plugin.getId(), size, count);
    }

    /**
     * Empties the path field of the items having the given path.
     */
    protected void emptyPathField(Table table, String path) {
        // Clears every row matching the path, so several metadata rows sharing one local file all
        // lose the reference.
        Log.debug(TAG_LOG, "looking for path = " + path);
        // look for items with the same path and set their paths as ""
        QueryFilter f = new QueryFilter();
        f.setValueFilter(table.getColIndexOrThrow("item_path") , true,
                6, path);
        QueryResult qr = null;
        try {
            qr = table.query(f);
            // Updates are collected while reading the cursor and applied in a single bulk call
            // afterwards.
            Vector<Table.BulkOperation> operations = new Vector<Table.BulkOperation>();
            while (qr.hasMoreElements()) {
                Object key = qr.nextElement().getKey();
                Log.debug(TAG_LOG, "cleaning path of element " + key);
                Tuple x = table.createNewRow(key);
                x.setField(x.getColIndexOrThrow("item_path"), "");
                operations.add(table.new BulkOperation(1, x));
            }
            // Receives an empty list when no row matched.
            table.bulkOperations(operations);
        } catch (Exception ex) {
            // The failure is only logged. The caller has already counted the item as freed.
            Log.error(TAG_LOG, "error trying to clear local item paths on tuple");
        } finally {
            try {
                table.close();
            } catch (Exception e) {
            }
            try {
                // qr is still null if the query threw; the resulting exception from close is
                // caught here.
                qr.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Execute the conditions of the query
     */
    private QueryResult performQueryOnPlugin(RefreshablePlugin plugin) {
        // Returns null when the plugin is null or any step below throws, so callers get no cursor
        // in those cases.
        QueryResult queryResult = null;
        if (plugin != null) {
            try {
                
                Table table = plugin.getMetadataTable();
                QueryFilter f = new QueryFilter();
                // Item has a local copy
                f.setValueFilter(table.getColIndexOrThrow("item_path"), true, 6, 
                        "file://%");
                // Item is not dirty nor dirty content
                f.setValueFilter(table.getColIndexOrThrow("dirty"), true, 0, 0);
                f.setValueFilter(table.getColIndexOrThrow("dirty_content"), true, 0, 0);
                // Item is not deleted
                f.setValueFilter(table.getColIndexOrThrow("deleted"), true, 0, 0);
                // Item content has been uploaded to the server
                f.setValueFilter(table.getColIndexOrThrow("upload_content_status"), true, 0, MediaMetadata.ITEM_COMPLETELY_UPLOADED);
                // Item is in sync with the server
                f.setValueFilter(table.getColIndexOrThrow("guid"), true, 8, "NOT NULL");
                // Filter on the creation date against the old items timestamp
                f.setValueFilter(table.getColIndexOrThrow("creation_date"), true, 4, getOldItemsTimestamp());

                // Only these two columns are fetched. Any column read by a caller through
                // getColIndexOrThrow must be listed here.
                String[] projection = new String[] { "size", "item_path" };
                f.setProjection(projection);
                queryResult = table.query(f, true);

            } catch (Exception e) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Query terminated for source " + plugin.getTag() + " terminated with error: " + e.getMessage());
                }
            }
            
        }
        return queryResult;
    }

    private long getOldItemsTimestamp() {
        // Computed on each call. Example: now = 1,000,000,000,000 gives a cutoff of
        // 999,395,200,000.
        long oldItemsTimestamp = System.currentTimeMillis() - OLD_ITEMS_THRESHOLD_MILLIS; 
        return oldItemsTimestamp;
    }
    
    /**
     * Interface to define a delete strategy that can be applied to each item.
     *
     */
    public interface DeleteStrategy{
        /**
         * Returning true makes the controller add the item's size to the statistics and clear
         * item_path on every row with that path.
         */
        public boolean deleteFile(RefreshablePlugin plugin, String path);
    }

    /**
     * Shows the notification that low space condition was detected only if there is space 
     * over the threshold that can be cleaned up.  
     */
    public void handleLowSpaceSignal() {
        // Every call runs the statistics query on all plugins.
        if (isFreeableMemoryOverThreshold()) {
            showLimitedSpaceNotification();
        }
    }
    
    /**
     * Checks whether the freeable memory held by the app is over the threshold.
     */
    public boolean isFreeableMemoryOverThreshold() {
        // Strictly greater: exactly 104,857,600 freeable bytes does not count as over the
        // threshold.
        return computeSpaceSaverInfo().getSpace() > CRITICAL_NOTIFICATION_MINIMUM_FREEABLE_SPACE;
    }

    /**
     * Shows a notification warning about the lack of space for the app.
     */
    protected void showLimitedSpaceNotification() {
        Controller.getInstance().getNotificationController().showNotificationSpaceSaverCritical();
    }

    /**
     * Hides the notification if any
     */
    public void handleOkSpaceSignal() {
        hideLimitedSpaceNotification();
    }

    private void hideLimitedSpaceNotification() {
        Controller.getInstance().getNotificationController().hideNotification(NotificationController.NOTIFICATION_ID_SPACESAVER);
    }

    public List<RefreshablePlugin> getPlugins() {
        return plugins;
    }
    
}
