package com.gallavio.client.source.local;

import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * Tells whether a local file changed since its row was written.
 */
public interface LocalUpdateDetectionPolicy {

    /**
     * Returns true when the content of the file differs from the one the row describes.
     */
    boolean isFileContentUpdated(File file, Tuple item);

    /**
     * Returns true when the file metadata (name, location) differs from the row.
     */
    boolean isFileMetadataUpdated(File file, Tuple item);
}
