/*
 * Reacts to committed item metadata by creating a thumbnail and, for imported items, a preview,
 * then saving their paths on the item's row. Nothing happens unless the file content changed and a
 * ThumbnailsFactory was supplied. Each factory call receives a ThumbnailCreationInfo and returns
 * the info to use from then on. The file path in that returned info decides which columns are
 * written before MediaMetadataUtils.updateItem stores the row.
 */
package com.gallavio.client.source;

import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

public class CreateThumbnailsCallback implements LocalItemMetadataFiller.MetadataCommittedCallback {

    private ThumbnailsFactory thumbnailsFactory;

    public CreateThumbnailsCallback(ThumbnailsFactory thumbnailsFactory) {
        this.thumbnailsFactory = thumbnailsFactory;
    }

    @Override
    public void metadataCommitted(Tuple item, Table table, boolean itemImported, boolean fileContentUpdated) {
        if (fileContentUpdated && thumbnailsFactory != null) {
            String thumbnailPath = null;
            String previewPath = null;
            // Both infos start with a null path, so a skipped step, such as the preview for items
            // that are not imported, leaves nothing to write.
            ThumbnailCreationInfo thumbnailCreationInfo = new ThumbnailCreationInfo(thumbnailPath);
            ThumbnailCreationInfo previewCreationInfo = new ThumbnailCreationInfo(previewPath);
            
            // we will get thumb from mediaprovider only when the item is not imported
            if (itemImported) {
                thumbnailCreationInfo = thumbnailsFactory.createThumbnail(item, itemImported, thumbnailCreationInfo);
                previewCreationInfo = thumbnailsFactory.createPreview(item, itemImported, previewCreationInfo);
            } else {
                thumbnailCreationInfo = thumbnailsFactory.createThumbnailFromMediaProvider(item, thumbnailCreationInfo);
                // A null or empty path from the media provider is the signal to fall back to the
                // factory's own thumbnail creation.
                if (StringUtil.isNullOrEmpty(thumbnailCreationInfo.getFilePath())) {
                    // We cannot get a thumbnail from the MediaProvider so let's create it ourself
                    thumbnailCreationInfo = thumbnailsFactory.createThumbnail(item, itemImported, thumbnailCreationInfo);
                }
            }

            // Only the thumbnail and preview fields are written, on a fresh row with the item's key
            Tuple itemToUpdate = table.createNewRow(item.getKey());
            // The aspect ratio is written only together with a thumbnail path. If neither path is
            // set, the update still runs with a row that holds just the key.
            if (StringUtil.isNotNullNorEmpty(thumbnailCreationInfo.getFilePath())) {
                itemToUpdate.setField(itemToUpdate.getColIndexOrThrow("thumbnail_path"), thumbnailCreationInfo.getFilePath());
                itemToUpdate.setField(itemToUpdate.getColIndexOrThrow("thumbnail_aspect_ratio"), thumbnailCreationInfo.getDatabaseAspectRatioInfo());
            }
            if (StringUtil.isNotNullNorEmpty(previewCreationInfo.getFilePath())) {
                itemToUpdate.setField(itemToUpdate.getColIndexOrThrow("preview_path"), previewCreationInfo.getFilePath());
            }
            MediaMetadataUtils.updateItem(itemToUpdate, table);
        }
    }

}
