/*
 * Configures the generic remote items retriever for the family source. It hands over the source
 * name, a fixed list of metadata field names, and the caller's origins and pending origins
 * unchanged.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.source.GenericMediaRemoteItemsRetriever;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.sapisync.SapiSyncHandler;

import java.util.List;
import java.util.Vector;

/**
 * Implementation of GenericMediaRemoteItemsRetriever for the family source.
 */
public class FamilyRemoteItemsRetriever extends GenericMediaRemoteItemsRetriever {
    private static final String FAMILY_SOURCE = "family";
    // We're interested only to certain metadata
    private static final JSONArray FAMILY_METADATA_FIELDS = new JSONArray();
    static {
        // Filled once, when the class is initialized. This single array of thirteen names is
        // passed to the constructor of every instance.
        FAMILY_METADATA_FIELDS.put("name");
        FAMILY_METADATA_FIELDS.put("url");
        FAMILY_METADATA_FIELDS.put("creationdate");
        FAMILY_METADATA_FIELDS.put("modificationdate");
        FAMILY_METADATA_FIELDS.put("postingdate");
        FAMILY_METADATA_FIELDS.put("size");
        FAMILY_METADATA_FIELDS.put("exif");
        FAMILY_METADATA_FIELDS.put("playbackurl");
        FAMILY_METADATA_FIELDS.put("etag");
        FAMILY_METADATA_FIELDS.put("thumbnails");
        FAMILY_METADATA_FIELDS.put("videometadata");
        FAMILY_METADATA_FIELDS.put("audiometadata");
        FAMILY_METADATA_FIELDS.put("origin");
    }

    public FamilyRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler,
            Vector<String> origins, List<String> pendingOrigins) {
        // The family source name fills two of the parameters, with null passed between them.
        super(
            sapiSyncHandler,
            FAMILY_SOURCE,
            null,
            FAMILY_SOURCE,
            FAMILY_METADATA_FIELDS,
            origins,
            pendingOrigins);
    }
}
