/*
 * Keeps one collection cell's download mark in step with the download monitor. The constructor
 * subscribes to download status change messages. Each message recomputes the mark for the holder's
 * current metadata id and pushes it to the holder's thumbnail view.
 */
package com.gallavio.android.activities.adapter;

import com.gallavio.client.collection.MetadataId;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

/**
 * Downloading collection cover mark updater.
 * The mark indicates if the collection item is scheduled to be downloaded or
 * downloaded right now.
 */
public class CollectionDownloadMarkUpdater implements BusMessageHandler {

    private final CollectionRVAdapter.CollectionViewHolder viewHolder;
    private final DownloadMonitor downloadMonitor;

    public CollectionDownloadMarkUpdater(CollectionRVAdapter.CollectionViewHolder viewHolder) {
        this.viewHolder = viewHolder;
        downloadMonitor = Controller.getInstance().getDownloadMonitor();

        // Registration happens in the constructor, so each new instance starts receiving messages
        // at once.
        BusService.registerMessageHandler(DownloadMonitor.DownloadsStatusChangedMessage.class, this);
    }

    public void update() {
        MetadataId metadataId = viewHolder.getMetadataId();
        // A holder with no metadata id is left untouched.
        if (metadataId != null) {
            ThumbnailView.DownloadMarkStatus mark;
            mark = ThumbnailView.DownloadMarkStatus.NONE;

            // A running download wins over a scheduled one; neither gives NONE.
            if (downloadMonitor.isDownloadRunning(metadataId)) {
                mark = ThumbnailView.DownloadMarkStatus.DOWNLOADING;
            } else if (downloadMonitor.isDownloadScheduled(metadataId)) {
                mark = ThumbnailView.DownloadMarkStatus.SCHEDULED_FOR_DOWNLOAD;
            }
            ThumbnailView thumbnailView = viewHolder.getThumbnailView();
            thumbnailView.updateDownloadMarkStatus(mark);
        }
    }

    @Override
    public void receiveMessage(BusMessage message) {
        update();
    }

    /**
     * Returns false, so the bus is not asked to deliver messages on a separate thread.
     */
    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
