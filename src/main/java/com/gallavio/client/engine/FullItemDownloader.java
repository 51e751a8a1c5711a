package com.gallavio.client.engine;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

/**
 *  Downloads the full content of an item
 */
public class FullItemDownloader extends ItemDownloader {
    
    public FullItemDownloader(Tuple item, Table metadata,
            String tempDirectory, String targetDirectory,
            ItemMetadataRefresher itemMetadataRefresher) {
        super(item, metadata, tempDirectory, targetDirectory,
                itemMetadataRefresher);
    }

    @Override
    protected String getItemUrl() {
        // Yields null when the remote URL field is undefined on the item.
        return item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_remote_url"));
    }
    
    @Override
    protected void updateLocalPath(String localFilePath) {
        // A new row keyed on the item carries just the two changed fields into the update.
        Tuple updated = metadata.createNewRow(item.getKey());
        updated.setField(item.getColIndexOrThrow("item_path"), "file://" + localFilePath);
        updated.setField(item.getColIndexOrThrow("item_remote_dirty"), 0L);
        MediaMetadataUtils.updateItem(updated, metadata, false);
    }
    
    @Override
    protected String composeFileName() {
        return getItemName();
    }
    
    @Override
    protected String composeTempFileName() {
        return composeFullTempFileName();
    }
    
}
