package com.gallavio.client.source.origin;

import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

/**
 * The extra metadata an origin (a connected service such as Dropbox or Facebook) gives to the
 * items imported from it, kept in a table of its own whose rows point at the item through the
 * "metadata_item_id" column.
 */
public interface OriginMetadata {

    /**
     * Returns the table holding the origin metadata
     */
    Table getTable();

    /**
     * Fills a row of the origin table with the origin info received for the item with the given
     * id. A null origin leaves the row unchanged.
     */
    void fillTupleWithJSONOrigin(Tuple item, MediaJSONObject.JSONOrigin jsonOrigin, Long itemId);

    /**
     * Returns the origin row of the item with the given id, or null
     */
    Tuple getItemWithMetadataId(Long itemId);
}
