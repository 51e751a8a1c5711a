/*
 * Runs, typically off the UI thread, a one-shot refresh of a label cover image. It builds a
 * ThumbnailsProvider from the plugin's retriever and name provider, asks it for a remote preview
 * of the cover tuple, records the returned path in the tuple's preview_path column and the
 * plugin's metadata table, then hands the tuple's local thumbnails to the LabelCoverView.
 */
package com.gallavio.client.ui;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

public class HighQualityCoverManager implements Runnable{

    private static final String TAG_LOG = HighQualityCoverManager.class.getSimpleName();

    private RefreshablePlugin refreshablePlugin;
    private Tuple coverItem;
    private LabelCoverView labelCoverView;

    public HighQualityCoverManager(Tuple coverItem, RefreshablePlugin plugin, LabelCoverView labelCoverView) {
        this.coverItem = coverItem;
        this.refreshablePlugin = plugin;
        this.labelCoverView = labelCoverView;
    }

    @Override
    public void run() {
        // With a null cover item run does nothing, so the view keeps its current cover.
        if (coverItem != null) {
            ThumbnailsProvider thumbsProv = new ThumbnailsProvider(
                    this.refreshablePlugin.getSapiRemoteItemsRetriever(),
                    this.refreshablePlugin.getThumbnailsNameProvider(),
                    Controller.getInstance());

            String previewPath=thumbsProv.getRemotePreview(this.coverItem, this.refreshablePlugin.getMetadataTable());
            // A null or empty path leaves the tuple and table unchanged, but the cover is still
            // set below.
            if (previewPath != null && !previewPath.isEmpty()) {
                coverItem.setField(coverItem.getColIndexOrThrow("preview_path"), previewPath);
                // A failed table write is only logged at debug level; the in-memory tuple keeps
                // the new path and run still goes on to set the cover.
                try {
                    refreshablePlugin.getMetadataTable().update(coverItem);
                } catch (Exception exception) {
                    Log.debug(TAG_LOG, "Cannot update preview path");
                }
            }

            // Local thumbnails are read after the fetch, so the cover shows the preview just stored.
            ThumbnailsProvider.ThumbnailInfo thumbInfo = ThumbnailsProvider.getLocalThumbnails(coverItem);
            labelCoverView.setCover(thumbInfo);
        }
    }
}
