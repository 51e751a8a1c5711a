/*
 * Deletes a batch of locally deleted media items from the server and reports the outcome on the
 * message bus. delete() first reads each item's guid, media type and upload status from the
 * metadata table, then sends one server delete call per media type, retrying when the server call
 * fails. Items are dropped from the digital life label lists once their server delete succeeds or
 * when no server delete is needed. The success, lastErrorCode and ids fields link the steps: run()
 * sends the success event, while getNextSuggestedRescheduleTime() either asks for a reschedule
 * after a network error or sends the failure event.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotAuthorizedCallException;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import java.io.IOException;
import java.util.Vector;

/**
 * Its run() sends only the success event; the scheduler must call getNextSuggestedRescheduleTime()
 * for a failure event to be sent.
 */
public class ItemsDeleteTask extends BasicTask {
    
    /**
     * Maximum number of retries
     */
    private static final int MAX_RETRIES = 2;

    private static final String TAG_LOG = ItemsDeleteTask.class.getSimpleName();

    /**
     * Created in the constructor; setSapiHandler lets a subclass replace it before run() is
     * called.
     */
    private SapiHandler sapiHandler;

    /** the ids of the items to be deleted */
    protected Vector<Long> ids;

    /** The metadata table */
    protected Table metadata;

    /**
     * Passed with metadata to MediaMetadataUtils.removeFromDigitalLife for every item that leaves
     * the deletion list.
     */
    protected Table excludedMetadata;

    /** The status of the deletion */
    protected boolean success;

    /** The configuration used to create the SapiHandler */
    protected Configuration configuration;

    /**
     * A track of the last error experienced executing the task.
     * It takes value on 1000 (generic), 1001 (network), 1003 (payment required)
     */
    private int lastErrorCode = 1000;

    /**
     * Supplies the delay for the next attempt after a network error; failures with any other code
     * are not rescheduled.
     */
    private final RescheduleStrategyProvider rescheduleStrategyProvider;

    public ItemsDeleteTask(Vector<Long> ids, Table metadata, Table excludedMetadata, Controller controller) {
        this.ids = ids;
        this.metadata = metadata;
        this.excludedMetadata = excludedMetadata;

        this.configuration = controller.getConfiguration();
        rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
        setSapiHandler(new SapiHandler(configuration, configuration.getCredentialsProvider()));
    }

    public void run() {
        try {
            delete();
        } finally {
            // Only generate a success event: the failure is generated in the
            // method getNextSuggestedRescheduleTime if no reschedule is
            // performed
            if (success) {
                generateSuccessEvent();
            }
        }
    }

