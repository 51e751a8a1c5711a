package com.gallavio.client.engine;

import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.util.HashSet;
import java.util.Set;

/**
 * Acts on the upload status the server gives an item: the user is told once when an item is found
 * illicit or infected.
 */
public class ItemUploadStatusManager {

    private static final String TAG_LOG = ItemUploadStatusManager.class.getSimpleName();

    /** Items already reported, as "table:id:status". */
    private final Set<String> reported = new HashSet<String>();

    /**
     * @param id the item
     * @param uploadStatus its new upload status (a MediaMetadata.ITEM_* value)
     * @param metadata the table of the item
     * @param excludedMetadata the table of the items left out of the backup
     * @param syncSource the source of the item
     */
    public synchronized void manageItemUploadStatus(Long id, long uploadStatus, Table metadata,
            Table excludedMetadata, GallavioMediaSyncSource syncSource) {
        if (uploadStatus != MediaMetadata.ITEM_ILLICIT && uploadStatus != MediaMetadata.ITEM_INFECTED) {
            return;
        }
        String key = metadata.getName() + ":" + id + ":" + uploadStatus;
        if (!reported.add(key)) {
            return;
        }
        Tuple item = MediaMetadataUtils.retrieveItemTuple(id, metadata);
        String itemName = item != null ? MediaMetadataUtils.getFilename(item) : String.valueOf(id);
        Log.info(TAG_LOG, "Item " + id + " has upload status " + uploadStatus);
        if (uploadStatus == MediaMetadata.ITEM_ILLICIT) {
            BusService.sendMessage(new IllicitItemMessage(itemName));
        } else {
            BusService.sendMessage(new InfectedItemMessage(itemName, syncSource));
        }
    }
}
