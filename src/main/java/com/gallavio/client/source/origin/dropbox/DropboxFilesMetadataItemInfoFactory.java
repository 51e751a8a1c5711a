/*
 * Builds the list of labeled details shown for one file item of Dropbox origin. It appends file
 * name, size, last-modified time and origin taken from the item itself. It then looks the item's
 * key up in the Dropbox metadata table to append the Dropbox path, and ends with the published-to
 * info. Entries appear in the order of these calls.
 */
package com.gallavio.client.source.origin.dropbox;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.TupleUtils;

import java.util.ArrayList;
import java.util.List;

public class DropboxFilesMetadataItemInfoFactory implements MetadataItemInfoFactory {

    private static final String TAG_LOG = DropboxFilesMetadataItemInfoFactory.class.getSimpleName();

    private final OriginMetadata dropboxMetadata;

    public DropboxFilesMetadataItemInfoFactory(OriginMetadata dropboxMetadata) {
        this.dropboxMetadata = dropboxMetadata;
    }

    @Override
    public List<MetadataInfo> getMetadataInfo(Tuple item, String sourceDir, Localization localization) {
        List<MetadataInfo> infoList = new ArrayList<MetadataInfo>();
        TupleUtils.addFileNameInfo(item, infoList, localization);
        TupleUtils.addFileSizeInfo(item, infoList, localization);
        TupleUtils.addLastModifiedInfo(item, infoList, localization);
        TupleUtils.addOriginInfo(item, infoList, localization);
        // The item's key must be a Long; it is matched against metadata_item_id. An item with no
        // Dropbox row gets no path entry, and the published-to entry still follows.
        Tuple dropboxItem = dropboxMetadata.getItemWithMetadataId((Long) item.getKey());
        if(dropboxItem != null) {
            addDropboxPath(dropboxItem, infoList, localization);
        }
        TupleUtils.addPublishedToInfo(item, infoList, localization);
        return infoList;
    }

    /**
     * Any exception here, such as the row lacking the path column, is logged and leaves the list
     * without a path. A null or undefined path adds nothing.
     */
    private void addDropboxPath(Tuple tuple, List<MetadataInfo> infoList, Localization localization) {
        try {
            int path_col = tuple.getColIndexOrThrow(DropboxMetadata.DROPBOX_PATH);
            String mediaPath = tuple.getStringFieldOrNullIfUndefined(path_col);
            if (mediaPath != null) {
                MetadataInfo mediaPathInfo =
                        new MetadataInfo(DropboxMetadata.DROPBOX_PATH, localization.getLanguage("open_item_info_dropbox_path"), mediaPath);
                infoList.add(mediaPathInfo);
            }
        } catch(Exception ex) {
            Log.error(TAG_LOG, "Failed to add dropbox path info", ex);
        }
    }

}
