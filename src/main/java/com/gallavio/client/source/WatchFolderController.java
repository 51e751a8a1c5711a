/*
 * Manages the device folders ("buckets") that the user can enable for automatic import, and
 * decides whether a newly seen picture or video is imported. Subclasses supply the bucket
 * extractors, the observers and the actual import. This base class merges the extractors' buckets
 * and leaves DCIM buckets out of the list, since isAutoImport treats them as always enabled. It
 * reads and writes enabled bucket ids and per-URI timestamps in the shared configuration reached
 * through Controller.getInstance(). initialize must run first, because it builds the extractors
 * and the bucket list the other methods use.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.monitor.UploadEventReporter;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.watchfolders.BucketExtractor;
import com.gallavio.client.watchfolders.WatchFolderBucket;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public abstract class WatchFolderController {
    private static final String TAG_LOG = WatchFolderController.class.getSimpleName();

    /**
     * Rebuilt by updateBucketEntries; it stays null until initialize runs, so
     * getAllWatchFolderBuckets returns null before then.
     */
    private List<WatchFolderBucket> bucketEntries;
    private Vector<BucketExtractor> bucketExtractors;

    protected abstract void initializeObservers();
    protected abstract Vector<BucketExtractor> generateBucketExtractors();
    public abstract void handleImportItem(String uri);
    public abstract void forceOnChange();

    public List<WatchFolderBucket> getAllWatchFolderBuckets() {
        return bucketEntries;
    }

    /**
     * The order matters: the extractors must exist before updateBucketEntries iterates them, and
     * the list is built before the observers start and forceOnChange runs the first change pass.
     */
    public void initialize() {
        initBucketExtractors();
        updateBucketEntries();
        initializeObservers();
        forceOnChange();
    }

    protected void initBucketExtractors() {
        bucketExtractors = generateBucketExtractors();
    }

    /**
     * An item is imported only when automatic import is on globally and the bucket is enabled;
     * each import is first reported as an executed gallery upload, and otherwise the call only
     * logs.
     */
    public void importPicture(WatchFolderBucket bucket, String uri) {
        Log.debug(TAG_LOG, "Import picture " + bucket + " " + uri);

        if (isGlobalAutoImport() && isAutoImport(bucket)) {
            reportNewAutoUpload();
            handleImportItem(uri);
        }
    }

    public void importVideo(WatchFolderBucket bucket, String uri) {
        Log.debug(TAG_LOG, "Import video " + bucket + " " + uri);

        if (isGlobalAutoImport() && isAutoImport(bucket)) {
            reportNewAutoUpload();
            handleImportItem(uri);
        }
    }

    private void reportNewAutoUpload() {
        UploadEventReporter.report(Controller.getInstance(),
                                   "gallery",
                                   UploadEventReporter.UploadPhase.EXECUTED,
                                   false);
    }

    private boolean isGlobalAutoImport() {
        return Controller.getInstance()
                         .getConfiguration()
                         .isAutomaticImportItemsIntoDigitalLife();
    }

    protected boolean isAutoImport(WatchFolderBucket bucket) {
        boolean isAutoImport = false;

        // Buckets whose id matches a DCIM bucket are enabled without checking the configuration;
        // any other bucket must appear in the configured auto-upload ids.
        List<Integer> alreadyMonitored = getAlreadyMonitored();
        if (alreadyMonitored.contains(bucket.getId())) {
            isAutoImport = true;
        } else {
            isAutoImport = Controller.getInstance()
                                     .getConfiguration()
                                     .getAutoUploadBucketIDs()
                                     .contains(bucket.getId());
        }

        return isAutoImport;
    }

    public void updateBucketEntries() {
        // The list is replaced rather than cleared, so a list obtained earlier from
        // getAllWatchFolderBuckets keeps its old contents.
        bucketEntries = new ArrayList<WatchFolderBucket>();

        List<Integer> alreadyMonitored = getAlreadyMonitored();

        for (BucketExtractor extractor : bucketExtractors) {
            for (WatchFolderBucket bucket : extractor.extractBucketList()) {
                // A bucket is skipped when an equal bucket was already added by an earlier
                // extractor or when its id matches a DCIM bucket, so the first extractor to report
                // a bucket wins.
                if (!bucketEntries.contains(bucket) &&
                    !alreadyMonitored.contains(bucket.getId()))
                {
                    bucketEntries.add(bucket);
                }
            }
        }

        sortBucketsByName();
    }

    private void sortBucketsByName() {
        Collections.sort(bucketEntries, new Comparator<WatchFolderBucket>() {
            @Override
            public int compare(WatchFolderBucket o1, WatchFolderBucket o2) {
                // Both names are lowercased, so "camera" sorts before "Downloads".
                String name1 = o1.getName().toLowerCase();
                String name2 = o2.getName().toLowerCase();

                return name1.compareTo(name2);
            }
        });
    }

    protected List<Integer> getAlreadyMonitored() {
        List<Integer> alreadyMonitored = new ArrayList<Integer>();

        for (String bucketName : Controller.getInstance().getMediaUtils().getDCIMBuckets()) {
            // Ids are derived as the hash code of the lowercased bucket name, so "Camera" and
            // "camera" give the same id.
            alreadyMonitored.add(bucketName.toLowerCase().hashCode());
        }

        return alreadyMonitored;
    }

    public List<Integer> getEnabledWatchFolderBucketsIds() {
        List<Integer> buckets = new ArrayList<Integer>();

        // With automatic import off globally, an empty list is returned even if ids are
        // configured.
        if (!isGlobalAutoImport()) {
            return buckets;
        }

        buckets = Controller.getInstance()
                            .getConfiguration()
                            .getAutoUploadBucketIDs();

        return buckets;
    }

    public void setAutoUploadForBucketEnabled(Integer bucketId, boolean enabled) {
        List<Integer> bucketIds = Controller.getInstance()
                                            .getConfiguration()
                                            .getAutoUploadBucketIDs();

        if (enabled) {
            bucketIds.add(bucketId);
        } else {
            // bucketId is an Integer, so remove(Object) drops that value rather than the element
            // at that index; the changed list is then written back through setAutoUploadBucketIDs.
            bucketIds.remove(bucketId);
        }

        Controller.getInstance()
                  .getConfiguration()
                  .setAutoUploadBucketIDs(bucketIds);
    }

    public void updateTimestampForUri(String uri, long timestamp) {
        Controller.getInstance()
                  .getConfiguration()
                  .setWatchFolderUpdateTimestamp(uri, timestamp);
    }

    public long getTimestampForUri(String uri) {
        return Controller.getInstance()
                         .getConfiguration()
                         .getWatchFolderUpdateTimestamp(uri);
    }

    /**
     * Hook for subclasses to call after forceOnChange; it refreshes only the gallery plugin.
     */
    protected void afterForceOnChange() {
        refreshGalleryPlugin();
    }

    private void refreshGalleryPlugin() {
        RefreshablePlugin galleryPlugin =
            Controller.getInstance()
                      .getRefreshablePluginManager()
                      .getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);

        Vector<RefreshablePlugin> refreshablePlugins = new Vector<RefreshablePlugin>();
        refreshablePlugins.add(galleryPlugin);

        // Starts the refresh trigger with a one-element list holding the gallery plugin.
        Controller.getInstance().getRefreshTrigger().start("push", refreshablePlugins, 1L);
    }
}
