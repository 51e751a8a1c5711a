/*
 * Background task that rebuilds the thumbnail and the preview for one media row and writes the
 * resulting paths back to its table. It regenerates the thumbnail only when the stored path is
 * empty, points to a provider, or names an excluded file, but it builds the preview on every run.
 * Both images come from the refreshable plugin when it is a ThumbnailsFactory. Any exception is
 * logged rather than thrown out of run.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.ThumbnailsFactory;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

public class CreateDigitalLifeThumbnailsTask extends BasicTask {

    private static final String TAG_LOG = CreateDigitalLifeThumbnailsTask.class.getSimpleName();

    private Table table;
    private Tuple item;
    private final RefreshablePlugin refreshablePlugin;

    public CreateDigitalLifeThumbnailsTask(Table table,
                                           Tuple item,
                                           RefreshablePlugin refreshablePlugin) {
        this.table = table;
        this.item = item;
        this.refreshablePlugin = refreshablePlugin;
    }

    @Override
    public void run() {
        try {
            // Reads the current thumbnail path, which may be null when the column is undefined;
            // getColIndexOrThrow throws if the tuple has no such column.
            String thumbPath = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("thumbnail_path"));

            ThumbnailCreationInfo thumbnailCreationInfo = new ThumbnailCreationInfo(thumbPath);
            // Both infos start with the current path, so a thumbnail that is not recreated keeps
            // that starting info.
            ThumbnailCreationInfo previewCreationInfo = new ThumbnailCreationInfo(thumbPath);

            // if the thumbnail is missing, is a provider thumbnail or is an excluded one,
            // it is recreated
            if (StringUtil.isNullOrEmpty(thumbPath) || thumbPath.startsWith("provider://") || thumbPath.contains("_excluded")) {
                thumbnailCreationInfo = createThumbnail(item, thumbnailCreationInfo);
            }

            previewCreationInfo = createPreview(item, previewCreationInfo);

            // Builds a fresh row carrying only the item's key, so it holds just the fields set
            // below.
            Tuple updated = table.createNewRow(item.getKey());
            // The thumbnail path and aspect ratio are written only when the path is non-empty, so
            // a failed creation leaves the stored thumbnail fields out of the update row.
            if (StringUtil.isNotNullNorEmpty(thumbnailCreationInfo.getFilePath())) {
                updated.setField(updated.getColIndexOrThrow("thumbnail_path"), thumbnailCreationInfo.getFilePath());
                // The aspect ratio is optional because some tables lack that column.
                if (updated.containsColumn("thumbnail_aspect_ratio")) {
                    updated.setField(updated.getColIndexOrThrow("thumbnail_aspect_ratio"),
                                     thumbnailCreationInfo.getDatabaseAspectRatioInfo());
                }
            }
            // createPreview returns null for plugins that are not a ThumbnailsFactory, hence the
            // null check.
            if (previewCreationInfo != null && StringUtil.isNotNullNorEmpty(previewCreationInfo.getFilePath())) {
                updated.setField(updated.getColIndexOrThrow("preview_path"), previewCreationInfo.getFilePath());
            }

            MediaMetadataUtils.updateItem(updated, table);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update media metadata", ex);
        }
    }

    @Override
    public String getId() {
        // The task id is the tuple's string form, so two tasks for equal tuples report the same
        // id.
        return item.toString();
    }

    /**
     * Returns null when the plugin cannot create thumbnails, and returns the plugin's result
     * otherwise.
     */
    protected ThumbnailCreationInfo createThumbnail(Tuple item, ThumbnailCreationInfo thumbnailCreationInfo) {
        if (refreshablePlugin instanceof ThumbnailsFactory) {
            return ((ThumbnailsFactory) refreshablePlugin).createThumbnail(item, true, thumbnailCreationInfo);
        } else {
            return null;
        }
    }

    protected ThumbnailCreationInfo createPreview(Tuple item,
                                                  ThumbnailCreationInfo thumbnailCreationInfo) {
        if (refreshablePlugin instanceof ThumbnailsFactory) {
            return ((ThumbnailsFactory) refreshablePlugin).createPreview(item, false, thumbnailCreationInfo);
        } else {
            return null;
        }
    }
}
