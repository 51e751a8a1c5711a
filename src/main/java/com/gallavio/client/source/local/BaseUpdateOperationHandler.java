/*
 * Finds which stored row a local file corresponds to and refreshes that row when the file has
 * changed. handleUpdateOperation searches in a fixed order: exact row in digital life, exact row
 * in excluded items, twin in digital life, then twin in excluded items, and the first hit decides
 * the target table. The update detection policy decides whether content or metadata changed, and
 * the target table's constraint must then accept the file. The metadata filler writes a
 * replacement row under the old key and may return a callback that runs after the write. Every
 * path ends in a BaseOperationHandler status code.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

/**
 * Base update operation handler for both digital life and excluded items.
 */
public class BaseUpdateOperationHandler extends BaseOperationHandler {
    private static final String TAG_LOG = BaseUpdateOperationHandler.class.getSimpleName();

    /**
     * Required: updateItem calls it without a null check. The three fields below are optional: a
     * missing constraint allows every file, and a missing update policy reports no change.
     */
    protected LocalItemMetadataFiller localItemMetadataFiller;
    protected LocalUpdateDetectionPolicy localUpdateDetectionPolicy;
    protected DigitalLifeConstraint digitalLifeConstraint;
    protected ExcludedItemsConstraint excludedItemsConstraint;

    public BaseUpdateOperationHandler(MediaMetadata mediaMetadata,
                                      LocalItemMetadataFiller localItemMetadataFiller,
                                      LocalTwinDetectionPolicy localTwinDetectionPolicy,
                                      LocalUpdateDetectionPolicy localUpdateDetectionPolicy,
                                      DigitalLifeConstraint digitalLifeConstraint,
                                      ExcludedItemsConstraint excludedItemsConstraint) {
        super(mediaMetadata, localTwinDetectionPolicy);
        this.localItemMetadataFiller = localItemMetadataFiller;
        this.localUpdateDetectionPolicy = localUpdateDetectionPolicy;
        this.digitalLifeConstraint = digitalLifeConstraint;
        this.excludedItemsConstraint = excludedItemsConstraint;
    }

    /**
     * fromFile drives every lookup, while toFile drives change detection, the constraints and the
     * rewritten row, so a row found under one path can be refreshed from another. Example: no
     * exact row exists, a digital life twin does, and nothing changed. updateItem then restores
     * the twin to toFile and returns true, so STATUS_ITEM_UPDATED_TO_DIGITAL_LIFE (2) is returned.
     */
    protected int handleUpdateOperation(File fromFile, File toFile) {
        Log.debug(TAG_LOG, () -> "Handling update operation fromFile=" + fromFile.getPath() + " toFile=" + toFile.getPath());
        Tuple item = findItemFromMetadata(fromFile);
        int status;
        if (item != null) {
            // Item exists in the digital life
            try {
                // This check runs before any change detection, so such a row has its path blanked
                // even when the file is unchanged.
                if (!MediaMetadataUtils.isOneMediaHubItem(item)) {
                    // Not a OneMediaHub item: exclude it by resetting the path.
                    status = excludeMetadataFromTuple(item);
                } else {
                    boolean updated = updateToDigitalLife(toFile, item, false);
                    if (updated) {
                        status = itemUpdatedToDigitalLife();
                    } else {
                        status = digitalLifeItemUntouched();
                    }
                }
            } catch (ItemNotAllowedException e) {
                status = itemNotAllowed();
            }
        } else {
            // Reached only when digital life has no exact row, so one call never matches the file
            // in both tables.
            item = findItemFromExcludedMetadata(fromFile);
            if (item != null) {
                // Item exists in excluded items
                try {
                    boolean updated = updateToExcludedItems(toFile, item, false);
                    if (updated) {
                        status = itemUpdatedToExcludedItems();
                    } else {
                        status = excludedItemUntouched();
                    }
                } catch (ItemNotAllowedException e) {
                    status = itemNotAllowed();
                }
            } else {
                // Twins are searched only after both exact lookups miss. A twin hit passes isTwin
                // true, so an unchanged twin is restored instead of left untouched.
                item = findTwinFromMetadata(fromFile);
                if (item != null) {
                    // A twin exists.
                    try {
                        boolean updated = updateToDigitalLife(toFile, item, true);
                        if (updated) {
                            status = itemUpdatedToDigitalLife();
                        } else {
                            status = digitalLifeItemUntouched();
                        }
                    } catch (ItemNotAllowedException e) {
                        status = itemNotAllowed();
                    }
                } else {
                    item = findTwinFromExcludedMetadata(fromFile);
                    if (item != null) {
                        // A twin exists for excluded items.
                        try {
                            boolean updated = updateToExcludedItems(toFile, item, true);
                            if (updated) {
                                status = itemUpdatedToExcludedItems();
                            } else {
                                status = excludedItemUntouched();
                            }
                        } catch (ItemNotAllowedException e) {
                            status = itemNotAllowed();
                        }
                    } else {
                        //Could not find item
                        status = itemNotFound();
                    }
                }
            }
        }
        return status;
    }

    /**
     * Detaches a digital life row by blanking its item_path column and saving it in place. The row
     * stays in the table, and the caller gets STATUS_DIGITAL_LIFE_ITEM_UNTOUCHED (-2).
     */
    protected int excludeMetadataFromTuple(Tuple tuple) {
        Table table = getMetadataTable();
        int itemPathColIdx = tuple.getColIndexOrThrow("item_path");
        tuple.setField(itemPathColIdx, "");
        MediaMetadataUtils.updateItem(tuple, table);
        return digitalLifeItemUntouched();
    }

