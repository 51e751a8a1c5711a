package com.gallavio.client.source.local;

import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sync.SyncSource;

import java.io.File;

/**
 * Keeps among the excluded items the files the source can hold: existing files with an
 * extension the source supports, not empty unless the source supports empty items, and not
 * bigger than the source's maximum item size.
 */
public class SourceExcludedItemsConstraint implements ExcludedItemsConstraint {

    private final SourcePlugin sourcePlugin;

    public SourceExcludedItemsConstraint(SourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
    }

    @Override
    public boolean allowsItem(File file, boolean isUpdate) {
        return sourcePlugin.supportsExcludedItems() && isFileSupported(file);
    }

    /**
     * Returns true when the source can hold the file.
     */
    protected boolean isFileSupported(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        long size = file.length();
        if (size == 0 && !sourcePlugin.supportsEmptyItems()) {
            return false;
        }
        if (sourcePlugin.getConfig() != null) {
            long maxSize = sourcePlugin.getConfig().getMaxItemSize();
            if (maxSize > 0 && size > maxSize) {
                return false;
            }
        }
        SyncSource syncSource = sourcePlugin.getSyncSource();
        if (syncSource instanceof GallavioMediaSyncSource) {
            return ((GallavioMediaSyncSource) syncSource).isSupportedExtension(file.getName());
        }
        return true;
    }
}
