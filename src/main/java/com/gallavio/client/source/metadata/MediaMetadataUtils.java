/*
 * Static helpers that read, write and classify rows of a media metadata table held as Tuple
 * objects. Most storage helpers open the given Table, do one insert, update, delete or query, and
 * close the table and any QueryResult in a finally block. Failures are logged and turned into
 * false, null, zero or an empty vector rather than thrown. Classification helpers read columns
 * such as item_path, guid, upload_content_status and origin to tell local, remote, owned or
 * imported items apart. Several helpers build on others: removeItem reads the row before deleting
 * its files, the luid/guid lookups loop over single-row queries, and digital-life removal moves
 * local rows into a second table.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.client.controller.Controller;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * A class with utility static methods for metadata
 */
public class MediaMetadataUtils {

    /**
     * Log tag used by every message written from these helpers.
     */
    private static final String TAG_LOG = MediaMetadataUtils.class.getSimpleName();

    /**
     * Maps server error codes to MediaMetadata upload-status constants; it is filled once by the
     * static block and afterwards only read through getUploadStatusFromSapiErrorCode.
     */
    private static final HashMap<String, Long> sapiErrorCodeToUploadStatus =
                new HashMap<String, Long>();

    // Maximum number of keys queried at once
    private static final int IN_SIZE_LIMIT = 100;

    static {
        // Only three codes are mapped; any other code looks up to null.
        sapiErrorCodeToUploadStatus.put("MED-1016", MediaMetadata.ITEM_ILLICIT);
        sapiErrorCodeToUploadStatus.put("MED-1017", MediaMetadata.ITEM_NOT_YET_VALIDATED);
        sapiErrorCodeToUploadStatus.put("MED-1021", MediaMetadata.ITEM_INFECTED);
    }

    /**
     * Inserts the tuple and reports success. Any exception from open or insert is logged and
     * yields false, while the close in finally runs regardless and its IOException is ignored, so
     * it cannot change the result.
     */
    public static boolean addItem(Tuple item, Table table) {
        boolean result = true;
        try {
            table.open();
            table.insert(item);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add item to table", ex);
            result = false;
        } finally {
            try {
                table.close();
            } catch (IOException ex) {
            }
        }
        return result;
    }

    /**
     * Same as the three-argument form with notifyObservers set to true.
     */
    public static boolean updateItem(Tuple item, Table table) {
        return updateItem(item, table, true);
    }

    /**
     * notifyObservers is passed straight to Table.update; fixAndGetItemSize passes false for its
     * size correction. Errors behave as in addItem: logged, false returned, table still closed.
     */
    public static boolean updateItem(Tuple item, Table table, boolean notifyObservers) {
        boolean result = true;
        try {
            table.open();
            table.update(item, notifyObservers);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update item to table", ex);
            result = false;
        } finally {
            try {
                table.close();
            } catch (IOException ex) {
            }
        }
        return result;
    }

    /**
     * Reads the row first because the thumbnail and preview paths are only known from it, deletes
     * those files, then deletes the row by key.
     */
    public static boolean removeItem(Object itemKey, Table table) {
        boolean result = true;
        try {
            // retrieveItemTuple opens and closes the table itself, so it runs before the open
            // below. If no row exists it returns null, and removeItemThumbnail then fails inside
            // its own catch, which only logs, so the row delete still goes ahead.
            Tuple item = retrieveItemTuple(itemKey, table);
            removeItemThumbnail(item, "thumbnail_path");
            removeItemThumbnail(item, "preview_path");
            // Opened only after the lookup has already closed the table again.
            table.open();
            table.delete(itemKey);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to remove item from table: " + itemKey, ex);
            result = false;
        } finally {
            try {
                table.close();
            } catch (IOException ex) {
            }
        }
        return result;
    }

