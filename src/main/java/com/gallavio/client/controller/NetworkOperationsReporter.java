/*
 * Answers status questions about transfers: download counts come from the DownloadMonitor, whether
 * a download or upload is running comes from scanning the TaskExecutor's task list, and the
 * upload, server-error and device-error lookups query the metadata table of each media source
 * plugin. init must run before the download and task queries, since they use the collaborators it
 * stores. Each table query opens the table, runs one filter, and in finally closes the table and
 * then the result. An IOException in one plugin is caught, so the loop can move on to the next
 * plugin.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class NetworkOperationsReporter {

    private static final String TAG_LOG = NetworkOperationsReporter.class.getSimpleName();

    /**
     * Set only by init; createSourceLists reaches the registered source plugins through it.
     */
    private Controller controller;
    private DownloadMonitor downloadMonitor;
    private TaskExecutor  taskExecutor;

    public NetworkOperationsReporter () {
    }

    /**
     * Until this runs, the three fields are null, so the download and task queries and
     * searchForDeviceFullError(null) throw NullPointerException.
     */
    public void init(Controller controller, DownloadMonitor downloadMonitor, TaskExecutor taskExecutor) {
        this.controller = controller;
        this.downloadMonitor = downloadMonitor;
        this.taskExecutor = taskExecutor;
    }

    // DOWNLOAD
    public int getDownloadItemsSize() {
        // Reports 0 instead of the monitor's count whenever any registered media source has a row
        // matching the sync_status filter in searchForDeviceFullError; passing null makes that
        // method load the sources from the controller. E.g. 5 queued operations with one such row
        // gives 0, with no such row gives 5.
        return !searchForDeviceFullError(null) ? downloadMonitor.getTotalNumberOfOperations() : 0;
    }

    public boolean isDownloadSchedule() {
        // Unlike getDownloadItemsSize this skips the device error check, so it can be true while
        // that method returns 0.
        return downloadMonitor.getTotalNumberOfOperations() != 0;
    }

    public boolean isDownloadOccurring() {
        boolean downloading = false;
        // Only ItemDownloadToGalleryTask instances count; other task types in the executor are
        // skipped even when running.
        Vector<Task> tasks = taskExecutor.getTasks();
        for (Task t : tasks) {
            if (!(t instanceof ItemDownloadToGalleryTask)) {
                continue;
            }
            ItemDownloadToGalleryTask itemDownloadTask = (ItemDownloadToGalleryTask)t;
            if (taskExecutor.isRunning(itemDownloadTask)) {
                downloading = true;
                break;
            }
        }
        return downloading;
    }

    public ItemDownloadTask getCurrentItemInDownload() {
        Vector<Task> tasks = taskExecutor.getTasks();
        for (Task t : tasks) {
            if (!(t instanceof ItemDownloadToGalleryTask)) {
                continue;
            }
            ItemDownloadToGalleryTask itemDownloadTask = (ItemDownloadToGalleryTask) t;
            if (taskExecutor.isRunning(itemDownloadTask)) {
                // Returns the first running gallery download in executor order; null when none is
                // running, including when the task list is empty.
                return itemDownloadTask;
            }
        }
        return null;
    }

    public Map<Integer, ArrayList<Long>> getDownloadingList() {
        // Delegates straight to the monitor; no device error check is applied here, unlike
        // getDownloadItemsSize.
        return downloadMonitor.getDownloadingList();
    }

    // UPLOAD
    public List<Tuple> getUploadItems(List<SourcePlugin> sourcePlugins) {
        // Needs no init, since the sources come from the caller; items are gathered in source list
        // order, then row order.
        return getUploadItemsFromDB(sourcePlugins);
    }

    public boolean isUploadsOccurring() {
        boolean uploading = false;
        Vector<Task> tasks = taskExecutor.getTasks();
        for (Task t : tasks) {
            // Mirrors isDownloadOccurring but matches ItemUploadTask; true as soon as one running
            // upload task is found.
            if (!(t instanceof ItemUploadTask)) {
                continue;
            }
            ItemUploadTask itemUploadTask = (ItemUploadTask)t;
            if (taskExecutor.isRunning(itemUploadTask)) {
                uploading = true;
                break;
            }
        }
        return uploading;
    }

    public ItemUploadTask getCurrentItemInUpload() {
        Vector<Task> tasks = taskExecutor.getTasks();
        for (Task t : tasks) {
            if (!(t instanceof ItemUploadTask)) {
                continue;
            }
            ItemUploadTask itemUploadTask = (ItemUploadTask)t;
            if (taskExecutor.isRunning(itemUploadTask)) {
                // Returns the first running upload task in executor order, or null when none is
                // running.
                return itemUploadTask;
            }
        }
        return null;
    }

    public boolean isUploadSchedule(List<SourcePlugin> sourcePlugins) {
        boolean uploadSchedule = false;
        // Stops at the first media source with a matching row; non-media sources are never
        // queried, so a list without media sources gives false.
        for (SourcePlugin refreshablePlugin : sourcePlugins) {
            if (refreshablePlugin.isMedia()) {
                Table table = refreshablePlugin.getMetadataTable();
                QueryResult queryResult = null;
                try {
                    table.open();
                    QueryFilter queryFilter = table.createQueryFilter();
                    // Uses the same raw selection string as getUploadItemsFromDB; the two must be
                    // changed together to stay consistent.
                    queryResult = table.queryWithRawSelection(queryFilter,
                            "deleted != 1 AND upload_content_status IN (0, 3, 1, 4)");

                    if (queryResult.getCount() != 0) {
                        uploadSchedule = true;
                        break;
                    }
                } catch(IOException e) {
                    // An IOException only drops this source; the loop goes on to the next media
                    // source.
                    if (Log.isLoggable(Log.ERROR)) {
                        Log.error(TAG_LOG, "Error querying refreshablePlugin metadata", e);
                    }
                    //make sure it returns "false" since it is the default value
                    uploadSchedule = false;
                } finally {
                    try {
                        // The table is closed before the result, and a failure while closing the
                        // table is ignored, so the result still gets closed; queryResult stays
                        // null when open or the query threw.
                        table.close();
                    } catch (IOException ignored) {
                    }
                    if (queryResult != null) {
                        queryResult.close();
                    }
                }
            }
        }
        return uploadSchedule;
    }

    private List<Tuple> getUploadItemsFromDB(List<SourcePlugin> sourcePlugins) {
        List<Tuple> uploadItems = new ArrayList<>();
        for (SourcePlugin refreshablePlugin : sourcePlugins) {
            if (refreshablePlugin.isMedia()) {
                Table table = refreshablePlugin.getMetadataTable();
                QueryResult queryResult = null;
                try {
                    table.open();
                    QueryFilter queryFilter = table.createQueryFilter();
                    queryResult = table.queryWithRawSelection(queryFilter,
                            "deleted != 1 AND upload_content_status IN (0, 3, 1, 4)");

                    // Every matching row is appended to the shared list, so rows from earlier
                    // sources are kept when a later source fails.
                    while (queryResult.hasMoreElements()) {
                        Tuple item = queryResult.nextElement();
                        uploadItems.add(item);
                    }
                } catch(IOException e) {
                    Log.error(TAG_LOG, () -> "Error querying refreshablePlugin metadata", e);
                } finally {
                    try {
                        table.close();
                    } catch (IOException ignored) {
                    }
                    if (queryResult != null) {
                        queryResult.close();
                    }
                }
            }
        }
        return uploadItems;
    }

    public List<Tuple> getItemsWithServerFullError(List<SourcePlugin> sourcePlugins) {
        List<Tuple> itemsWithServerFullError = new ArrayList<>();
        for (SourcePlugin refreshablePlugin : sourcePlugins) {
            if (refreshablePlugin.isMedia()) {
                Table table = refreshablePlugin.getMetadataTable();
                QueryResult queryResult = null;
                // The column index is looked up before the try, so anything it throws escapes the
                // IOException handler and leaves this method.
                int syncStatusIdx = table.getColIndexOrThrow("sync_status");

                try {
                    table.open();
                    QueryFilter queryFilter = table.createQueryFilter();
                    // Narrows the query by the sync_status column through setValueFilter with
                    // arguments true, 0, 2; searchForDeviceFullError makes the same call with 4.
                    queryFilter.setValueFilter(syncStatusIdx, true, 0, 2);
                    queryResult = table.query(queryFilter);
                    while (queryResult.hasMoreElements()) {
                        Tuple item = queryResult.nextElement();
                        itemsWithServerFullError.add(item);
                    }
                } catch(IOException e) {
                    Log.error(TAG_LOG, () -> "Error querying refreshablePlugin metadata", e);
                } finally {
                    try {
                        table.close();
                    } catch (IOException ignored) {
                    }
                    if (queryResult != null) {
                        try {
                            // Here closing the result also swallows any Exception, while the
                            // upload queries call close without a try.
                            queryResult.close();
                        } catch (Exception ignored) {
                        }
                    }
                }

            }
        }
        return itemsWithServerFullError;
    }

    public boolean searchForDeviceFullError(List<SourcePlugin> refreshablePlugins) {
        boolean itemsWithDeviceFullError = false;
        
        if (refreshablePlugins == null) {
            // A null list means all sources registered with the controller's plugin manager, which
            // requires init to have run.
            refreshablePlugins = createSourceLists();
        }
        
        for (SourcePlugin refreshablePlugin : refreshablePlugins) {
            if (refreshablePlugin.isMedia()) {
                Table table = refreshablePlugin.getMetadataTable();
                QueryResult queryResult = null;
                int syncStatusIdx = table.getColIndexOrThrow("sync_status");

                try {
                    table.open();
                    QueryFilter queryFilter = table.createQueryFilter();
                    queryFilter.setValueFilter(syncStatusIdx, true, 0, 4);
                    queryResult = table.query(queryFilter);
                    // Only existence matters: the first row found in any media source ends the
                    // search with true.
                    if (queryResult.hasMoreElements()) {
                        itemsWithDeviceFullError = true;
                        break;
                    }
                } catch(IOException e) {
                    if (Log.isLoggable(Log.ERROR)) {
                        Log.error(TAG_LOG, "Error querying refreshablePlugin metadata", e);
                    }
                    // A query error counts as no match for this source, and the loop continues
                    // with the next one.
                    itemsWithDeviceFullError = false;
                } finally {
                    try {
                        table.close();
                    } catch (IOException ignored) {
                    }
                    if (queryResult != null) {
                        try {
                            queryResult.close();
                        } catch (Exception ignored) {
                        }
                    }
                }

            }
        }
        return itemsWithDeviceFullError;
    }

    protected List<SourcePlugin> createSourceLists() {
        // Collections.list drains the enumeration into a new ArrayList; because the method is
        // protected, a subclass can supply a different source list.
        return Collections.list(controller.getRefreshablePluginManager().getRegisteredSources());
    }
}
