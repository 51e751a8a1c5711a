package com.gallavio.client.controller;

import java.io.File;

/**
 * Decides which files a file browser shows.
 */
public interface FileBrowserFilter {

    /**
     * @return the file to show, or null to hide it
     */
    File filterFile(File file);
}
