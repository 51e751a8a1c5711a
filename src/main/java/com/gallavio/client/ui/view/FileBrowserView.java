package com.gallavio.client.ui.view;

import java.io.File;

/**
 * A view browsing the folders of the device.
 */
public interface FileBrowserView {

    void setPath(String path);

    void setEmptyViewText(String text);

    /**
     * The folder shown.
     */
    File getCurrentFolder();
}
