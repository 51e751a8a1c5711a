package com.gallavio.client.source.local;

import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * Fills a metadata row with what can be read from a local file.
 */
public interface LocalItemMetadataFiller {

    /**
     * Called once the row filled by fillItemWithMetadata has been written to its table, for the
     * work that needs the stored row (e.g. creating thumbnails).
     */
    public interface MetadataCommittedCallback {

        /**
         * @param item the row as written
         * @param table the table it was written to
         * @param itemImported true when the table is the digital life one
         * @param fileContentUpdated true for a new file or one whose content changed
         */
        void metadataCommitted(Tuple item, Table table, boolean itemImported, boolean fileContentUpdated);
    }

    /**
     * Fills the row with the metadata of the file.
     *
     * @param item the row to fill
     * @param file the local file
     * @param isNewItem true when the row is a new one
     * @param contentUpdated true when the file content changed
     * @return a callback to run once the row is stored, or null
     */
    MetadataCommittedCallback fillItemWithMetadata(Tuple item, File file, boolean isNewItem, boolean contentUpdated);
}
