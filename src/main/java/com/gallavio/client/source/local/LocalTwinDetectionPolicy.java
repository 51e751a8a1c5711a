package com.gallavio.client.source.local;

import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * Finds the row of a table that stands for the same item as a local file found elsewhere (a
 * twin), e.g. after the file was moved or the item came from the server.
 */
public interface LocalTwinDetectionPolicy {

    /**
     * Returns the twin of the file in the table, or null when there is none.
     */
    Tuple findTwinForFile(File file, Table table);
}
