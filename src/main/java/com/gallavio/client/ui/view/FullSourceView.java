package com.gallavio.client.ui.view;

import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.ThumbnailsGridView;

import java.util.HashMap;

/**
 * This interface provides the functionalities for a screen that displays the content of
 * a Source, grouped in folders.
 */
public interface FullSourceView extends ThumbnailsGridView, SourceView {

    /**
     * Get the controller associated with the view
     * @return the controller
     */
    FullSourceViewController getController();

    /**
     * Shows the albums/folder view (as opposed to item view)
     * @param active whether to show the view or not
     */
    void setFoldersActive(boolean active);

    /**
     * Shows the metadata view
     * @param active whether to show the view or not
     */
    void setMetadataActive(boolean active);

    /**
     * Updates the item Folders/Albums view
     * @param foldersAlbums The folders/albums currently available
     */
    void updateFolders(Object foldersAlbums);

    /**
     * Updates item Metadata data
     * @param metadataView the item metadata
     */
    void updateMetadata(Object metadataView);

    /**
     * Sends a report to the monitor with the given server path
     *
     * @param path the parameter to append to the report path
     */
    public void reportToMonitor(String path);

    /**
     * Sends a report to the monitor with the given server path and parameters
     *
     * @param path the parameter to append to the report path
     * @param params the hash table of parameters to append as SAPI query parameters
     */
    public void reportToMonitor(String path, HashMap<String, String> params);
}