    /**
     * Returns the item's size, preferring the length of the local file when one exists, and writes
     * that length back when it disagrees with the stored size.
     */
    public static long fixAndGetItemSize(Tuple item, Table metadata) {
        // Start from the stored size so that, with no local path or a missing file, the metadata
        // value is returned unchanged.
        long sizeFromMetadata = item.getLongField(item.getColIndexOrThrow("size"));
        long sizeFromFileSystem = sizeFromMetadata;
        String localPath = getItemPath(item);
        if (StringUtil.isNotNullNorEmpty(localPath)) {
            File localFile = new File(localPath);
            if (localFile.exists()) {
                // Example: stored size 1000 and a file of 1024 bytes on disk, so 1024 is written
                // into the caller's tuple and into the table, and 1024 is returned.
                sizeFromFileSystem = localFile.length();
                if (sizeFromFileSystem != sizeFromMetadata) {
                   if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Local file size and metadata mismatch [sizeFromMetadata=" + sizeFromMetadata +
                                          ", sizeFromFileSystem=" + sizeFromFileSystem + "] updating metadata");
                    }
                    item.setField(item.getColIndexOrThrow("size"), sizeFromFileSystem);
                    // The table update uses a new row carrying only the key and the new size,
                    // rather than the whole passed tuple.
                    Tuple updatedTuple = metadata.createNewRow(item.getKey());
                    updatedTuple.setField(updatedTuple.getColIndexOrThrow("size"), sizeFromFileSystem);
                    // A failed write is only logged by updateItem; the returned value is still the
                    // file length either way.
                    MediaMetadataUtils.updateItem(updatedTuple, metadata, false);
                }
            }
        }
        return sizeFromFileSystem;
    }

    private static void removeItemThumbnail(Tuple item, String colName) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "removeItemThumbnail " + colName);
        }
        try {
            int colIndex = item.getColIndexOrThrow(colName);
            String path = item.getStringFieldOrNullIfUndefined(colIndex);
            if (!StringUtil.isNullOrEmpty(path)) {
                if (path.startsWith("file://")) {
                    path = path.substring("file://".length());
                }
                File file = new File(path);

                if (file.exists()) {
                    file.delete();
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Removed thumbnail: " + path);
                    }
                } else {
                    // An empty or undefined column is skipped silently; only a set path whose file
                    // is gone is logged as an error.
                    Log.error(TAG_LOG, "File " + path + " does not exist");
                }
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Unable to remove thumbnail", t);
        }
    }

    /**
     * Looks up a single row by its key and returns it, or null when no row matches or the query
     * throws IOException.
     */
    public static Tuple retrieveItemTuple(Object key, Table table) {
        QueryResult qr = null;
        try {
            table.open();
            QueryFilter qf = new QueryFilter(key);
            qr = table.query(qf);
            // The loop returns on its first pass, so only the first match is returned; the finally
            // block still closes the result and the table before the return completes.
            while (qr.hasMoreElements()) {
                return qr.nextElement();
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve items tuples", ex);
        } finally {
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception ex) {
                }
            }
            try {
                table.close();
            } catch (IOException ex) {
            }
        }
        return null;
    }

    /**
     * Fetches rows for the keys without any order column.
     */
    public static Vector retrieveItemsTuples(Vector keys, Table table) {
        return retrieveItemsTuples(keys, table,  null, false);
    }

    /**
     * Fetches rows for a list of keys, optionally ordered by the column index orderFilter. Lists
     * longer than IN_SIZE_LIMIT are split into chunks of at most that many keys, each queried
     * separately, and the results are concatenated, so ordering holds within each chunk rather
     * than across the whole result.
     */
    public static Vector retrieveItemsTuples(Vector keys, Table table,  Integer orderFilter, boolean orderAscendent) {
        Vector retTuple;
        if(keys.size() > IN_SIZE_LIMIT) {
            retTuple = new Vector(keys.size());
            Vector subkeys = new Vector(IN_SIZE_LIMIT);
            // Example: 250 keys give two full chunks of 100, each queried inside the loop, and a
            // final chunk of 50 queried after it.
            for (Enumeration elements = keys.elements() ; elements.hasMoreElements() ;) {
                subkeys.add(elements.nextElement());
                if (subkeys.size() >= IN_SIZE_LIMIT) {
                    retTuple.addAll(retrieveItemsTuplesInternal(subkeys, table, orderFilter, orderAscendent));
                    subkeys = new Vector(IN_SIZE_LIMIT);
                }
            }
            // Flushes the keys left after the last full chunk; for exactly 200 keys this chunk is
            // empty.
            retTuple.addAll(retrieveItemsTuplesInternal(subkeys, table, orderFilter, orderAscendent));
        } else {
            // Up to IN_SIZE_LIMIT keys go out in one query and its result vector is returned
            // directly.
            retTuple = retrieveItemsTuplesInternal(keys, table, orderFilter, orderAscendent);
        }
        return retTuple;
    }

    /**
     * Runs one key-set query and collects every row into a new vector. An IOException is logged
     * and whatever rows were gathered before it are returned, possibly none.
     */
    private static Vector retrieveItemsTuplesInternal(Vector keys, Table table, Integer orderFilter, boolean orderAscendent) {
        Vector tuples = new Vector();
        QueryResult qr = null;
        try {
            table.open();
            // A null orderFilter selects the unordered query overload; otherwise orderAscendent
            // picks the direction.
            if(orderFilter == null) {
                qr = table.query(new QueryFilter(keys));
            } else {
                qr = table.query(new QueryFilter(keys), orderFilter, orderAscendent);
            }
            while (qr.hasMoreElements()) {
                tuples.add(qr.nextElement());
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve items tuples", ex);
        } finally {
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception ex) {
                }
            }
            try {
                table.close();
            } catch (IOException ex) {
            }
        }
        return tuples;
    }

    /**
     * Returns null when the size column is undefined; unlike getItemStringValue there is no null
     * check on item.
     */
    public static Long getItemSize(Tuple item) {
        return getItemLongValue("size", item);
    }

    public static String getItemPath(Tuple item) {
        String itemPath = getItemStringValue("item_path", item);
        if (itemPath != null && itemPath.startsWith("file://")) {
            itemPath = itemPath.substring("file://".length());
        }
        return itemPath;
    }

    /**
     * Same prefix stripping as getItemPath, applied to preview_path.
     */
    public static String getItemPreviewPath(Tuple item) {
        String prevPath = getItemStringValue("preview_path", item);
        if (prevPath != null && prevPath.startsWith("file://")) {
            prevPath = prevPath.substring("file://".length());
        }
        return prevPath;
    }

    /**
     * Same prefix stripping as getItemPath, applied to thumbnail_path.
     */
    public static String getItemThumbnailPath(Tuple item) {
        String thumbPath = getItemStringValue("thumbnail_path", item);
        if (thumbPath != null && thumbPath.startsWith("file://")) {
            thumbPath = thumbPath.substring("file://".length());
        }
        return thumbPath;
    }

    public static String getItemGuid(Tuple item) {
        return getItemStringValue("guid", item);
    }

    /**
     * Unlike the other getters this uses getStringField, with no undefined-to-null fallback and no
     * null check on item.
     */
    public static String getMediaMetadataType(Tuple item) {
        return item.getStringField(item.getColIndexOrThrow("media_type"));
    }

    /**
     * Shared reader for string columns: a null item gives null, and an undefined field gives null
     * instead of a value.
     */
    public static String getItemStringValue(String column, Tuple item) {
        return item == null ? null :
                item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(column));
    }

    /**
     * Long counterpart of getItemStringValue, but without its null check on item.
     */
    public static  Long getItemLongValue(String column, Tuple item) {
        return item.getLongFieldOrNullIfUndefined(
                item.getColIndexOrThrow(column));
    }

    /**
     * Returns the first row matched by a single column-value filter; an IOException is logged and
     * gives null. In the finally block the table is closed before the query result.
     */
    public static Tuple findItemWithValue(String column, Object value, Table table) {
        QueryResult res = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            filter.setValueFilter(table.getColIndexOrThrow(column), true,
                    0, value);
            res = table.query(filter);
            return res.nextElement();
        } catch(IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve item tuple", ex);
            return null;
        } finally {
            if (table != null) {
                try {
                    table.close();
                } catch (Exception ex) {
                }
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Find the item within the metadata db that is related to the
     * <code>localFile</code>.
     * Items are filtered by name, then the canonical local paths are
     * compared (ignoring case) and the first matching item is returned. Thus,
     * it can happen that the correct item is not returned because there are
     * two items with the same name and location
     * @param localFile The local file to compare to an item.
     * @param table The MediaMetadata table.
     * @return The first item found related to <code>localFile</code> within
     * the metadata db, or null if no one is found.
     */
    public static Tuple findItemForLocalFile(File localFile, Table table) {
        QueryResult res = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            final int itemNameIdx = table.getColIndexOrThrow("name");
            final int itemPathIdx = table.getColIndexOrThrow("item_path");
            // getCanonicalPath resolves relative parts and links; the emulated user number is then
            // normalized so paths seen through different numbered emulated mounts compare equal.
            String localFileCanonicalPath = convertToLegacyEmulatedPath(localFile.getCanonicalPath());
            // Narrowing by file name first limits the per-row path work to rows that share the
            // name.
            filter.setValueFilter(itemNameIdx, true, 0, localFile.getName());
            res = table.query(filter);
            while(res.hasMoreElements()) {
               final Tuple item = res.nextElement();
               // Only rows with a local item_path are compared; rows with a remote or empty path
               // are skipped.
               if (isLocalItem(item)) {
                  String metadataItemPath = item.getStringField(itemPathIdx);
                  metadataItemPath = removeFileProtocolFromPath(metadataItemPath);
                  File metadataFile = new File(metadataItemPath);
                  String metadataFileCanonicalPath = convertToLegacyEmulatedPath(metadataFile.getCanonicalPath());
                  // Case-insensitive comparison, so paths differing only in letter case count as
                  // the same file.
                  if (metadataFileCanonicalPath.equalsIgnoreCase(localFileCanonicalPath)) {
                     return item;
                  }
               }
            }
        } catch(IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve item for local file: " + localFile.getPath(), ex);
        } finally {
            if (table != null) {
                try {
                    table.close();
                } catch (Exception ex) {
                }
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * Rewrites every /emulated/<digits>/ segment, e.g. /storage/emulated/0/DCIM/a.jpg becomes
     * /storage/emulated/legacy/DCIM/a.jpg; paths without such a segment come back unchanged.
     */
    public static String convertToLegacyEmulatedPath(String path) {
        return path.replaceAll("/emulated/([0-9]+)/", "/emulated/legacy/");
    }

    public static String removeFileProtocolFromPath(String path) {
       return path.replace("file://", "");
    }

    /**
     * Sets one value filter per column-value pair on a single filter and returns the first
     * matching row. The arrays are paired by position, so values needs at least as many entries as
     * columns.
     */
    public static Tuple findItemWithValues(String[] columns, Object[] values, Table table) {
        QueryResult res = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            for(int i = 0; i < columns.length; i++) {
                filter.setValueFilter(table.getColIndexOrThrow(columns[i]), true,
                        0, values[i]);
            }
            res = table.query(filter);
            return res.nextElement();
        } catch(IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve item tuple", ex);
            return null;
        } finally {
            if (table != null) {
                try {
                    table.close();
                } catch (Exception ex) {
                }
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Counts all rows via an unfiltered query. 0 is returned both for an empty table and when the
     * query fails, so the two cases cannot be told apart.
     */
    public static int getTotalItemsCount(Table table) {
        QueryResult res = null;
        try {
            table.open();
            res = table.query();
            return res.getCount();
        } catch(IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve item tuple", ex);
            return 0;
        } finally {
            if (table != null) {
                try {
                    table.close();
                } catch (Exception ex) {
                }
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Same counting as getTotalItemsCount, restricted by one column-value filter; failure also
     * gives 0.
     */
    public static int getItemsCountWithValue(String column, Object value, Table table) {
        QueryResult res = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            filter.setValueFilter(table.getColIndexOrThrow(column), true,
                    0, value);
            res = table.query(filter);
            return res.getCount();
        } catch(IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve item tuple", ex);
            return 0;
        } finally {
            if (table != null) {
                try {
                    table.close();
                } catch (Exception ex) {
                }
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Returns the mapped status, or null for any code not in the map, null included.
     */
    public static Long getUploadStatusFromSapiErrorCode(String errorCode) {
        return sapiErrorCodeToUploadStatus.get(errorCode);
    }

    public static boolean isLocalURI(String uri) {
        return StringUtil.isNotNullNorEmpty(uri) &&
              (uri.startsWith("file://") ||
                uri.startsWith("provider://") ||
                uri.startsWith("/"));
    }

    /**
     * Any string starting with http counts as remote, which covers https too.
     */
    public static boolean isRemoteURI(String uri) {
        return StringUtil.isNotNullNorEmpty(uri) && uri.startsWith("http");
    }

    public static boolean isOnCloud(Tuple item) {
        Long uploadStatus = item.getLongFieldOrNullIfUndefined(
                item.getColIndexOrThrow("upload_content_status"));
        return uploadStatus != null &&
                (uploadStatus == MediaMetadata.ITEM_COMPLETELY_UPLOADED ||
                 uploadStatus == MediaMetadata.ITEM_COPYRIGHTED);
    }

    /**
     * Only a stored 1 means deleted; an undefined or any other value gives false.
     */
    public static boolean isItemDeleted(Tuple item) {
        Long deleted = item.getLongFieldOrNullIfUndefined(
                item.getColIndexOrThrow("deleted"));
        return deleted != null && deleted == 1L;
    }

    public static boolean isRemoteItem(Tuple item) {
        return StringUtil.isNotNullNorEmpty(getItemGuid(item)) && isOnCloud(item);
    }

    /**
     * An item can be both local and remote; such an item is neither remote-only nor local-only.
     */
    public static boolean isRemoteOnlyItem(Tuple item) {
        return isRemoteItem(item) && !isLocalItem(item);
    }

    /**
     * A null item is not local; otherwise the item_path column decides through isLocalURI.
     */
    public static boolean isLocalItem(Tuple item) {
        if(item == null) {
            return false;
        }
        String localUrl = item.getStringFieldOrNullIfUndefined(
                item.getColIndexOrThrow("item_path"));
        return isLocalURI(localUrl);
    }

    /**
     * Counterpart of isRemoteOnlyItem: local path present, remote conditions not both met.
     */
    public static boolean isLocalOnlyItem(Tuple item) {
        return isLocalItem(item) && !isRemoteItem(item);
    }

    public static boolean isCopyrighted(Tuple item) {
        return hasUploadStatus(item, MediaMetadata.ITEM_COPYRIGHTED);
    }

    /**
     * Favorite only when the column holds exactly 1; an undefined value defaults to 0 and gives
     * false, as does a null item.
     */
    public static boolean isFavorite(Tuple item) {
        return item != null && item.getLongFieldOrDefault(
                item.getColIndexOrThrow("favorite"), 0L) ==
                1L;
    }

    public static boolean isNotYetValidated(Tuple item) {
        return hasUploadStatus(item, MediaMetadata.ITEM_NOT_YET_VALIDATED);
    }

    /**
     * Shared check for one exact upload status; a null item and an undefined status both give
     * false.
     */
    private static boolean hasUploadStatus(Tuple item, long status) {
        if(item != null) {
            int idx = item.getColIndexOrThrow("upload_content_status");
            if(!item.isUndefined(idx)) {
                long uploadStatus = item.getLongField(idx);
                if(uploadStatus == status) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes a single column by updating a new row carrying only the item's key and that one
     * value, leaving the passed tuple unmodified. The new row is built before the try, so an
     * exception while building it is not caught here.
     */
    public static boolean updateItemValue(Tuple item, String column, Object value, Table table) {
        Tuple updated = table.createNewRow(item.getKey());
        updated.setField(table.getColIndexOrThrow(column), value);
        boolean res = true;
        try {
            table.open();
            table.update(updated);
        } catch(Exception ex) {
            Log.error(TAG_LOG, "Failed to update item tuple", ex);
            res = false;
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
            }
        }
        return res;
    }

    /**
     * Clearing item_path to an empty string makes isLocalURI, and so isLocalItem, false for the
     * row when it is read again.
     */
    public static boolean restoreItemToRemote(Tuple item, Table table) {
        return updateItemValue(item, "item_path", "", table);
    }

    public static boolean restoreItemToLocal(Tuple item, File file, Table table) {
        Tuple updated = table.createNewRow(item.getKey());
        updated.setField(table.getColIndexOrThrow("item_path"),
                "file://" + file.getPath());
        updated.setField(table.getColIndexOrThrow("item_remote_dirty"), 0L);
        boolean res = true;
        try {
            table.open();
            table.update(updated);
        } catch(Exception ex) {
            Log.error(TAG_LOG, "Failed to update item tuple", ex);
            res = false;
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
            }
        }
        return res;
    }

    /**
     * Flags are stored as the longs 1 and 0, matching the 1L checks used by the readers here.
     */
    public static boolean setDirty(Tuple item, Table table, boolean dirty) {
        return updateItemValue(item, "dirty", dirty ? 1L : 0L, table);
    }

    public static boolean setDirtyContent(Tuple item, Table table, boolean dirtyContent) {
        return updateItemValue(item, "dirty_content", dirtyContent ? 1L : 0L, table);
    }

    /**
     * Loads the row for id and hands it to the tuple overload. An id with no row is silent; only a
     * null element from the result is logged.
     */
    public static void removeFromDigitalLife(Long id, Table metadata, Table excludedMetadata) {
        QueryResult qr = null;

        try {
            metadata.open();
            QueryFilter qf = metadata.createQueryFilter(id);
            qr = metadata.query(qf);
            if (qr.hasMoreElements()) {
                Tuple tuple = qr.nextElement();
                if (tuple != null) {
                    // The tuple overload does its own open and close of both tables.
                    removeFromDigitalLife(tuple, metadata, excludedMetadata);
                } else {
                    Log.error(TAG_LOG, "Cannot find an item with id " + id);
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Error in finding item with id " + id, ex);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                metadata.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Takes an item out of the metadata table. A local item is first reset and inserted into
     * excludedMetadata, while a non-local item is just deleted. Failures are logged, never thrown,
     * and both tables are closed.
     */
    public static void removeFromDigitalLife(Tuple item, Table metadata, Table excludedMetadata) {
        String name = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("name"));
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Removing item from digital life: " + name);
        }
        try {
            metadata.open();
            excludedMetadata.open();
            Object key = item.getKey();
            // The insert comes before the delete, so if the insert throws the row stays in
            // metadata.
            if (isLocalItem(item)) {
                prepareItemToBeRemovedFromDigitalLife(item);
                excludedMetadata.insert(item);
            }
            metadata.delete(key);
        } catch(Exception ex) {
            Log.error(TAG_LOG, "Failed to remove item from digital life: " + item.getKey(), ex);
        } finally {
            try {
                metadata.close();
            } catch(IOException ex) {
            }
            try {
                excludedMetadata.close();
            } catch(IOException ex) {
            }
        }
    }

    /**
     * Batch form of the removal that writes nothing: for a local item it appends a BulkOperation
     * with code 0 carrying the prepared tuple to excludedMetadataOperations, then appends one with
     * code 2 carrying the key to metadataOperations. The tables are only used to create the
     * operations and are never opened here.
     */
    public static void removeFromDigitalLife(Tuple item, Table metadata, Table excludedMetadata,
            Vector<Table.BulkOperation> metadataOperations, Vector<Table.BulkOperation> excludedMetadataOperations) {
        String name = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("name"));
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Removing item from digital life: " + name);
        }
        try {
            Object key = item.getKey();
            if (isLocalItem(item)) {
                prepareItemToBeRemovedFromDigitalLife(item);
                // The preparation step changes the caller's tuple in place before it is queued.
                Table.BulkOperation op = excludedMetadata.new BulkOperation(0, item);
                excludedMetadataOperations.addElement(op);
            }
            Table.BulkOperation op = metadata.new BulkOperation(2, key);
            metadataOperations.addElement(op);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to remove item from digital life: " + item.getKey(), ex);
        }
    }

    /**
     * Resets sync bookkeeping before the row is kept in the excluded table: the listed flags go to
     * 0 and guid is emptied.
     */
    private static void prepareItemToBeRemovedFromDigitalLife(Tuple item) {
        item.setField(item.getColIndexOrThrow("synchronized"), 0L);
        item.setField(item.getColIndexOrThrow("deleted"), 0L);
        item.setField(item.getColIndexOrThrow("dirty"), 0L);
        item.setField(item.getColIndexOrThrow("dirty_content"), 0L);
        item.setField(item.getColIndexOrThrow("upload_permanent_errors"), 0L);

        item.setField(item.getColIndexOrThrow("guid"), "");
        int uploadStatusIdx = item.getColIndexOrThrow("upload_content_status");
        long uploadStatus = item.getLongFieldOrNullIfUndefined(uploadStatusIdx);
        // Illicit and infected statuses survive the reset; every other status, not-yet-validated
        // included, is replaced by not-uploaded.
        if(uploadStatus != MediaMetadata.ITEM_ILLICIT &&
           uploadStatus != MediaMetadata.ITEM_INFECTED) {
            item.setField(uploadStatusIdx, MediaMetadata.ITEM_NOT_UPLOADED);
        }
    }

    /**
     * The row is deleted from fromTable only after it was inserted into toTable. Errors are only
     * logged, and both tables are closed in any case.
     */
    public static void moveItem(Tuple item, Table fromTable, Table toTable) {
        try {
            Object key = item.getKey();
            toTable.open();
            toTable.insert(item);
            // Opening fromTable only after the insert means a failed insert skips both this open
            // and the delete.
            fromTable.open();
            fromTable.delete(key);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to move item: " + item.getKey(), ex);
        } finally {
            try {
                fromTable.close();
            } catch(Exception ex) {}
            try {
                toTable.close();
            } catch(Exception ex) {}
        }
    }

    /**
     * Sets the parent folder id of the given item.
     * @param table
     * @param item
     * @param parentId
     */
    public static void updateItemParent(Table table, Tuple item, long parentId) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateItemParent");
        }
        try {
            table.open();
            // Change parent_folder_id of the item
            Tuple updated = table.createNewRow(item.getKey());
            int idx = updated.getColIndexOrThrow("parent_folder_id");
            updated.setField(idx, parentId);
            // Only parent_folder_id is set on the new row; the passed item is not modified and
            // failures are only logged.
            table.update(updated);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update item parent", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Tells if two tuples are the same values (excluding the key) to avoid duplications
     *
     * @param aTuple
     * @param anotherTuple
     * @return true when they are the same values or both are null, false otherwise.
     */
    public static boolean areTheSameTuple(Tuple aTuple, Tuple anotherTuple) {

        // Two nulls count as equal; exactly one null falls through to the final return false.
        if (aTuple == null && anotherTuple == null) {
            return true;
        }

        if (aTuple != null && anotherTuple != null) {

            // Indexes are taken from aTuple and reused on anotherTuple, so both tuples need the
            // same column layout.
            final int thumbPathIdx = aTuple.getColIndexOrThrow("thumbnail_path");
            final int previewPathIdx = aTuple.getColIndexOrThrow("preview_path");
            final int itemPathIdx = aTuple.getColIndexOrThrow("item_path");
            final int nameIdx = aTuple.getColIndexOrThrow("name");
            final int sizeIdx = aTuple.getColIndexOrThrow("size");
            final int mimeIdx = aTuple.getColIndexOrThrow("mime");
            final int remoteUriIdx = aTuple.getColIndexOrThrow("item_remote_url");
            final int exportedIdx = aTuple.getColIndexOrThrow("exported");

            // Eight columns are compared and the key is ignored; one differing column is enough to
            // return false. Thumbnail, preview, item path, name and size use the plain getters,
            // while mime, remote url and exported go through the undefined-to-null getters.
            return !(isDifferent(aTuple.getStringField(thumbPathIdx), anotherTuple
                            .getStringField(thumbPathIdx))
                    || isDifferent(aTuple.getStringField(previewPathIdx), anotherTuple
                            .getStringField(previewPathIdx))
                    || isDifferent(aTuple.getStringField(itemPathIdx), anotherTuple
                            .getStringField(itemPathIdx))
                    || isDifferent(aTuple.getStringField(nameIdx), anotherTuple
                            .getStringField(nameIdx))
                    || isDifferent(aTuple.getLongField(sizeIdx), anotherTuple
                            .getLongField(sizeIdx))
                    || isDifferent(aTuple.getStringFieldOrNullIfUndefined(mimeIdx), anotherTuple
                            .getStringFieldOrNullIfUndefined(mimeIdx))
                    || isDifferent(aTuple.getStringFieldOrNullIfUndefined(remoteUriIdx), anotherTuple
                            .getStringFieldOrNullIfUndefined(remoteUriIdx))
                    || isDifferent(aTuple.getStringFieldOrNullIfUndefined(exportedIdx), anotherTuple
                           .getStringFieldOrNullIfUndefined(exportedIdx)));

        }
        return false;
    }

    /**
     * Tells if two strings are the same value
     *
     * @param aValue
     * @param anotherValue
     * @return true when they are different, false otherwise
     */
    private static boolean isDifferent(String aValue, String anotherValue) {
        // Two nulls are equal; one null against a value counts as different.
        if (aValue == null && anotherValue == null) {
            return false;
        }
        // equals returns false for a null anotherValue, so only matching non-null strings reach
        // this return.
        if (aValue != null && aValue.equals(anotherValue)) {
            return false;
        }
        return true;
    }

    /**
     * Tells if two Longs are the same value
     *
     * @param aValue
     * @param anotherValue
     * @return true when they are different, false otherwise
     */
    private static boolean isDifferent(Long aValue, Long anotherValue) {
        // Compares by numeric value rather than Long identity, so two separate Long objects
        // holding 5 are equal.
        if (aValue == null && anotherValue == null) {
            return false;
        }
        if (aValue != null && aValue.longValue() == anotherValue.longValue()) {
            return false;
        }
        return true;
    }

    /**
     * Search item guid by given item id
     *
     * @param luid
     * @param metadata
     * @return the guid, or null if none is found
     */
    public static String getGuidFromLuid(Long luid, Table metadata) {
        // Wraps the id in a one-element vector and reuses the batch lookup; the first guid is
        // returned, which is null when the guid column is undefined.
        Vector<Long> luids = new Vector<Long>(1);
        luids.add(luid);
        Vector<String> guids = getGuidsFromLuids(luids, metadata);
        return (guids != null && !guids.isEmpty()) ? guids.get(0) : null;
    }

    /**
     * Search item guids by given item id
     *
     * @param luid
     * @param metadata
     * @return a guid vector containing at most one element
     */
    public static Vector<String> getGuidsFromLuid(Long luid, Table metadata) {
        Vector<Long> luids = new Vector<Long>(1);
        luids.add(luid);
        return getGuidsFromLuids(luids, metadata);
    }

    /**
     * Search item guids by given item ids
     *
     * @param luids
     * @param metadata
     * @return the guids of the items found
     */
    public static Vector<String> getGuidsFromLuids(Vector<Long> luids, Table metadata) {
        // Each id is a separate retrieveItemTuple call that opens and closes the table. Ids
        // without a row are skipped, so the result can be shorter than the input and positions
        // need not line up.
        int itemsCount = luids.size();
        Vector<String> guids = new Vector<String>(itemsCount);
        int guidIndex = metadata.getColIndexOrThrow("guid");
        for (Long luid : luids) {
            Tuple item = retrieveItemTuple(luid, metadata);
            if(item == null) {
                Log.info(TAG_LOG, "null tuple, skipping");
                continue;
            }
            // An undefined guid is added as null, keeping one entry per row that exists.
            String guid = item.getStringFieldOrNullIfUndefined(guidIndex);
            if (guids != null) {
                guids.add(guid);
            }
        }
        return guids;
    }

    /**
     * Search item id by given item guid
     *
     * @param guid
     * @param metadata
     * @return the item id, or null if none is found
     */
    public static Long getLuidFromGuid(String guid, Table metadata) {
        // Only the first id found is returned; null means no row had that guid.
        Vector<String> guids = new Vector<String>();
        guids.add(guid);
        List<Long> luids = getLuidsFromGuids(guids, metadata);
        return luids.isEmpty() ? null : luids.get(0);
    }

    /**
     * Search item ids by given item guids
     *
     * @param guids
     * @param metadata
     * @return the ids of the items found
     */
    public static List<Long> getLuidsFromGuids(List<String> guids, Table metadata) {
        // Looks up each guid separately with getItemFromGuid and keeps the id of each row found;
        // guids with no row are dropped.
        Vector<Long> luids = new Vector<Long>(guids.size());
        int luidIndex = metadata.getColIndexOrThrow("id");
        for (String guid : guids) {
            Tuple item = getItemFromGuid(guid, metadata);
            if (item != null) {
                luids.add(item.getLongField(luidIndex));
            }
        }
        return luids;
    }

    /**
     * Check the ORIGIN column of the given item to ascertain whether the ONE media hub
     * flow was used to upload the media item
     */
    public static boolean isOneMediaHubItem(Tuple item) {
        // Defaults to true, so if the column lookup raises IllegalArgumentException the item still
        // counts.
        boolean isOneMediaHubItem = true;
        try {
            final int originIdx = item.getColIndexOrThrow("origin");
            final String origin = item.getStringFieldOrNullIfUndefined(originIdx); // origin might be undefined
            // Null, empty and "omh" origins all count; any other origin gives false.
            isOneMediaHubItem = StringUtil.isNullOrEmpty(origin) || "omh".equals(origin);
        } catch (IllegalArgumentException iae) {}

        return isOneMediaHubItem;
    }

    /**
     * Check the ORIGIN column of the given item to ascertain whether the facebook
     * flow was used to upload the media item
     */
    public static boolean isFacebookItem(Tuple item) {
        return originHandler("facebook", item);
    }

    /**
     * Check the ORIGIN column of the given item to ascertain whether the dropbox imports
     * flow was used to upload the media item
     */
    public static boolean isDropboxItem(Tuple item) {
        return originHandler("dropbox", item);
    }

    /**
     * Check the ORIGIN column of the given item to ascertain whether the gmail imports
     * flow was used to upload the media item
     */
    public static boolean isGmailItem(Tuple item) {
        return originHandler("gmail", item);
    }

    /**
     * Check the ORIGIN column of the given item to ascertain whether the instagram
     * flow was used to upload the media item
     */
    public static boolean isInstagramItem(Tuple item) {
        return originHandler("instagram", item);
    }

    /**
     * Exact, case-sensitive match of the origin column against originType; an undefined origin or
     * an IllegalArgumentException during the lookup gives false.
     */
    public static boolean originHandler(String originType, Tuple item) {
        boolean isOrigin = false;
        try {
            final int originIdx = item.getColIndexOrThrow("origin");
            final String origin = item.getStringFieldOrNullIfUndefined(originIdx);

            isOrigin = originType.equals(origin);
        } catch (IllegalArgumentException iae) {}
        return isOrigin;
    }

    /**
     * @param itemsIds  a collection of items ids
     * @param metadata  the metadata {@link Table}
     * @return          true if {@param itemsIds} contain at least one local-only item, false
     *                  otherwise.
     */
    public static boolean containsLocalOnlyItems(Collection<Long> itemsIds, Table metadata) {
        // A null id collection or table gives false. Otherwise rows are fetched one by one and the
        // scan stops at the first local-only item; ids with no row yield null tuples, which
        // isLocalOnlyItem treats as not local.
        boolean containLocalOnlyItems = false;
        if (itemsIds != null && metadata != null) {
            for (Long itemId : itemsIds) {
                Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
                if (isLocalOnlyItem(item)) {
                    containLocalOnlyItems = true;
                    break;
                }
            }
        }
        return containLocalOnlyItems;
    }

    /**
     * A numeric guid is turned into its decimal string, since the guid column is matched as a
     * string.
     */
    public static Tuple getItemFromGuid(long itemGuid, Table table) {
        return getItemFromGuid(String.valueOf(itemGuid), table);
    }

    /**
     * Unlike most helpers here, this one neither opens nor closes the table, leaving that to the
     * caller; only the query result is closed.
     */
    public static Tuple getItemFromGuid(String itemGuid, Table table) {
       QueryFilter qf = table.createQueryFilter();
       qf.setValueFilter(table.getColIndexOrThrow("guid"), true,
                         0, itemGuid);

       Tuple ret = null;
       QueryResult qr = null;

       try {
          qr = table.query(qf);
          // Only the first matching row is returned; no match or an IOException gives null.
          if(qr.hasMoreElements()) {
             ret = qr.nextElement();
          }

       }  catch (IOException e) {
          Log.error(TAG_LOG, String.format("Unable to get item id for this item:%s", itemGuid), e);
       } finally {
          if(qr != null) {
             qr.close();
          }
       }
       return ret;
    }

    /**
     * True when any of the local or remote thumbnail and preview columns holds a non-empty string;
     * checks run in order and stop at the first hit.
     */
    public static boolean hasThumbnailOrPreview(Tuple item) {
        return hasStringField(item, "thumbnail_path") ||
                hasStringField(item, "preview_path") ||
                hasStringField(item, "preview_remote_url") ||
                hasStringField(item, "thumbnail_remote_url");
    }

    /**
     * A missing column, a null item or an undefined field all give false instead of an exception.
     */
    private static boolean hasStringField(Tuple item, String columnName) {
        try {
            int stringColumn = item.getColIndexOrThrow(columnName);
            return StringUtil.isNotNullNorEmpty(item.getStringFieldOrNullIfUndefined(stringColumn));
        } catch (Exception e) {
            // In case the column does not exist
            return false;
        }
    }

    public static String getFilename(Tuple tuple) {
        return getItemStringValue("name", tuple);
    }

    /**
     * Falls back to preview_path only when item_path is null; an empty item_path is returned as it
     * is.
     */
    public static String getItemOrPreviewPath(Tuple item) {
        String itemPath = getItemPath(item);
        if (itemPath == null) {
            itemPath = getItemPreviewPath(item);
        }
        return itemPath;
    }

    /**
     * The current user id comes from the Controller singleton's profile model; a null item is
     * never treated as owned.
     */
    public static boolean isCurrentUserTheOwner(Tuple item) {
        if(item == null) {
            return false;
        }
        String currentUserId = Controller.getInstance().getConfiguration().getProfileModel().getUserid();
        // A different owner string, or a set owner with a null current user id, gives false.
        String itemOwner = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("owner"));

        // Items without an owner are treated as owned by the current user
        return itemOwner == null ? true : itemOwner.equals(currentUserId);
    }

}
