package com.gallavio.client.ui.view;

import com.gallavio.client.source.Folder;

/**
 * The view of one folder in a list of folders.
 */
public interface FolderView {

    Folder getFolder();

    void setFolder(Folder folder);

    void setViewEnabled(boolean enabled);

    void setOnClickListener(OnClickListener listener);
}