    /**
     * Fixes the target table and sets the table flag true for updateItem. The flag later selects
     * which constraint is checked and is passed to the callback.
     */
    protected final boolean updateToDigitalLife(File localFile, Tuple existingItem, boolean isTwin) throws ItemNotAllowedException {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Updating item to digital life");
        }
        return updateItem(localFile, existingItem, getMetadataTable(), true, isTwin);
    }

    protected final boolean updateToExcludedItems(File localFile, Tuple existingItem, boolean isTwin) throws ItemNotAllowedException {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Updating item to excluded items");
        }
        return updateItem(localFile, existingItem, getExcludedMetadataTable(), false, isTwin);
    }

    /**
     * true checks the digital life constraint and false checks the excluded items constraint,
     * matching the table being written.
     */
    protected boolean isItemAllowed(File localFile, boolean isFileContentUpdated, boolean addedToDigitalLife) {
        return addedToDigitalLife ? isItemAllowedOnDigitalLife(localFile, isFileContentUpdated) : isItemAllowedOnExcludedItems(localFile, isFileContentUpdated);
    }

    boolean isItemAllowedOnDigitalLife(File localFile, boolean isFileContentUpdated) {
        return digitalLifeConstraint != null ? digitalLifeConstraint.allowsItem(localFile, isFileContentUpdated) : true;
    }

    boolean isItemAllowedOnExcludedItems(File localFile, boolean isFileContentUpdated) {
        return excludedItemsConstraint != null ? excludedItemsConstraint.allowsItem(localFile, isFileContentUpdated) : true;
    }

    /**
     * Without an update policy, both checks report no change, so updateItem can only restore twins
     * or leave rows untouched.
     */
    private boolean isFileContentUpdated(File file, Tuple tuple) {
        return localUpdateDetectionPolicy != null ? localUpdateDetectionPolicy.isFileContentUpdated(file, tuple) : false;
    }

    private boolean isFileMetadataUpdated(File file, Tuple tuple) {
        return localUpdateDetectionPolicy != null ? localUpdateDetectionPolicy.isFileMetadataUpdated(file, tuple) : false;
    }

    /**
     * There are three outcomes. If content or metadata changed, the file must pass the target
     * table's constraint (otherwise ItemNotAllowedException is thrown), and a new row under the
     * existing key replaces the stored one. If nothing changed but the match was a twin, the row
     * is restored to point at the local file. Otherwise nothing is written and false is returned.
     * Example: if metadata changed but content did not, the filler and the callback both receive
     * isFileContentUpdated false.
     */
    private boolean updateItem(File localFile, Tuple existingItem, Table targetTable, boolean addedToDigitalLife, boolean fromTwin) throws ItemNotAllowedException {
        boolean updated = true;
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Updating item");
        }
        boolean isFileContentUpdated = isFileContentUpdated(localFile, existingItem);
        boolean isFileMetadataUpdated = isFileMetadataUpdated(localFile, existingItem);
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "File content updated: " + isFileContentUpdated);
            Log.debug(TAG_LOG, "File metadata updated: " + isFileMetadataUpdated);
        }
        if (isFileContentUpdated || isFileMetadataUpdated) {
            // The constraint is told the content changed (true) even when only the metadata did.
            if (!isItemAllowed(localFile, true, addedToDigitalLife)) {
                throw new ItemNotAllowedException();
            }

            // Reusing existingItem's key makes the update overwrite the matched row rather than
            // add a new one; for a twin match, that is the twin's own row.
            Tuple updatedItem = targetTable.createNewRow(existingItem.getKey());
            LocalItemMetadataFiller.MetadataCommittedCallback callback = localItemMetadataFiller.fillItemWithMetadata(updatedItem, localFile, false, isFileContentUpdated);
            MediaMetadataUtils.updateItem(updatedItem, targetTable);
            // Runs only after the write, with the same content flag the filler received.
            if (callback != null) {
                callback.metadataCommitted(updatedItem, targetTable, addedToDigitalLife, isFileContentUpdated);
            }
        } else if (fromTwin) {
            // This is a twin item.
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "The item is not actually updated, but is a twin. Restoring to local item.");
            }
            MediaMetadataUtils.restoreItemToLocal(existingItem, localFile, targetTable);
        } else {
            updated = false;
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "The item is not actually updated. Ignoring it");
            }
        }
        return updated;
    }

    /**
     * Each status helper logs at debug level and returns its code, keeping the log text beside the
     * outcome it reports.
     */
    private int itemUpdatedToDigitalLife() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item updated to digital life");
        }
        return BaseOperationHandler.STATUS_ITEM_UPDATED_TO_DIGITAL_LIFE;
    }

    private int itemUpdatedToExcludedItems() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item updated to excluded items");
        }
        return BaseOperationHandler.STATUS_ITEM_UPDATED_TO_EXCLUDED_ITEMS;
    }

    private int digitalLifeItemUntouched() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Digital life item untouched");
        }
        return BaseOperationHandler.STATUS_DIGITAL_LIFE_ITEM_UNTOUCHED;
    }

    private int excludedItemUntouched() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Excluded item untouched");
        }
        return BaseOperationHandler.STATUS_EXCLUDED_ITEM_UNTOUCHED;
    }
}
