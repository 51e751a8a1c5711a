package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

/**
 * Applies to the metadata of a source what happens to local files: a file added or changed, edited
 * or renamed, deleted, or imported by the user. Every operation returns one of the STATUS codes of
 * BaseOperationHandler: 1 added to digital life, 2 updated in digital life, 6 added to excluded
 * items, 7 updated in excluded items, -1 excluded item untouched, -2 digital life item untouched,
 * -3 not allowed, -4 not found.
 */
public class LocalOperationsHandler extends AddOrUpdateOperationHandler {

    private static final String TAG_LOG = LocalOperationsHandler.class.getSimpleName();

    public LocalOperationsHandler(MediaMetadata mediaMetadata,
                                  LocalItemMetadataFiller localItemMetadataFiller,
                                  LocalTwinDetectionPolicy localTwinDetectionPolicy,
                                  LocalUpdateDetectionPolicy localUpdateDetectionPolicy,
                                  DigitalLifeConstraint digitalLifeConstraint,
                                  ExcludedItemsConstraint excludedItemsConstraint) {
        super(mediaMetadata, localItemMetadataFiller, localTwinDetectionPolicy,
                localUpdateDetectionPolicy, digitalLifeConstraint, excludedItemsConstraint);
    }

    /**
     * A file was found, created or changed: its item is updated, or a new item is added to the
     * digital life or, if not allowed there, to the excluded items.
     */
    public int handleAddOrUpdateOperation(File file) {
        return handleOperation(file);
    }

    /**
     * A file was renamed or moved from fromFile to toFile (the two may be the same file when only
     * its data changed): the item of fromFile is updated from toFile. When no item is known for
     * fromFile, toFile is handled as a new file.
     */
    public int handleRenameOperation(File fromFile, File toFile) {
        Log.debug(TAG_LOG, () -> "Handling rename operation from " + fromFile.getPath() + " to " + toFile.getPath());
        return handleChange(fromFile, toFile);
    }

    /**
     * A file was edited and saved as toFile: the item of fromFile is updated from toFile. When no
     * item is known for fromFile, toFile is handled as a new file.
     */
    public int handleEditOperation(File fromFile, File toFile) {
        Log.debug(TAG_LOG, () -> "Handling edit operation from " + fromFile.getPath() + " to " + toFile.getPath());
        return handleChange(fromFile, toFile);
    }

    /**
     * A file was deleted. An item that is also on the server stays as a remote item (its local
     * path is cleared); an item only known locally is removed. Excluded items are removed.
     */
    public int handleDeleteOperation(File file) {
        Log.debug(TAG_LOG, () -> "Handling delete operation for file: " + file.getPath());
        synchronized (lock) {
            Tuple item = findItemFromMetadata(file);
            if (item != null) {
                if (MediaMetadataUtils.isRemoteItem(item)) {
                    MediaMetadataUtils.restoreItemToRemote(item, getMetadataTable());
                } else {
                    MediaMetadataUtils.removeItem(item.getKey(), getMetadataTable());
                }
                return BaseOperationHandler.STATUS_ITEM_UPDATED_TO_DIGITAL_LIFE;
            }
            item = findItemFromExcludedMetadata(file);
            if (item != null) {
                MediaMetadataUtils.removeItem(item.getKey(), getExcludedMetadataTable());
                return BaseOperationHandler.STATUS_ITEM_UPDATED_TO_EXCLUDED_ITEMS;
            }
            return itemNotFound();
        }
    }

    /**
     * The user asked to back up a file that is among the excluded items (found by path or as a
     * twin): it is moved to the digital life, filled again from the file. Returns
     * STATUS_ITEM_NOT_FOUND when the file is not among the excluded items and
     * STATUS_ITEM_NOT_ALLOWED when the digital life does not allow it.
     */
    public int handleImportOperation(File file) {
        Log.debug(TAG_LOG, () -> "Handling import operation for file: " + file.getPath());
        synchronized (lock) {
            Tuple excluded = findItemFromExcludedMetadata(file);
            if (excluded == null) {
                excluded = findTwinFromExcludedMetadata(file);
            }
            if (excluded == null) {
                return itemNotFound();
            }
            if (!isItemAllowedOnDigitalLife(file, false)) {
                return itemNotAllowed();
            }
            Table metadata = getMetadataTable();
            Tuple item = metadata.createNewRow();
            LocalItemMetadataFiller.MetadataCommittedCallback callback =
                    localItemMetadataFiller.fillItemWithMetadata(item, file, true, true);
            if (!MediaMetadataUtils.addItem(item, metadata)) {
                Log.error(TAG_LOG, () -> "Item has not been added to the DB: cannot import it");
                return itemNotAllowed();
            }
            MediaMetadataUtils.removeItem(excluded.getKey(), getExcludedMetadataTable());
            if (callback != null) {
                callback.metadataCommitted(item, metadata, true, true);
            }
            return BaseOperationHandler.STATUS_ITEM_ADDED_TO_DIGITAL_LIFE;
        }
    }

    private int handleChange(File fromFile, File toFile) {
        synchronized (lock) {
            int result = handleUpdateOperation(fromFile, toFile);
            if (result == BaseOperationHandler.STATUS_ITEM_NOT_FOUND) {
                result = handleOperation(toFile);
            }
            return result;
        }
    }
}
