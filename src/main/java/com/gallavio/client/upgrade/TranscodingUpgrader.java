/*
 * Starts a one-time transcoding-status check for remote videos, and only once the Barbera upgrade
 * is no longer pending. upgradeIfNeeded checks both configuration flags. upgrade then collects the
 * guids of remote gallery items whose media_type is "video" and hands them to a
 * TranscodingStatusFetcher backed by a SapiSyncHandler, which runs on a new thread. The pending
 * flag is cleared as soon as that thread starts, independent of the fetch result.
 */
package com.gallavio.client.upgrade;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.TranscodingStatusFetcher;
import com.gallavio.client.source.metadata.GalleryMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Collects the remote videos and fetches their
 * transcoding status through SAPI
 */
public class TranscodingUpgrader {
    
    private final static String TAG_LOG = TranscodingUpgrader.class.getSimpleName();

    public TranscodingUpgrader () {
    }

    /**
     * Returns true only when the fetch was started in this call; it returns false while Barbera is
     * still pending or once the transcoding flag has been cleared.
     */
    public boolean upgradeIfNeeded() {
        boolean upgraded = false;
        
        if (!getConfiguration().isBarberaUpgradePending() && getConfiguration().isTranscodingUpgradePending()) {
            Log.info(TAG_LOG, "Performing Transcoding upgrade");
            upgrade();
            Log.info(TAG_LOG, "Transcoding upgrade completed");
            // Cleared before the background fetch completes; a SapiException thrown there is only
            // logged and does not restore the flag.
            getConfiguration().setTranscodingUpgradePending(false);
            upgraded = true;
        }
        return upgraded;
    }

    protected void upgrade() {
        checkForTranscodingStatuses();
    }

    private void checkForTranscodingStatuses() {
        // getVidIds runs on the calling thread, so the gallery table scan finishes before the
        // thread is created; only the status fetch is asynchronous.
        final TranscodingStatusFetcher fetcher = new TranscodingStatusFetcher(getVidIds(), new SapiSyncHandler(Controller.getInstance().getConfiguration()));
        Thread aThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The gallery plugin and network status are looked up inside the thread when
                    // it runs, not when it is created.
                    fetcher.getTranscodingStatuses(Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID), PlatformFactory.createNetworkStatus());
                } catch (SapiException e) {
                    Log.error(TAG_LOG, "Failed to fetch video status", e);
                }
            }
        });
        aThread.start();
    }

    /**
     * Returns guids in query order for rows that are both remote and of type "video", or an empty
     * vector if none match. Returns null if opening, querying or reading a row throws. Errors from
     * closing are ignored.
     */
    private Vector<String> getVidIds() {
        Table galleryTable = new GalleryMetadata().getMetadataTable();
        QueryResult qr = null;     
        Vector<String> ids = new Vector<String>();
        try {
            galleryTable.open();
            qr = galleryTable.query();
            
            while (qr.hasMoreElements()) {
                Tuple aTuple = qr.nextElement();
                if (MediaMetadataUtils.isRemoteItem(aTuple)) {
                    if (aTuple.getStringField(aTuple.getColIndexOrThrow("media_type")).equals("video")) {
                        ids.add(aTuple.getStringField(aTuple.getColIndexOrThrow("guid")));
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to get video ids", ex);
            // Ids gathered before the failure are discarded; the caller receives null, not a
            // partial list.
            ids = null;
        } finally {
            try {
                if (qr != null) {
                    qr.close();
                }
            } catch (Exception ex) { }
            try {
                galleryTable.close();
            } catch (Exception ex) { }
        }
        return ids;
    }
    
    /**
     * Fetched from the Controller singleton on every call instead of being cached in a field.
     */
    private Configuration getConfiguration() {
        return Controller.getInstance().getConfiguration();
    }
    
}
