package com.gallavio.client.source.local;

import java.io.File;

/**
 * Decides whether a local file may be part of the digital life (the items backed up).
 */
public interface DigitalLifeConstraint {

    /**
     * @param file the local file
     * @param isUpdate true when the file updates an item already stored, false for a new one
     * @return true when the file may be added to (or updated in) the digital life
     */
    boolean allowsItem(File file, boolean isUpdate);
}
