/*
 * Extends the upload-and-notify trigger so that, once a set of items has been uploaded, they are
 * passed on to an external service. start builds a DelayedDispatchToExternalService, hands it to
 * the inherited start and records the chosen album as the service's last used one. When the
 * deferred action commits, it reads each item's guid from the plugin's metadata table and calls
 * the shared ExternalServiceHandler. This trigger is named as the listener. Its completion
 * callback either moves forward the last modified time of the sent media items or, when the album
 * no longer exists, clears the remembered album.
 */
package com.gallavio.client.controller;

import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.services.Album;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

/**
 * This class is responsible for extending the behavior of
 * the UploadAndNotifyTrigger. After the upload of all items
 * has completed, the items are sent to an external service.
 */
public class UploadAndShareTrigger extends UploadAndNotifyTrigger 
implements ExternalServiceHandler.SendToServiceListener {
    
    /** TAG for log */
    private static final String TAG_LOG = UploadAndShareTrigger.class.getSimpleName(); 

    /**
     * Every DelayedDispatchToExternalService created here uses this handler, because the inner
     * class is non-static and calls it from commit.
     */
    private final ExternalServiceHandler serviceHandler;
    
    /**
     * Set to true in the constructor and not changed in this class; each commit passes its current
     * value to sendToService.
     */
    private boolean retryShareOnNetworkErrors;
    
    public UploadAndShareTrigger(Controller controller,
            ExternalServiceHandler serviceHandler) {
        super(controller);
        this.serviceHandler = serviceHandler;
        retryShareOnNetworkErrors = true;
    }
    
    /**
     * @param service the service to which to share or to which to upload a single item.
     * @param album the album to use for the upload
     * @param itemattributes additional attributes used for the upload.
     * @param sourcePlugin the plugin from which the item is coming from.
     */
    public final DelayedDispatchToExternalService start (
            Vector<Long> itemsIds,
            Service service,
            Album album,
            Vector itemattributes,
            String privacy,
            Vector recipients,
            int timesToRetryIfRefreshingSession,
            RefreshablePlugin sourcePlugin,
            Label label,
            String description) {

        // Built through the overridable factory so a subclass can supply a different action. If
        // the factory returns null, nothing is started, but the album is still recorded below.
        DelayedDispatchToExternalService action
            = createDelayedDispatchToExternalService(itemsIds, service, album,
                                                    itemattributes, privacy,
                                                    recipients,
                                                    timesToRetryIfRefreshingSession,
                                                    sourcePlugin, this,
                                                    label, description);

        if (action != null) {
            start(action);
        }
        // The album is remembered as last used before the upload and share have run.
        // sendToServiceCompleted clears it again if the send fails because the album does not
        // exist.
        service.setLastUsedAlbum(album);

        // Persists the service with its new last used album; an IOException is only logged, so the
        // action is still returned.
        ExternalServices externalServices = new ExternalServices(controller);
        try {
            externalServices.updateService(service);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Error updating service", e);
        }                
        return action;
    }
    
    /**
     * Factory hook called by start. start passes the trigger itself as listener, which is how
     * sendToServiceCompleted receives the outcome of the send.
     */
    protected DelayedDispatchToExternalService createDelayedDispatchToExternalService (
            Vector<Long> itemsIds,
            Service service,
            Album album,
            Vector itemattributes,
            String privacy,
            Vector recipients,
            int timesToRetryIfRefreshingSession,
            RefreshablePlugin plugin,
            ExternalServiceHandler.SendToServiceListener listener,
            Label label,
            String description) {
        
        return new DelayedDispatchToExternalService (itemsIds, service, album, itemattributes, privacy,
                                                    recipients,
                                                    plugin, listener, label, description);
    }
    
    /**
     * Listener callback for the start of a send; it only traces.
     */
    public void sendToServiceStarted(RefreshablePlugin refreshablePlugin,
                                     Vector<Long> itemsIds) {
        
        Log.trace(TAG_LOG, "sendToServiceStarted");
    }

    /**
     * Listener callback with the result of a send. Only two outcomes change state: a clean,
     * unstopped send from a media plugin, and a failure whose last error code says the album does
     * not exist. Every other outcome is only traced.
     */
    public void sendToServiceCompleted(RefreshablePlugin refreshablePlugin,
                                       Vector<Long> itemsIds,
                                       boolean hasErrors,
                                       int lastErrorCode,
                                       boolean stoppedByRequest,
                                       boolean canRetry,
                                       Service service) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "sendToServiceCompleted (ids = " + itemsIds.toString() + ")");
        }
        // Both hasErrors and stoppedByRequest must be false, and a non-media plugin skips the
        // metadata update even on success.
        if (!hasErrors && !stoppedByRequest && refreshablePlugin.isMedia()) {
            // We bump up the last update time of the items that have been shared/sent
            // in a way that they are not immediately be pushed to the server.
            Vector<Table.BulkOperation> operations = new Vector<Table.BulkOperation>();

            // Opened below and closed in the finally block, whether the bulk update succeeds or
            // fails.
            Table metadata = refreshablePlugin.getMetadataTable();
            try {
                try {
                    metadata.open();
                    // Starting timestamp, incremented per item so each shared item gets a distinct
                    // value. For example, with a current time of 1000 and three ids, the rows get
                    // 1000, 1001 and 1002 in the order of itemsIds.
                    long lastModified = System.currentTimeMillis();
                    // Looked up once outside the loop, since the column index is the same for
                    // every row.
                    int lastModifiedColIndex = metadata.getColIndexOrThrow("last_modified");
                    for (Long itemId : itemsIds) {
                        // A row keyed by the item id; only the last modified field is set on it
                        // before it is queued.
                        Tuple item = metadata.createNewRow(itemId);
                        // The last modified time is reset to the first free moment in time to
                        // have its sync deferred as much as possible.
                        item.setField(lastModifiedColIndex, lastModified++);
                        if (Log.isLoggable(Log.DEBUG)) {
                            // Logs lastModified - 1 because the post-increment above has already
                            // advanced the counter.
                            Log.debug(TAG_LOG, "Updating shared item #" + itemId +
                            " with last modified time = " + (lastModified - 1));
                        }
                        
                        // BulkOperation is an inner class of Table, so it is created through the
                        // metadata instance.
                        Table.BulkOperation update = metadata.new BulkOperation(1, item);
                        operations.addElement(update);
                    }
                    // All rows are applied in one bulk call after the loop. Either kind of failure
                    // is logged and the method returns normally.
                    metadata.bulkOperations(operations);
                } catch (IOException ioe) {
                    Log.error(TAG_LOG, "Error accessing the metadata to update the records of shared items");
                } catch (Table.BulkOperationException boe) {
                    Log.error(TAG_LOG, "Error during bulk update of metadata of shared items");
                }
            } finally {
                try {
                    // A failure on close is swallowed so it cannot replace the outcome above.
                    metadata.close();
                } catch (IOException ioe) {
                }
            }
        } else if (hasErrors && lastErrorCode == ExternalServiceHandler.ERROR_CODE_ALBUM_DOES_NOT_EXIST) {
            // Remove the last used album
            service.setLastUsedAlbum(null);
            // Persists the cleared album through a new ExternalServices; an IOException is logged
            // only.
            ExternalServices externalServices = new ExternalServices(controller);
            try {
                externalServices.updateService(service);
            } catch (IOException e) {
                Log.error(TAG_LOG, "Error while updating last used album", e);
            }                
        }
    }
    
    /**
     * Holds the parameters of one send until commit sends it, or until commitAborted reports why
     * it was not sent.
     */
    public class DelayedDispatchToExternalService extends ActionToPerformAfterUpload {
        
        /** TAG for log */
        private final String TAG_LOG = DelayedDispatchToExternalService.class.getSimpleName(); 
        
        private Service service;
        private Album   album;
        private Vector  itemattributes;
        private String  privacy;
        private Vector recipients;
        
        /**
         * Receives the start and completion callbacks of the send. When the action is created
         * through start, this is the enclosing trigger.
         */
        protected ExternalServiceHandler.SendToServiceListener listener;
       
        private Label label;
        private String description;
        
        
        public DelayedDispatchToExternalService(
                Vector<Long> itemsIds,
                Service service,
                Album album,
                Vector itemattributes,
                String privacy,
                Vector recipients,
                RefreshablePlugin plugin,
                ExternalServiceHandler.SendToServiceListener listener,
                Label label,
                String description
                ) {
            super(plugin, itemsIds);
            this.service = service;
            this.album = album;
            this.itemattributes = itemattributes;
            this.privacy = privacy;
            this.recipients = recipients;
            this.listener = listener;
            this.label = label;
            this.description = description;
        }
       
        /**
         * Resolves the guids from the metadata table first, so the guid list lines up index by
         * index with itemsIds. It then calls the shared handler with the outer trigger's retry
         * flag.
         */
        protected void commit() {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "commitToService");
            }

            serviceHandler.sendToService(itemsIds, getGuidsFromItems(), service,
                                 album, itemattributes, privacy, recipients,
                                 retryShareOnNetworkErrors, refreshablePlugin, listener, label, description);
        }

        /**
         * Runs the inherited handling first, then raises a permanent error notification that says
         * why the share did not happen.
         */
        protected void commitAborted(boolean someUploadsFailed,
                                     boolean someUploadsPending) {
            super.commitAborted(someUploadsFailed, someUploadsPending);
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Commit aborted");
            }
            generateShareAbortedMessage(someUploadsFailed, someUploadsPending);
        }
        
        /**
         * Builds the notification text from localized templates and sends it.
         */
        private void generateShareAbortedMessage(boolean someUploadsFailed,
                                                 boolean someUploadsPending) {
            String detailedMessageTemplate;
            // For a service named "mail" the key becomes
            // share_via_failed_notification_detailed_message; otherwise it becomes
            // send_item_failed_notification_detailed_message.
            if (service.getServiceName().equals("mail")) {
                detailedMessageTemplate = "share_via_";
            } else {
                detailedMessageTemplate = "send_item_";
            }
            detailedMessageTemplate = localization.getLanguage(detailedMessageTemplate + "failed_notification_detailed_message");
            
            String title = localization.getLanguage("notification_action_external_service");
            // someUploadsFailed takes precedence, so the failed text is used whenever it is true.
            // The pending text is chosen whenever it is false, even if someUploadsPending is false
            // too.
            String uploadStatusMessage = localization.getLanguage(someUploadsFailed ?
                                                                "send_item_failed_notification_detail_upload_failed" :
                                                                "send_item_failed_notification_detail_upload_pending");
            // The service display name replaces ${SERVICE_NAME} in both message and title. The
            // upload status text replaces ${ERROR_DETAIL} in the message only.
            detailedMessageTemplate = StringUtil.replaceAll(detailedMessageTemplate, "${SERVICE_NAME}", service.getDisplayName());
            title = StringUtil.replaceAll(title, "${SERVICE_NAME}", service.getDisplayName());
            detailedMessageTemplate = StringUtil.replaceAll(detailedMessageTemplate, "${ERROR_DETAIL}", uploadStatusMessage);

            ErrorNotification errorNotification = ErrorNotification.newInstance(title, 
                                                detailedMessageTemplate, ErrorNotification.PersistenceType.PERMANENT);
            errorNotification.send();
        }

        /**
         * Returns one guid per id, in the same order as itemsIds, read from the guid column of
         * each item's metadata row.
         */
        private Vector<String> getGuidsFromItems() {
            int itemCount = itemsIds.size();
            Vector<String> guids = new Vector<String>(itemCount);
            Table metadata = refreshablePlugin.getMetadataTable();
            // The column index is looked up once; each row is then fetched through
            // MediaMetadataUtils.
            int guidIndex = metadata.getColIndexOrThrow("guid");
            for (Long itemId : itemsIds) {
                Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, refreshablePlugin.getMetadataTable());
                String guid = item.getStringField(guidIndex);
                guids.add(guid);
            }
            return guids;
        }
    }
}
