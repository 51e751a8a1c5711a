package com.gallavio.client.source;

import com.gallavio.storage.QueryResult;

/**
 * Reads and changes the collaborative (shared with members) labels.
 */
public interface ICollaborativeLabelsManager {

    /**
     * Returns the collaborative labels, sorted by the field (none when null), or null on error.
     */
    QueryResult getCollaborativeLabels(String field, boolean ascending);

    /**
     * Sets whether the label is collaborative, on the server and locally.
     */
    void setLabelCollaboration(Label label, boolean value) throws Exception;
}
