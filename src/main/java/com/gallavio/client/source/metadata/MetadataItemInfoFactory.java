package com.gallavio.client.source.metadata;

import com.gallavio.client.localization.Localization;
import com.gallavio.storage.Tuple;

import java.util.List;

/**
 * Builds the rows of the info panel of an item stored in a metadata table.
 */
public interface MetadataItemInfoFactory {

    /**
     * One row of the info panel.
     */
    public static class MetadataInfo {

        /** The column the value comes from, or null when it comes from elsewhere. */
        public final String column;
        /** The localized label of the row. */
        public final String key;
        /** The value shown. */
        public final String value;

        public MetadataInfo(String column, String key, String value) {
            this.column = column;
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Returns the rows describing the item, in the order they are shown.
     *
     * @param item the item
     * @param placeTaken the place the item was taken at, or null
     * @param localization the localization for the labels
     */
    List<MetadataInfo> getMetadataInfo(Tuple item, String placeTaken, Localization localization);
}