    /**
     * Delete the items from the server.
     */
    public void delete() {

        boolean done = false;
        int attempt;
        int delay = 1000; // 1 sec

        // Reset so that state from an earlier run can't turn into a success or failure event, or
        // into a reschedule decision, for this run.
        success = false;
        lastErrorCode = 1000;
        Vector<ItemToDelete> itemsToDelete = new Vector<ItemToDelete>();
        QueryResult res = null;

        // First check credentials
        if (configuration.isCredentialsCheckPending()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "User is not logged in, giving up");
            }
        } else {

            try {
                
                metadata.open();
                for (Long id : ids) {
                    // Each id runs its own query, so the result of the previous id is closed
                    // first; the finally block closes the last one.
                    if (res != null) {
                        res.close();
                        res = null;
                    }
                    QueryFilter qf = metadata.createQueryFilter(id);
                    res = metadata.query(qf);
                    
                    if (res.hasMoreElements()) {
                        Tuple row = res.nextElement();

                        String guid = row.getStringFieldOrNullIfUndefined(
                                row.getColIndexOrThrow("guid"));
                        String mediaTypeAux = MediaTypePluginManager.getMediaTypePluginForItem(row).getMediaType();
                        // A guid-less item is dropped from the label lists here and never enters
                        // itemsToDelete, so no server call is made for it.
                        if (StringUtil.isNullOrEmpty(guid)) {
                            // No need to delete the item from the server: it was never synced
                            // Even though we will be removing it from the metadata table,
                            // we still need to remove it from the digital life label list
                            Log.error(TAG_LOG, "No GUID defined, deletion is impossible");
                            MediaMetadataUtils.removeFromDigitalLife(id, metadata, excludedMetadata);
                            continue;
                        }
                        Long deleted = row.getLongField(metadata
                                .getColIndexOrThrow("deleted"));
                        // One row that is not flagged as deleted aborts the whole batch before any
                        // server call, leaving success false.
                        if (deleted.longValue() != 1) {
                            throw new DeleteException("Item " + id
                                    + " is not marked as deleted on the DB");
                        }
                        Long uploadStatus = row.getLongField(metadata
                                .getColIndexOrThrow("upload_content_status"));
                        itemsToDelete.add(new ItemToDelete(mediaTypeAux, guid, id, uploadStatus));
                    } else {
                        // A missing row is only logged; the other ids are still processed.
                        Log.error(TAG_LOG, "Cannot find item to delete " + id);
                    }
                }
            } catch (DeleteException e) {
                Log.error(TAG_LOG, "Invalid delete task", e);
                // Both catch blocks return without a server call; the finally block below still
                // closes the result and the table.
                return;
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot query metadata table", e);
                return;
            } finally {
                if (res != null) {
                    res.close();
                }
                try {
                    metadata.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            
            attempt = 0;
            // Each pass of the loop is one attempt; only a DeleteException leads to another pass,
            // and items whose media type already succeeded have been removed, so they are not sent
            // again.
            do {
                Vector<ItemToDelete> itemsToRemoveFromDeletion = new Vector<ItemToDelete>();
                for (ItemToDelete item : itemsToDelete) {
                    // Items never uploaded need no server deletion
                    if (item.getUploadStatus().longValue() == MediaMetadata.ITEM_NOT_UPLOADED) {
                        itemsToRemoveFromDeletion.add(item);
                    }
                }
                if (itemsToRemoveFromDeletion.size() > 0) {
                    itemsToDelete.removeAll(itemsToRemoveFromDeletion);
                }
                // On an empty list the media type loop below does nothing, so the loop ends after
                // this pass and the task counts as a success.
                if (itemsToDelete.size() == 0) {
                    // Nothing to do
                    done = true;
                }

                try {
                    // Each distinct media type gets one server call carrying every guid of that
                    // type.
                    for (String mediaType : getMediaTypesFromItems(itemsToDelete)) {
                        Vector<String> guidsByType = new Vector<String>();
                        for (int j = 0; j < itemsToDelete.size(); j++) {
                            if (itemsToDelete.get(j).getMediaType().equals(mediaType)) {
                                guidsByType.add(itemsToDelete.get(j).getGuid());
                            }
                        }
                        // Returns normally when the server deleted the items or reported them as
                        // already deleted; anything else throws before the items are removed
                        // below.
                        deleteItems(guidsByType, mediaType, sapiHandler);
                        // The vector is reused, so entries from the upload status pass or an
                        // earlier media type must not be removed again.
                        itemsToRemoveFromDeletion.clear();
                        for (ItemToDelete item : itemsToDelete) {
                            // Matching is by guid, so every item sharing a guid of this batch is
                            // dropped from the label lists and from the pending list.
                            if (guidsByType.contains(item.getGuid())) {
                                itemsToRemoveFromDeletion.add(item);
                                MediaMetadataUtils.removeFromDigitalLife(item.getId(), metadata, excludedMetadata);
                            }
                        }
                        if (itemsToRemoveFromDeletion.size() > 0) {
                            itemsToDelete.removeAll(itemsToRemoveFromDeletion);
                        }
                    }

                    done = true;
                } catch (DeleteException ue) {
                    Log.error(TAG_LOG, "Cannot delete item", ue);
                    // With MAX_RETRIES = 2 there are at most three attempts: attempt 0 fails and
                    // waits 1000 ms, attempt 1 fails and waits 2000 ms, and a failure on attempt 2
                    // gives up with success false and code 1000.
                    if (attempt < MAX_RETRIES) {
                        try {
                            Thread.sleep(delay);
                        } catch (Exception e) {
                            // NOP;
                        }
                    } else {
                        Log.error(TAG_LOG, "Cannot delete item, giving up", ue);
                        return;
                    }
                    attempt++;
                    delay = delay * 2; // exp backoff
                } catch (Exception ex) {
                    // Non-retryable failures end the task at once; the code set here decides in
                    // getNextSuggestedRescheduleTime whether the task is scheduled again.
                    Log.error(TAG_LOG, "Cannot delete item, giving up", ex);
                    // If we got a PaymentRequiredException then keep track of
                    // the error code 1003, so that the failure event can be
                    // used to display a notification.
                    if (ex instanceof PaymentRequiredException) {
                        lastErrorCode = 1003;
                        return;
                    }
                    if (ex instanceof IOException) {
                        lastErrorCode = 1001;
                        return;
                    } else if (ex instanceof SapiException) {
                        SapiException se = (SapiException)ex;
                        // These two SAPI codes count as network errors (1001), so the task is
                        // rescheduled; every other SapiException keeps the generic code 1000.
                        if ("NO_CONNECTION".equals(se.getCode()) || "HTTP-400".equals(se.getCode())) {
                            lastErrorCode = 1001;
                            return;
                        }
                    }

                    // We give up, consider we got here the user action (he performed
                    // a deletion) but we fail on the delete itself, so didn't delete anything, so this
                    // item won't be deleted ever.
                    return;
                }
            } while (!done);

            // if we arrived here, it means the deletion succeeded
            success = true;
        }
    }


    protected void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    public String getId() {
        // Every id is followed by a comma, so for ids 5 and 7 the result is "ItemsDeleteTask for
        // id 5,7, in " plus the table name.
        StringBuffer res = new StringBuffer("ItemsDeleteTask for id ");
        for (Long id : ids) {
            res.append(id).append(',');
        }
        res.append(" in ").append(metadata.getName());
        return res.toString();
    }

    /**
     * String representation
     *
     * @return the text representing this object
     */
    public String toString() {
        return getId();
    }
    
    /**
     * Returns -1 with no event after a success, since run() already sent the success event. After
     * a failure only code 1001 asks the provider for a time; if that gives -1, or the code is 1000
     * or 1003, the failure event is sent once and -1 is returned.
     */
    public long getNextSuggestedRescheduleTime(int attempt, Throwable t) {

        long res = -1;

        if (rescheduleStrategyProvider != null && !success) {

            // We try again if we experienced a network error
            if (lastErrorCode == 1001) {
                res = rescheduleStrategyProvider.computeNextRescheduleTime(attempt);

                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "The delete task completed with a network error, reschedule it at " + res);
                }
            } else {
                res = -1;
            }
        }
        // Notify failure event, this is the case where no more reschedules must
        // be attempted (success == false, res == -1)
        if (res == -1 && !success) {
            generateFailureEvent();
        }
        return res;
    }
    
   
    /**
     * Make the SAPI call to delete an item and interpret the response
     */
    private void deleteItems(Vector<String> guids, String mediaType, SapiHandler sapiHandler)
            throws DeleteException, IOException {

        // An empty list, such as a media type whose items were all removed, makes no server call
        // and counts as success.
        if (guids.size() == 0) {
            return;
        }

        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Deleting items " + guids.toString());
        }

        SapiDeleteSyncListener sapiListener = new SapiDeleteSyncListener();
        sapiHandler.setSapiRequestListener(sapiListener);

        try {
            JSONObject deleteResponse = null;
            Vector<String> params = new Vector<String>();
            // The softdelete=true parameter is sent only when the server reports support for the
            // trash feature.
            if (ServerCaps.from(configuration).isSupported(ServerCaps.Feature.TRASH)) {
                params.addElement("softdelete=true");
            }
            String mediaTypeMultiple = MediaTypePluginManager.getMediaTypeMultiple(mediaType);
            deleteResponse = sapiHandler.query("media/" + mediaType, "delete", params, null, createDeleteRequest(guids, mediaTypeMultiple),"POST");
            if (deleteResponse != null && !deleteResponse.has("error")) {
                sapiHandler.setSapiRequestListener(null);
            } else if (deleteResponse != null && deleteResponse.has("error")) {
                String code = deleteResponse.getJSONObject("error").optString("code");
                if (code != null) {
                    // Items already deleted on the server are not an error
                    if ("MED-1016".equals(code)
                            || "MED-1017".equals(code)
                            || "PIC-1000".equals(code)) {
                        return;
                    }
                }
                throw new DeleteException("SAPI error while deleting item");
            } else {
                // A null response is treated like a server error, so it is retried by the loop in
                // delete().
                throw new DeleteException("SAPI error while deleting item");
            }

        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
            throw new DeleteException("Unsupported SAPI call");
        } catch (NotAuthorizedCallException nae) {
            Log.error(TAG_LOG, "Server authentication failure, try to login again", nae);
            // Rethrown unchanged instead of being wrapped, so delete() handles it in its generic
            // catch and gives up without retrying.
            throw nae;
        } catch (JSONException ex) {
            Log.error(TAG_LOG, "JSON error", ex);
            throw new DeleteException("JSON error");
        } catch (UnknownSapiVersionException e) {
            // Wrapped in a DeleteException so these items are not removed locally as if they had
            // been deleted.
            e.printStackTrace();
            throw new DeleteException("Unknown SAPI version");
        }
    }

    /**
     * For guids g1 and g2 the body is {"data":{M:["g1","g2"]}}, where M is the value that
     * getMediaTypeMultiple returns for the media type.
     */
    private JSONObject createDeleteRequest(Vector<String> guids, String mediaTypeMultiple) throws JSONException {
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray ids = new JSONArray();
        for (String guid : guids) {
            ids.put(guid);
        }
        data.put(mediaTypeMultiple, ids);
        request.put("data", data);
        return request;
    }
    
    protected void generateFailureEvent() {
        // Send a message to the bus
        DeleteTaskMessage um = new DeleteTaskMessage(2);
        um.setIds(ids);
        um.setErrorCode(lastErrorCode);
        Bus.getInstance().sendMessage(um);
    }

    protected void generateSuccessEvent() {
        DeleteTaskMessage um = new DeleteTaskMessage(1);
        um.setIds(ids);
        Bus.getInstance().sendMessage(um);
    }

    /**
     * Returns each media type once, in the order first seen: items of types A, B, A give [A, B].
     */
    private Vector<String> getMediaTypesFromItems(Vector<ItemToDelete> items) {
        Vector<String> mediaTypes = new Vector<String>();
        for (ItemToDelete item : items) {
           if (!mediaTypes.contains(item.getMediaType())) {
               mediaTypes.add(item.getMediaType());
           }
        }
        return mediaTypes;
    }

    // -------------------------------------------------------- Private Classes
    private class DeleteException extends Exception {
        public DeleteException(String msg) {
            super(msg);
        }
    }

    /**
     * Every callback is empty; the listener is set on the handler for the duration of a delete
     * call.
     */
    private class SapiDeleteSyncListener implements SapiHandler.SapiQueryListener {

        public SapiDeleteSyncListener() {
        }

        public void queryStarted(long totalSize) {
        }

        public void queryProgress(long size) {
        }

        public void queryEnded() {
        }
    }

    /**
     * Relies on Object equality, so removeAll in delete() removes exactly the instances collected
     * in the same call.
     */
    private class ItemToDelete {

        private String mediaType;
        private String guid;
        private Long id;
        private Long uploadStatus;

        public ItemToDelete(String mediaType, String guid, Long id, Long uploadStatus) {
            this.mediaType = mediaType;
            this.guid = guid;
            this.id = id;
            this.uploadStatus = uploadStatus;
        }

        public String getMediaType() {
            return mediaType;
        }

        public void setMediaType(String mediaType) {
            this.mediaType = mediaType;
        }

        public String getGuid() {
            return guid;
        }

        public void setGuid(String guid) {
            this.guid = guid;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getUploadStatus() {
            return uploadStatus;
        }

        public void setUploadStatus(Long uploadStatus) {
            this.uploadStatus = uploadStatus;
        }
    }
}
