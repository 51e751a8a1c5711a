/*
 * Refreshes the stored transcoding status of video items. It asks the server for the
 * transcodingstatus and playbackurl fields of a fixed set of guids, rebuilds a metadata row for
 * each returned item, and writes all rows back to the source plugin's metadata table in one bulk
 * operation. The guid list and sync handler are set at construction; getTranscodingStatuses does
 * the work and getIds turns the guids into the request's id array.
 */
package com.gallavio.client.source;

import com.gallavio.client.mediatype.video.VideoTupleFiller;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncItem;
import com.gallavio.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Vector;

public class TranscodingStatusFetcher {

    private static final String TAG_LOG = Labels.class.getSimpleName();

    /**
     * Replaced by the constructor argument, which may be null; getTranscodingStatuses then does
     * nothing.
     */
    private Vector<String> guids = new Vector<String>();
    private SapiSyncHandler sapiSyncHandler;

    public TranscodingStatusFetcher(Vector<String> guids, SapiSyncHandler sapiSyncHandler) {
        this.guids = guids;
        this.sapiSyncHandler =  sapiSyncHandler;
    }

    /**
     * Fetches the transcoding status of the items from the server and stores it
     * in the metadata table of the source plugin.
     *
     * @throws SapiException
     * @param sourcePlugin
     * @param networkStatus
     */
    public void getTranscodingStatuses(SourcePlugin sourcePlugin, NetworkStatus networkStatus) throws SapiException {
        // Nothing is fetched for a null or empty guid list or while offline; in both cases the
        // method returns without error.
        if (guids != null && guids.size() > 0) {
            try {
                if (networkStatus.isConnected()) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Starting to get Transcoding Statuses");
                    }

                    Vector<Table.BulkOperation> statusOps = new Vector<Table.BulkOperation>();
                    Table vidTable = sourcePlugin.getMetadataTable();
                    SapiRemoteItemsRetriever.RemoteItemsInfo response = null;

                    JSONArray fields = new JSONArray();
                    fields.put("transcodingstatus");
                    fields.put("playbackurl");

                    try {
                        // The source plugin's sync source is cast to SapiSyncSource, so it must be
                        // one. A SapiException from the server is only logged, and the method
                        // returns without updating anything.
                        response =
                                ((SapiSyncSource) sourcePlugin.getSyncSource())
                                        .createSapiRemoteItemsRetriever(this.sapiSyncHandler)
                                        .getItems(getIds(), fields);
                    } catch (SapiException ex) {
                        Log.error(TAG_LOG, "Error getting status from server", ex);
                        return; // status will be refreshed the next time around
                    }

                    // The table is opened only when the response carries items, and the finally
                    // block closes it even if processing a JSON entry throws.
                    if (response.dataSet.items != null) {
                        vidTable.open();
                        try {
                        VideoTupleFiller videoTupleFiller = new VideoTupleFiller(
                                null, PlatformFactory.createMediaUtils());
                        HashMap<String, Long> itemGuidsIdsMapping = sourcePlugin.getGuidsIdsMapping();
                        JSONArray array = response.dataSet.items;
                        //
                        // Process items
                        //
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            // Each JSON entry becomes a new MediaSyncItem keyed by its server id.
                            // That key is mapped through the plugin's guid-to-id mapping to the
                            // local row id, and VideoTupleFiller copies the returned fields into a
                            // fresh row for that id.
                            MediaSyncItem mediaSyncItem = new MediaSyncItem(obj.getString("id")
                                    , null, SyncItem.STATE_NEW, null, obj, null);
                            Tuple tuple = vidTable.createNewRow(itemGuidsIdsMapping.get(mediaSyncItem.getKey()));
                            videoTupleFiller.populateTupleWithMetadata(tuple, null, mediaSyncItem);
                            statusOps.add(vidTable.new BulkOperation(1, tuple));
                        }

                        // Operations are applied only after the loop, so a JSON entry that fails
                        // earlier leaves the table unchanged.
                        if (!statusOps.isEmpty()) {
                            if (Log.isLoggable(Log.TRACE)) {
                                Log.trace(TAG_LOG, "Updating " + statusOps.size() + " video transcoding status");
                            }
                            try {
                                vidTable.bulkOperations(statusOps);
                            } catch (Table.BulkOperationException e) {
                                Log.error(TAG_LOG, "ERROR updating bulk video transcoding status", e);
                            }

                        }
                        } finally {
                            vidTable.close();
                        }
                    }
                }
            } catch (NotSupportedCallException ex) {
                Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
                throw new SapiException.CallNotSupported();
            } catch (JSONException ex) {
                Log.error(TAG_LOG, "Server SAPI exception unknown", ex);
                throw new SapiException.Unknown();
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Server SAPI no connection", ex);
                throw new SapiException.NoConnection();
            }
        }
    }

    /**
     * Sends each guid as a number rather than a string: the guid "42" becomes the JSON number 42.
     */
    private JSONArray getIds() throws UnsupportedEncodingException {
        JSONArray ret = new JSONArray();
        for (String guid : guids) {
            ret.put(Long.parseLong(guid));
        }
        return ret;

    }

}
