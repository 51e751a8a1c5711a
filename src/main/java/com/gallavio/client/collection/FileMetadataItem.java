package com.gallavio.client.collection;

/**
 * Marks a metadata item as a file (document); it adds no methods of its own.
 */
public interface FileMetadataItem extends MetadataItem {
}
