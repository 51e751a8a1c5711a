package com.gallavio.client.source.metadata;

/**
 * Manages the metadata for the files (documents) source: the base media columns only.
 */
public class FileMetadata extends MediaMetadata {

    public FileMetadata() {
        super("files");
    }

    @Override
    protected String getMediaTypeDefaultValue() {
        return "file";
    }
}
