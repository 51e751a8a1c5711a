/*
 * Downloads an item's transcoded version when one is available and otherwise the item's remote
 * URL, without touching the stored local path.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

public class TranscodedItemDownloader extends ItemDownloader {

    public TranscodedItemDownloader(Tuple item, Table metadata, String tempDirectory, String targetDirectory, ItemMetadataRefresher itemMetadataRefresher) {
        super(item, metadata, tempDirectory, targetDirectory, itemMetadataRefresher);
    }

    @Override
    protected String getItemUrl() {
        // The refresher is consulted on every URL request; a null result or an unavailable version
        // makes the download fall back to the stored remote URL.
        TranscodedVersion transcodedVersion = itemMetadataRefresher.refreshItemTemporaryMetadata(item);
        if(transcodedVersion != null && transcodedVersion.isAvailable()) {
            return transcodedVersion.getPlaybackUrl();
        } else {
            return item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_remote_url"));
        }
    }

    @Override
    protected void updateLocalPath(String path) {
        // transcoded item downloads do not update the local path field
    }

    @Override
    protected String composeFileName() {
        // The item name is used unchanged, with nothing marking the file as transcoded.
        return getItemName();
    }

    @Override
    protected String composeTempFileName() {
        // always re-create the same temp file name
        return composeFullTempFileName();
    }
}
