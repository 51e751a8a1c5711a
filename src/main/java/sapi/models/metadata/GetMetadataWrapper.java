/*
 * Holds the file metadata list read from the JSON key media.
 */
package sapi.models.metadata;

import java.util.List;

public class GetMetadataWrapper {

    List<FileMetadata> media;

    public List<FileMetadata> getMedia() {
        return media;
    }
}
