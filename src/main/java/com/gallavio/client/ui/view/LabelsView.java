package com.gallavio.client.ui.view;

import com.gallavio.storage.QueryResult;

/**
 * A view listing albums.
 */
public interface LabelsView {

    void setLabels(QueryResult labels);

    void setLoadingViewVisibility(boolean loading);

    /**
     * True when the user picks an album here rather than opening it.
     */
    boolean isLabelPicker();

    void updateView();
}
