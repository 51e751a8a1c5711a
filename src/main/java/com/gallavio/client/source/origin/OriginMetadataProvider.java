package com.gallavio.client.source.origin;

import java.util.Vector;

/**
 * Gives the origin metadata of each origin a source supports.
 */
public interface OriginMetadataProvider {

    /**
     * Returns the names of the origins with origin metadata
     */
    Vector<String> getSupportedOrigins();

    /**
     * Returns the origin metadata of the given origin, or null
     */
    OriginMetadata getMetadataOrigin(String origin);

    /**
     * Returns the origin metadata that has a row for the item, or null
     */
    OriginMetadata getMetadataOriginForItem(Long itemId);
}
