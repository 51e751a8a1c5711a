/*
 * Downloads chosen collection items in the background and reports their progress to a
 * DownloadMonitor. download passes the work to the bandwidth saver controller, whose task callback
 * shows a toast and starts a DownloadThread. That thread first marks eligible items as scheduled,
 * then downloads them one at a time through a MetadataItemDownloader that shares a single
 * HttpDownloader. A fresh ProgressNotifier is attached for each item, and every item the thread
 * scheduled ends with a downloadCompleted event.
 */
package com.gallavio.client.collection;

import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ToastUtils;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.ui.Screen;
import com.gallavio.sapisync.source.util.HttpDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for downloading collection items. It also manages checking for
 * bandwidth saver mode and notifying the view about download progress by using
 * an instance of the {@link DownloadMonitor} class.
 */
public class CollectionItemsDownloader {
    private final HttpDownloader httpDownloader;
    private final DownloadMonitor downloadMonitor;
    private final BandwidthSaverController bandwidthSaverController;

    public CollectionItemsDownloader(HttpDownloader httpDownloader, DownloadMonitor downloadMonitor, BandwidthSaverController bandwidthSaverController) {
        this.httpDownloader = httpDownloader;
        this.downloadMonitor = downloadMonitor;
        this.bandwidthSaverController = bandwidthSaverController;
    }

    /**
     * Convenience constructor that takes the monitor and the bandwidth controller from the
     * Controller singleton.
     */
    public CollectionItemsDownloader() {
        this(new HttpDownloader(), Controller.getInstance().getDownloadMonitor(), Controller.getInstance().getBandwidthSaverController());
    }

    /**
     * positions are indices into collection. Downloading starts only when the controller invokes
     * run, and run ignores its boolean argument. The three trailing flags and the always-true size
     * check are passed to the controller unchanged.
     */
    public void download(final List<Integer> positions, final Collection collection, Screen fromScreen) {
        // Perform the task with bandwidth saver support
        bandwidthSaverController.performTaskUnderBandwidthSaverControl(fromScreen, new BandwidthSaverController.ContinueTask() {
            @Override
            public boolean transfersItemsBiggerThan(long itemSize) {
                return true;
            }

            @Override
            public void run(boolean cancelTransferThatRequireDataConnection) {
                downloadInternal(positions, collection);
            }
        }, true, false, false);
    }

    /**
     * The thread runs on its own, so download returns right after the toast is shown.
     */
    private void downloadInternal(List<Integer> positions, final Collection collection) {
        showDownloadingToast();
        new DownloadThread(positions, collection, httpDownloader, downloadMonitor).start();
    }

    private void showDownloadingToast() {
        ToastUtils.showToastMessageForLocalizationKey("save_to_device_toast");
    }

    /**
     * Adapts HttpDownloader callbacks into monitor events for one item id. totalSize is stored at
     * start so each progress event can pair bytes so far with the total, for example 250 of 1000.
     * downloadEnded does nothing, because completion is reported by DownloadThread.
     */
    private static class ProgressNotifier implements HttpDownloader.DownloadListener {
        long totalSize;
        final DownloadMonitor downloadMonitor;
        final MetadataId metadataId;

        public ProgressNotifier(DownloadMonitor downloadMonitor, MetadataId metadataId) {
            this.downloadMonitor = downloadMonitor;
            this.metadataId = metadataId;
        }

        public void downloadStarted(long totalSize) {
            this.totalSize = totalSize;
            downloadMonitor.downloadStarted(metadataId);
        }

        public void downloadProgress(long size) {
            Progress progress = new Progress(size, totalSize);
            downloadMonitor.downloadProgress(metadataId, progress);
        }

        public void downloadEnded(long size) {
        }
    }

    private static class DownloadThread extends Thread {
        final List<Integer> positions;
        final Collection collection;
        final HttpDownloader httpDownloader;
        final DownloadMonitor downloadMonitor;

        public DownloadThread(List<Integer> positions, Collection collection, HttpDownloader httpDownloader, DownloadMonitor downloadMonitor) {
            this.positions = positions;
            this.collection = collection;
            this.httpDownloader = httpDownloader;
            this.downloadMonitor = downloadMonitor;
        }

        /**
         * Works in two passes: all eligible items are scheduled first, then each is downloaded. An
         * item already scheduled or running is skipped, so positions [0,1] with item 1 running
         * downloads only item 0.
         */
        @Override
        public void run() {
            // Submit items to download
            List<Integer> itemsToDownload = new ArrayList<Integer>();
            for(Integer position : positions) {
                MetadataId metadataId = collection.getMetadataId(position);
                if(!downloadMonitor.isDownloadScheduled(metadataId) && !downloadMonitor.isDownloadRunning(metadataId)) {
                    downloadMonitor.downloadScheduled(metadataId);
                    itemsToDownload.add(position);
                }
            }

            MetadataItemDownloader downloader = new MetadataItemDownloader(httpDownloader);
            for(Integer position : itemsToDownload) {
                File file = null;
                MetadataId metadataId = collection.getMetadataId(position);
                // The listener on the shared HttpDownloader is replaced before each item, so
                // progress goes to the right id. This depends on items being downloaded one after
                // another.
                httpDownloader.setDownloadListener(new ProgressNotifier(downloadMonitor, metadataId));
                try {
                    MetadataItem metadataItem = collection.getMetadataItem(position);
                    // A null item or a RuntimeException leaves file null. The finally block still
                    // reports completion, so every id scheduled above receives a downloadCompleted
                    // call.
                    if(metadataItem != null)
                        file = downloader.download(metadataItem);
                } catch (RuntimeException e) {
                    // Move on to the next item; file stays null for this one
                } finally {
                    downloadMonitor.downloadCompleted(metadataId, file);
                }
            }
        }
    }
}
