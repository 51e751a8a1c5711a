package com.gallavio.client.source.local;

import java.io.File;

/**
 * Decides whether a local file that is not part of the digital life is kept among the excluded
 * (not backed up) items, so the user can still be offered to back it up.
 */
public interface ExcludedItemsConstraint {

    /**
     * @param file the local file
     * @param isUpdate true when the file updates an item already stored, false for a new one
     * @return true when the file may be kept among the excluded items
     */
    boolean allowsItem(File file, boolean isUpdate);
}
