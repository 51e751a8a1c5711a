package com.gallavio.client.ui.view;

/**
 * Makes folder views.
 */
public interface FolderViewFactory {

    FolderView createFolderView();
}
