package com.gallavio.client.ui.view;

import com.gallavio.storage.Tuple;

/**
 * Fills a folder view with a folder.
 */
public interface FolderViewBinder {

    void bindFolderView(FolderView view, Tuple item);
}
