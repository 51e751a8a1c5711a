/*
 * Applies an add-or-update policy to one local file. It first runs the inherited update search
 * (exact row in digital life, exact row in excluded items, then twins in each), and only when all
 * of them miss does it insert a new row. A new row goes to digital life if that constraint allows
 * the file, otherwise to excluded items if that constraint allows it, and otherwise nothing is
 * written. The whole sequence runs under one static lock and returns a status code from
 * BaseOperationHandler.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

/**
 * This class implements the add or update policy.
 * This class handles add/update operations for both digital life and excluded items
 */
public class AddOrUpdateOperationHandler extends BaseUpdateOperationHandler {

    private static final String TAG_LOG = AddOrUpdateOperationHandler.class.getSimpleName();

    /** Serializes all add or update operations */
    protected static final Object lock = new Object();

    public AddOrUpdateOperationHandler(MediaMetadata mediaMetadata,
                                       LocalItemMetadataFiller localItemMetadataFiller,
                                       LocalTwinDetectionPolicy localTwinDetectionPolicy,
                                       LocalUpdateDetectionPolicy localUpdateDetectionPolicy,
                                       DigitalLifeConstraint digitalLifeConstraint,
                                       ExcludedItemsConstraint excludedItemsConstraint) {
        super(mediaMetadata, localItemMetadataFiller, localTwinDetectionPolicy, localUpdateDetectionPolicy, digitalLifeConstraint, excludedItemsConstraint);
    }

    public int handleOperation(File file) {
        Log.debug(TAG_LOG, () -> "Handling add or update operation for file: " + file.getPath());
        synchronized (lock) {
            // Passing the same file as source and target looks it up by its own path. Any result
            // other than STATUS_ITEM_NOT_FOUND (updated, untouched or not allowed) is returned as
            // is, with no add.
            int result = handleUpdateOperation(file, file);
            if (result == BaseOperationHandler.STATUS_ITEM_NOT_FOUND) {
                // A brand new file is checked with the content-updated flag false; updateItem
                // passes true when it checks a changed file.
                if (isItemAllowedOnDigitalLife(file, false)) {
                    addToDigitalLife(file);
                    result = itemAddedToDigitalLife();
                } else {
                    Log.debug(TAG_LOG, () -> "Item not allowed on Digital Life. Try to add to excluded items");
                    if (isItemAllowedOnExcludedItems(file, false)) {
                        addToExcludedItems(file);
                        result = itemAddedToExcludedItems();
                    } else {
                        // Neither table's constraint accepts the file, so nothing is written and
                        // STATUS_ITEM_NOT_ALLOWED (-3) is returned.
                        result = itemNotAllowed();
                    }
                }
            }
            return result;
        }
    }

    private void addToDigitalLife(File localFile) {
        Log.debug(TAG_LOG, () -> "Adding item to digital life");
        addItem(localFile, getMetadataTable(), true);
    }

    private void addToExcludedItems(File localFile) {
        Log.debug(TAG_LOG, () -> "Adding item to excluded items");
        addItem(localFile, getExcludedMetadataTable(), false);
    }

    /**
     * Builds a fresh row in the chosen table and lets the filler populate it from the file, with
     * both flags true. It then inserts the row and runs the optional callback only if the insert
     * succeeded. If MediaMetadataUtils.addItem returns false, the callback is skipped and the
     * method just returns.
     */
    private void addItem(File localFile, Table targetTable, boolean addedToDigitalLife) {
        Log.debug(TAG_LOG, () -> "Adding item");
        Tuple item = targetTable.createNewRow();
        LocalItemMetadataFiller.MetadataCommittedCallback callback = localItemMetadataFiller.fillItemWithMetadata(item, localFile, true, true);
        boolean isAdded = MediaMetadataUtils.addItem(item, targetTable);
        if (!isAdded) {
            Log.error(TAG_LOG, () -> "Item has not been added to the DB: cannot continue");
            return;
        }
        if (callback != null) {
            callback.metadataCommitted(item, targetTable, addedToDigitalLife, true);
        }
    }

    private int itemAddedToDigitalLife() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, () -> "Item added to digital life");
        }
        return BaseOperationHandler.STATUS_ITEM_ADDED_TO_DIGITAL_LIFE;
    }

    private int itemAddedToExcludedItems() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, () -> "Item added to excluded items");
        }
        return BaseOperationHandler.STATUS_ITEM_ADDED_TO_EXCLUDED_ITEMS;
    }
}
