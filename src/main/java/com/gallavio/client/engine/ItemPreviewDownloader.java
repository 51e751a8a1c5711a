/*
 * Downloads an item's preview image. The URL comes from the preview_remote_url column and the file
 * is named from the item id with the thumb_preview pattern. Partial files are never resumed, and
 * on success the path is stored in the preview_path column and announced on the bus with the item
 * key and the metadata table's name.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.Bus;

public class ItemPreviewDownloader extends ItemDownloader {

    private String metadataName;

    public ItemPreviewDownloader(Tuple item, Table metadata,
            String tempDirectory, String targetDirectory,
            ItemMetadataRefresher itemMetadataRefresher) {

        super(item, metadata, tempDirectory, targetDirectory, itemMetadataRefresher);
        this.metadataName = metadata.getName();
    }

    @Override
    public String download() {
        String path = super.download();
        // The message goes out only after a successful download, and item is read afterwards, so
        // it reflects any refreshed tuple.
        if (path!=null && item!=null) {
            // We send a message to the Bus to store the local path
            Bus.getInstance().sendMessage(
                    new ItemPreviewDownloaderMessage((Long)item.getKey(), path, metadataName));

        }
        return path;
    }

    /**
     * Returning false makes each attempt open the temp file without appending and download from
     * byte 0.
     */
    @Override
    protected boolean supportsResume() {
        return false;
    }

    @Override
    protected String getItemUrl() {
        int col = item.getColIndexOrThrow("preview_remote_url");
        return item.getStringFieldOrNullIfUndefined(col);
    }

    @Override
    protected void updateLocalPath(String path) {
         // Update the metadata with the new path
        Tuple updated = metadata.createNewRow(item.getKey());
        int col = item.getColIndexOrThrow("preview_path");
        updated.setField(col, "file://" + path);
        MediaMetadataUtils.updateItem(updated, metadata, false);
    }

    @Override
    protected String composeFileName() {
        return composePreviewFileName();
    }

    @Override
    protected String composeTempFileName() {
        return composePreviewTempFileName();
    }
}
