package com.gallavio.client.ui;

import java.io.File;

/**
 * Receives the folder the user chose to save items to.
 */
public interface SaveToResultReceiver {

    /**
     * @param saveToDirectory the folder chosen, or null if none was
     */
    void receiveSaveToResult(File saveToDirectory, Screen screen);
}
