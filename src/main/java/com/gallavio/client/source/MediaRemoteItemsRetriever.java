/*
 * Fetches remote changes for the "media" source through the generic retriever, asking the server
 * for a fixed list of metadata fields, and then handles the external services that the change set
 * reports as changed. For each changed service name it fetches the remote service, saves it
 * locally and tells the import monitor about its new status for this retriever's media types. The
 * constructor turns on external service changes for every instance, so each call to
 * getRemoteChanges may carry that list.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.ServicesImportMonitor;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.util.Log;

import java.util.List;
import java.util.Vector;

public class MediaRemoteItemsRetriever extends GenericMediaRemoteItemsRetriever {

    private static final String TAG_LOG = MediaRemoteItemsRetriever.class.getSimpleName();
    
    private static final String MEDIA_SOURCE = "media";
    
    /**
     * Shared by all instances and filled once by the static block below; it is passed to the
     * parent as the set of metadata fields to request for each item.
     */
    private static JSONArray MEDIA_METADATA_FIELDS = new JSONArray();
    
    private final Vector<String> mediaTypes;
    
    private final ServicesImportMonitor servicesImportMonitor;
    private final ExternalServices externalServices;

    static {
        MEDIA_METADATA_FIELDS.put("name");
        MEDIA_METADATA_FIELDS.put("url");
        MEDIA_METADATA_FIELDS.put("creationdate");
        MEDIA_METADATA_FIELDS.put("modificationdate");
        MEDIA_METADATA_FIELDS.put("size");
        MEDIA_METADATA_FIELDS.put("exif");
		MEDIA_METADATA_FIELDS.put("playbackurl");
		MEDIA_METADATA_FIELDS.put("etag");
		MEDIA_METADATA_FIELDS.put("thumbnails");
        MEDIA_METADATA_FIELDS.put("folderid");
        MEDIA_METADATA_FIELDS.put("videometadata");
        MEDIA_METADATA_FIELDS.put("audiometadata");
        MEDIA_METADATA_FIELDS.put("transcodingstatus");
        MEDIA_METADATA_FIELDS.put("shared");
        MEDIA_METADATA_FIELDS.put("exported");
        MEDIA_METADATA_FIELDS.put("origin");
        MEDIA_METADATA_FIELDS.put("favorite");
    }
    
    public MediaRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler, Vector<String> mediaTypes,
				Vector<String> origins, List<String> pendingOrigins, String sortOrder,
				ExternalServices externalServices, ServicesImportMonitor servicesImportMonitor) {
    	// The same mediaTypes vector is passed for two of the parent's arguments and is also kept
    	// here for the import monitor updates.
    	super(sapiSyncHandler, MEDIA_SOURCE, sortOrder, mediaTypes, mediaTypes, 
    			MEDIA_METADATA_FIELDS, origins, pendingOrigins);
        this.mediaTypes = mediaTypes;
        this.externalServices = externalServices;
        this.servicesImportMonitor = servicesImportMonitor;        
        setIncludeExternalServiceChanges(true);
    }

    @Override
    public SapiRemoteItemsRetriever.RemoteChangesInfo getRemoteChanges(long anchor) throws SapiException {
        // The parent does the actual retrieval; the service handling below only adds side effects
        // and never changes the returned value.
        SapiRemoteItemsRetriever.RemoteChangesInfo remoteChangesInfo = super.getRemoteChanges(anchor);
        // A null result or a result without a change set is returned as is, with no service
        // handling.
        if (remoteChangesInfo != null && remoteChangesInfo.changesSet != null) {
            JSONArray changedServices = remoteChangesInfo.changesSet.externalServices;
            if (changedServices != null) {
                // One try wraps the whole loop, so a JSONException at any index skips that service
                // and all services after it; it is only logged, and the changes are still
                // returned.
                try {
                    for (int i = 0; i < changedServices.length(); ++i) {
                        String changedService = changedServices.getString(i);
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Service " + changedService + " has changed");
                        }
                        Service service = externalServices.getRemoteService(changedService);
                        // A name with no matching remote service is skipped without logging; a
                        // found service is saved first, and only then is the monitor updated, so
                        // the monitor sees the stored service.
                        if (service != null) {
                            if (Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Saving service: " + service.getDisplayName());
                            }
                            // Save the service
                            externalServices.saveService(service, false);
                            // Update import status
                            servicesImportMonitor.remoteServiceStatusChanged(service, mediaTypes);
                        }
                    }
                } catch (JSONException ex) {
                    Log.error(TAG_LOG, "Failed to check updated services", ex);
                }
            }
        }
        return remoteChangesInfo;
    }
}
