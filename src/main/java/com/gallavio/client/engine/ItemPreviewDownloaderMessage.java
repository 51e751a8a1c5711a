package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the preview of an item has been downloaded.
 */
public class ItemPreviewDownloaderMessage extends BusMessage {

    private final Long id;
    private final String path;
    private final String metadataName;

    /**
     * @param id the item id
     * @param path the local path of the preview (null if the download failed)
     * @param metadataName the name of the item's metadata table
     */
    public ItemPreviewDownloaderMessage(Long id, String path, String metadataName) {
        this.id = id;
        this.path = path;
        this.metadataName = metadataName;
    }

    public Long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getMetadataName() {
        return metadataName;
    }

    public boolean isDownloadSuccessful() {
        return path != null;
    }
}
