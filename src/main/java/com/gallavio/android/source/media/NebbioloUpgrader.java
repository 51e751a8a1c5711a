package com.gallavio.android.source.media;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Vector;

public class NebbioloUpgrader {
    
    private static final String TAG_LOG = NebbioloUpgrader.class.getSimpleName();
    
    /**
     * The plugin being upgraded; any plugin that is not a MediaSourcePlugin passes through upgrade
     * with only a log line.
     */
    private SourcePlugin sourcePlugin;
    
    public NebbioloUpgrader(SourcePlugin plugin) {
        sourcePlugin = plugin;
    }
    
    public void upgrade() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Upgrading source " + sourcePlugin.getTag());
        }
        
        // Both passes need the media source's metadata table, and the first also needs its scan
        // directories, which is why the cast is required.
        if (sourcePlugin instanceof MediaSourcePlugin) {
            MediaSourcePlugin source = (MediaSourcePlugin)sourcePlugin;
            
            fixLocalItemsPath(source);
            
            fixItemsLastModifiedDate(source);
        }
    }

    /**
     * Fix the path of the local items in the metadata.
     * If one of the directories to scan is not a directory, no update is
     * applied.
     *
     * @param source MediaSourcePlugin
     */
    private void fixLocalItemsPath(MediaSourcePlugin source) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Fixing local items path for source " + source.getTag());
        }

        Table metadata = source.getMetadataTable();
            // Column indexes are resolved before the try block, so a missing column throws out of
            // this method instead of being logged by the catch below.
            int metadataNameIdx = metadata.getColIndexOrThrow ("name");
            int metadataSizeIdx = metadata.getColIndexOrThrow ("size");
            int metadataLocalPathIdx = metadata.getColIndexOrThrow ("item_path");

        Vector<String> directoriesToScan = source.getDirectoriesToScan();

        try {
            metadata.open();

            // Updates from every directory are queued here and written together after the whole
            // scan.
            Vector<Table.BulkOperation> bulkOperations = new Vector<Table.BulkOperation>();
            for (String dirPath : directoriesToScan) {
                File dir = new File(dirPath);
                // Returning here drops the updates already queued for earlier directories, since
                // they are applied only after the loop; the finally block still closes the table.
                if (!dir.isDirectory()) {
                    Log.error(TAG_LOG, dir + " is not a directory");
                    return;
                }

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Fixing local items path from directory: " + dirPath);
                }

                // Only the directory's direct entries are looked up, subdirectories included as
                // plain entries; nested contents are not visited.
                File[] files = dir.listFiles();
                for (File file : files) {
                    fixLocalItemPath(file, metadata, bulkOperations,
                            metadataNameIdx, metadataSizeIdx, metadataLocalPathIdx);
                }
            }
            
            if (!bulkOperations.isEmpty()) {
                metadata.bulkOperations(bulkOperations);
            }
            
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to fix local items path", ex);
        } finally {
            try {
                metadata.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Private method used by fixLocalItemsPath()
     *
     * @param file The file to fix if necessary
     * @param metadata The metadata table
     * @param bulkOperations Used to accumulate the update operations
     * @throws java.lang.Exception
     */
    private void fixLocalItemPath(final File file, Table metadata,
            Vector<Table.BulkOperation> bulkOperations,
            int metadataNameIdx, int metadataSizeIdx, int metadataLocalPathIdx) throws Exception {
        // Declared outside the try so that the finally block can close the result even when the
        // query throws.
        QueryResult qr = null;

        try {
                QueryFilter filter = metadata.createQueryFilter ();
                filter.setValueFilter(metadataNameIdx, true, 0, file.getName());
                filter.setValueFilter(metadataSizeIdx, true, 0, file.length());
                filter.setValueFilter(metadataLocalPathIdx, true, 1, "file://" + file.getPath());
                qr = metadata.query(filter);

                // Only the first matching row is repaired; any further matches for the same file
                // are left as they are.
                if (qr.hasMoreElements()) {
                    Tuple item = qr.nextElement();
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Found local item with wrong metadata " + file.getPath());
                    }
                    // The update row carries the matched key and only the new item_path value, and
                    // it is queued rather than written, so nothing changes until fixLocalItemsPath
                    // applies the batch.
                    Tuple data = metadata.createNewRow(item.getKey());
                    data.setField(metadataLocalPathIdx, "file://" + file.getPath());
                    Table.BulkOperation bo = metadata.new BulkOperation (1, data);
                    bulkOperations.add(bo);
                }
        } finally {
            if (qr != null) {
                qr.close();
            }
        }
    }
    
    /**
     * For the items whose local size matches the one recorded in metadata but
     * whose last modified date differs, update the last modified date in
     * metadata.
     * 
     * @param source MediaSourcePlugin
     */
    private void fixItemsLastModifiedDate(MediaSourcePlugin source) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Fixing items last modified date for source " + source.getTag());
        }
        
        Table metadata = source.getMetadataTable();
        QueryResult results = null;
        try {
            metadata.open();
            
            Vector<Table.BulkOperation> operations = new Vector<Table.BulkOperation>();
            
            StringBuffer where = new StringBuffer();
            where.append("item_path")
                 .append(" LIKE 'file://%'");

            results = metadata.query(
                null,
                null,
                where.toString(),
                null,
                null,
                null,
                null,
                null,
                null,
                true
            );
            
            if (results != null) {
                while (results.hasMoreElements()) {
                    Tuple item = results.nextElement();
                    fixItemLastModifiedDate(item, metadata, operations);
                }
            }
            
            if (!operations.isEmpty()) {
                metadata.bulkOperations(operations);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to upgrade metadata", ex);
        } finally {
            try {
                metadata.close();
            } catch (Exception e) {
            }
            
            // The query result is closed after the table, and even when the query or the bulk
            // write threw.
            if (results != null) {
                results.close();
            }
        }
    }
    
    /**
     * Queues a last_modified update for one row when its local file exists, has the recorded size
     * and has a different modification time. Example: recorded size 512 and last_modified 1000,
     * file now 512 bytes modified at 2000, so an update to 2000 is queued; if the file were 600
     * bytes, nothing would be queued. Rows whose file is missing are left alone.
     */
    private void fixItemLastModifiedDate(Tuple item, Table metadata, Vector<Table.BulkOperation> operations) throws Exception {
    
        String itemPath = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
        
        // Extract the path from the metadata. It has form file://path/to/file.
        itemPath = itemPath.substring("file://".length());
        
        File localItem = new File(itemPath);
        if (localItem.exists()) {
            int lastModifiedIndex = item.getColIndexOrThrow("last_modified");
            int sizeIndex = item.getColIndexOrThrow("size");
            
            long localLastModified = localItem.lastModified();
            long localSize = localItem.length();
            
            long metadataLastModified = item.getLongField(lastModifiedIndex);
            long metadataSize = item.getLongField(sizeIndex);
            if (localLastModified != metadataLastModified && localSize == metadataSize) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Updating last modified date for item: " + itemPath);
                }
                // The update row holds the item's key and only the new last_modified value; the
                // caller writes all queued rows in one batch.
                Tuple updatedItem = metadata.createNewRow(item.getKey());
                updatedItem.setField(lastModifiedIndex, localLastModified);
                Table.BulkOperation bulkUpdate = metadata.new BulkOperation(1, updatedItem);
                operations.add(bulkUpdate);
            }
        }
    }
}
