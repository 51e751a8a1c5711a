/*
 * Holds the lookups that the local operation handlers share: finding a file's row by an exact
 * entry or by a twin, in either the digital life table or the excluded table, both supplied by the
 * injected MediaMetadata. It also defines the integer status codes the handlers return. Negative
 * values mark not found, not allowed or untouched outcomes, and positive values name the table an
 * add or update went to.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

/**
 * This class represents a base class able to handle operations on local items.
 */
public class BaseOperationHandler {

    private static final String TAG_LOG = BaseOperationHandler.class.getSimpleName();

    /**
     * Codes 1 and 2 are an add and an update in digital life, and 6 and 7 are the same in excluded
     * items. Handlers compare codes by value, so each one must stay distinct.
     */
    static final int STATUS_ITEM_NOT_FOUND = -4;
    static final int STATUS_ITEM_NOT_ALLOWED = -3;
    static final int STATUS_DIGITAL_LIFE_ITEM_UNTOUCHED = -2;
    static final int STATUS_EXCLUDED_ITEM_UNTOUCHED = -1;
    static final int STATUS_ITEM_ADDED_TO_DIGITAL_LIFE = 1;
    static final int STATUS_ITEM_UPDATED_TO_DIGITAL_LIFE = 2;
    static final int STATUS_ITEM_ADDED_TO_EXCLUDED_ITEMS = 6;
    static final int STATUS_ITEM_UPDATED_TO_EXCLUDED_ITEMS = 7;

    private MediaMetadata mediaMetadata;
    private LocalTwinDetectionPolicy localTwinDetectionPolicy;

    public BaseOperationHandler(MediaMetadata mediaMetadata,
                                LocalTwinDetectionPolicy localTwinDetectionPolicy) {
        this.mediaMetadata = mediaMetadata;
        this.localTwinDetectionPolicy = localTwinDetectionPolicy;
    }

    protected Table getMetadataTable() {
        return mediaMetadata.getMetadataTable();
    }

    protected Table getExcludedMetadataTable() {
        return mediaMetadata.getExcludedMetadataTable();
    }

    /**
     * Exact lookup in the digital life table. Because the method is final, subclasses can change
     * the lookup only by overriding findItemFromTable.
     */
    protected final Tuple findItemFromMetadata(File file) {
        Tuple item = findItemFromTable(file, getMetadataTable());
        if (item != null && Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item found from digital life");
        }
        return item;
    }

    protected final Tuple findItemFromExcludedMetadata(File file) {
        Tuple item = findItemFromTable(file, getExcludedMetadataTable());
        if (item != null && Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item found from excluded items");
        }
        return item;
    }

    /**
     * The one hook behind both exact lookups. Callers treat a null result as no matching row.
     */
    protected Tuple findItemFromTable(File file, Table table) {
        return MediaMetadataUtils.findItemForLocalFile(file, table);
    }

    protected Tuple findTwinFromMetadata(File file) {
        Tuple item = findTwinFromTable(file, getMetadataTable());
        if (item != null && Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Twin found from digital life");
        }
        return item;
    }

    protected Tuple findTwinFromExcludedMetadata(File file) {
        Tuple item = findTwinFromTable(file, getExcludedMetadataTable());
        if (item != null && Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Twin found from excluded items");
        }
        return item;
    }

    /**
     * With no twin policy configured this returns null, so both twin searches miss and
     * handleUpdateOperation falls through to not found.
     */
    protected Tuple findTwinFromTable(File file, Table table) {
        return localTwinDetectionPolicy != null ? localTwinDetectionPolicy.findTwinForFile(file, table) : null;
    }

    /**
     * Log and return the matching code, so every handler reports these outcomes the same way.
     */
    int itemNotAllowed() {
        Log.debug(TAG_LOG, () -> "Item not allowed");
        return BaseOperationHandler.STATUS_ITEM_NOT_ALLOWED;
    }

    int itemNotFound() {
        Log.debug(TAG_LOG, () -> "Item not found");
        return BaseOperationHandler.STATUS_ITEM_NOT_FOUND;
    }

    /**
     * Checked exception thrown by updateItem when a constraint rejects a changed file.
     * handleUpdateOperation catches it and returns STATUS_ITEM_NOT_ALLOWED instead.
     */
    static class ItemNotAllowedException extends Exception {
    }
}
