package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * Detects changes from the file's modification date and size (content) and from its name and
 * path (metadata).
 */
public class DefaultLocalUpdateDetectionPolicy implements LocalUpdateDetectionPolicy {

    /**
     * The content changed when the item's own modification date (which import and upload take
     * from the file) or the size differ from the ones stored. An undefined stored value counts as
     * a change.
     */
    @Override
    public boolean isFileContentUpdated(File file, Tuple item) {
        Long lastModified = MediaMetadataUtils.getItemLongValue("modification_date", item);
        Long size = MediaMetadataUtils.getItemSize(item);
        return lastModified == null || lastModified.longValue() != file.lastModified()
                || size == null || size.longValue() != file.length();
    }

    /**
     * The metadata changed when the stored name or local path differ from the file's.
     */
    @Override
    public boolean isFileMetadataUpdated(File file, Tuple item) {
        String name = MediaMetadataUtils.getItemStringValue("name", item);
        String path = MediaMetadataUtils.getItemPath(item);
        return !file.getName().equals(name) || !file.getPath().equals(path);
    }
}
