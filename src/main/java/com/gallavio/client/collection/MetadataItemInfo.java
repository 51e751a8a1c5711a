package com.gallavio.client.collection;

import java.util.List;

/**
 * What the info panel of an item shows: a title and a list of label/value rows.
 */
public interface MetadataItemInfo {

    /**
     * One row of the info panel.
     */
    public static class MetadataInfo {

        /** The localized label of the row. */
        public final String key;
        /** The value shown. */
        public final String value;

        public MetadataInfo(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Returns the title of the panel
     */
    public String getTitle();

    /**
     * Returns the rows of the panel, in the order they are shown
     */
    public List<MetadataInfo> getInfo();
}
