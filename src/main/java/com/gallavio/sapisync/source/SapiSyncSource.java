package com.gallavio.sapisync.source;

import com.gallavio.client.source.ThumbnailsNameProvider;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;

import java.util.Vector;

/**
 * The ORIGIN_* constants are origin identifiers that a source can list in getSupportedOrigins to
 * filter server data.
 */
public interface SapiSyncSource extends ThumbnailsNameProvider {
    public static final String ORIGIN_INSTAGRAM = "instagram";
    public static final String ORIGIN_FACEBOOK = "facebook";
    public static final String ORIGIN_GMAIL = "gmail";
    public static final String ORIGIN_DROPBOX = "dropbox";
    public static final String ORIGIN_ONEMEDIAHUB = "omh";

    public boolean exchangesBinaries();

    /**
     * Builds the local item for a server entry described by jOb. A malformed or incomplete jOb
     * surfaces as JSONException.
     */
    public SapiSyncItem createSyncItem(String keyItem,
                                       String syncItemState,
                                       char itemStatus,
                                       String mimeType,
                                       JSONObject jOb,
                                       String serverUrl) throws JSONException;

    public SapiRemoteItemsRetriever createSapiRemoteItemsRetriever(SapiSyncHandler syncHandler);

    public String getItemLuid(String itemKey);

    /**
     * Returns a collection of origins (identifiers) used by the source used for
     * filtering data from the server by origin.
     *
     * @return the supported origins or an empty collection if this source does
     * not support the data filtering by origin.
     */
    public Vector<String> getSupportedOrigins();
}
