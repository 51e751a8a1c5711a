package com.gallavio.client.source.metadata;

import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Vector;

/**
 * Brings the metadata of a source back in line with the files on the device, e.g. after a storage
 * was unmounted: items whose local file is gone lose their local path when they are on the server
 * and are removed otherwise; excluded items whose file is gone are removed.
 */
public class MediaMetadataIntegrityChecker {

    private static final String TAG_LOG = MediaMetadataIntegrityChecker.class.getSimpleName();

    private final MediaMetadata mediaMetadata;

    public MediaMetadataIntegrityChecker(MediaMetadata mediaMetadata) {
        this.mediaMetadata = mediaMetadata;
    }

    /**
     * Checks the digital life items.
     */
    public void checkMetadataIntegrity() {
        Table table = mediaMetadata.getMetadataTable();
        for (Tuple item : findItemsWithMissingFile(table)) {
            if (MediaMetadataUtils.isRemoteItem(item)) {
                Log.debug(TAG_LOG, "Local file missing, keeping remote item " + item.getKey());
                MediaMetadataUtils.restoreItemToRemote(item, table);
            } else {
                Log.debug(TAG_LOG, "Local file missing, removing item " + item.getKey());
                MediaMetadataUtils.removeItem(item.getKey(), table);
            }
        }
    }

    /**
     * Checks the excluded items.
     */
    public void checkExcludedMetadataIntegrity() {
        Table table = mediaMetadata.getExcludedMetadataTable();
        for (Tuple item : findItemsWithMissingFile(table)) {
            Log.debug(TAG_LOG, "Local file missing, removing excluded item " + item.getKey());
            MediaMetadataUtils.removeItem(item.getKey(), table);
        }
    }

    /**
     * Returns the local items of the table (file paths) whose file does not exist.
     */
    private Vector<Tuple> findItemsWithMissingFile(Table table) {
        Vector<Tuple> result = new Vector<Tuple>();
        QueryResult qr = null;
        try {
            table.open();
            qr = table.query();
            while (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                if (MediaMetadataUtils.isLocalItem(item)) {
                    String path = MediaMetadataUtils.getItemPath(item);
                    if (path != null && path.startsWith("/") && !new File(path).exists()) {
                        result.add(item);
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to check integrity of table " + table.getName(), ex);
        } finally {
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception e) {}
            }
            try {
                table.close();
            } catch (Exception e) {}
        }
        return result;
    }
}
