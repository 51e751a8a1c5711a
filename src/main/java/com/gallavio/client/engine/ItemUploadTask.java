/*
 * Uploads one item's file to the server as a multipart form and records the outcome in the item's
 * metadata row. run reads the item, checks that its file exists, builds the request in upload, and
 * sorts the reply or exception into lastErrorCode, which isFailed, isServerFull,
 * getNextSuggestedRescheduleTime and the completion message read afterwards. A server error code
 * either maps to an upload status, which is stored on the item and passed to
 * ItemUploadStatusManager, or counts as a refusal that at the customization's limit moves the item
 * to the excluded table. cancel and upload share lock and sapiHandler, so a cancel while a request
 * is running aborts it.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.UploadsNotification;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.HttpErrorException;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

/**
 * Uploads the content of an item to the server ("upload" call, a multipart form with the item's
 * data and its file) and stores the id and upload status the server gives it.
 *
 * Network errors reschedule the task through its reschedule strategy. An item the server keeps
 * refusing is left out of the backup (moved to the excluded items) after the number of attempts
 * the customization allows, and a BlackListedItemMessage is sent.
 */
public class ItemUploadTask extends ItemTask {

    /**
     * Tag for log lines, and also the prefix of getId.
     */
    private static final String TAG_LOG = ItemUploadTask.class.getSimpleName();

    /** Server error: the user's storage is full. */
    private static final String SERVER_FULL_ERROR = "MED-1007";
    /** Server error that may go away on a later attempt. */
    private static final String TEMPORARY_ERROR = "MED-1000";

    private final Table excludedMetadata;
    private final Controller controller;
    private final RescheduleStrategyProvider rescheduleStrategyProvider;
    private final BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy;
    /**
     * Each task gets its own manager, so its set of reported keys only stops repeated reports from
     * within this task.
     */
    private final ItemUploadStatusManager itemUploadStatusManager = new ItemUploadStatusManager();

    /**
     * volatile because run writes it while other threads may read it through isFailed,
     * isServerFull and getNextSuggestedRescheduleTime.
     */
    private volatile int lastErrorCode = ERROR_CODE_NONE;
    /**
     * Sent with every task message; it stays ITEM_NOT_UPLOADED until a successful reply or a
     * status mapped from a server error code.
     */
    private long uploadStatus = MediaMetadata.ITEM_NOT_UPLOADED;
    private String fileName;
    /**
     * The handler of the request in progress, guarded by lock; it is null outside upload, so
     * cancel then has nothing to abort.
     */
    private SapiHandler sapiHandler;

    /**
     * @param itemId the item to upload
     * @param metadata the table of the item
     * @param excludedMetadata the table of the items left out of the backup
     * @param controller the controller
     * @param rescheduleStrategyProvider decides when to try again after an error
     * @param networkTransferPolicy the networks the upload may use
     */
    public ItemUploadTask(Long itemId, Table metadata, Table excludedMetadata, Controller controller,
            RescheduleStrategyProvider rescheduleStrategyProvider,
            BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {
        super(itemId, metadata);
        this.excludedMetadata = excludedMetadata;
        this.controller = controller;
        this.rescheduleStrategyProvider = rescheduleStrategyProvider;
        this.networkTransferPolicy = networkTransferPolicy;
        // Reads the name and size up front so that getFileName and isTaskGoingToExecute work
        // before run; an item with no size gives -1.
        Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
        if (item != null) {
            fileName = MediaMetadataUtils.getFilename(item);
            Long size = MediaMetadataUtils.getItemSize(item);
            targetSize = size != null ? size : -1;
        }
    }

    public void run() {
        // Starts as failed, so any path that returns without setting another code leaves the task
        // counted as failed.
        lastErrorCode = ERROR_CODE_GENERIC;
        if (cancelled) {
            lastErrorCode = ERROR_CODE_CANCELLED;
            return;
        }
        // The row is read again here because it may have changed or been removed since the task
        // was built.
        Tuple item = MediaMetadataUtils.retrieveItemTuple(id, metadata);
        if (item == null) {
            Log.error(TAG_LOG, "Cannot find item " + id);
            lastErrorCode = ERROR_CODE_NOT_FOUND;
            return;
        }
        String path = MediaMetadataUtils.getItemPath(item);
        File file = path != null ? new File(path) : null;
        // A missing file gives ERROR_CODE_NOT_FOUND rather than a network error, so
        // getNextSuggestedRescheduleTime returns -1 and the task is not retried.
        if (file == null || !file.exists()) {
            Log.error(TAG_LOG, "Cannot find the file of item " + id + ": " + path);
            lastErrorCode = ERROR_CODE_NOT_FOUND;
            return;
        }
        fileName = MediaMetadataUtils.getFilename(item);
        if (fileName == null) {
            fileName = file.getName();
        }
        // The real file length replaces the stored size for the progress and the reschedule
        // decision.
        targetSize = file.length();
        String mediaType = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("media_type"));

        try {
            JSONObject reply = upload(file, mediaType, item);
            // The server can answer normally with an "error" object instead of an HTTP error; that
            // code goes to handleServerError.
            JSONObject error = reply.optJSONObject("error");
            if (error != null) {
                handleServerError(item, error.optString("code", null));
            } else {
                uploadStatus = MediaMetadata.ITEM_COMPLETELY_UPLOADED;
                // On success the server's id is stored as the guid and the permanent error counter
                // goes back to 0.
                updateItem(reply.optString("id", null), uploadStatus, 0);
                lastErrorCode = ERROR_CODE_NONE;
                Log.info(TAG_LOG, "Item uploaded: " + id);
            }
        } catch (PaymentRequiredException e) {
            Log.error(TAG_LOG, "Upload needs a paid plan: " + id);
            lastErrorCode = ERROR_CODE_PAYMENT_REQUIRED;
        } catch (HttpErrorException e) {
            Log.error(TAG_LOG, "Upload refused for item " + id, e);
            // 5xx and 401 become network errors, so the reschedule strategy tries again; any other
            // HTTP code counts as a refusal with no code, e.g. a 400 adds one permanent error.
            if (e.getCode() >= 500 || e.getCode() == 401) {
                lastErrorCode = ERROR_CODE_NETWORK;
            } else {
                handleServerError(item, null);
            }
        } catch (IOException e) {
            // cancel aborts the handler, which can surface here as an IOException, so the
            // cancelled flag tells a cancel from a real network error.
            if (cancelled) {
                lastErrorCode = ERROR_CODE_CANCELLED;
            } else {
                Log.error(TAG_LOG, "Network error uploading item " + id, e);
                lastErrorCode = ERROR_CODE_NETWORK;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot upload item " + id, e);
            lastErrorCode = ERROR_CODE_GENERIC;
        } finally {
            // The handler is cleared under lock so that a later cancel does not act on a finished
            // request.
            synchronized (lock) {
                sapiHandler = null;
            }
        }
    }

    /**
     * Sends the item as a multipart form: a "data" part with its name, size, dates and, for a
     * known item, its id, and a part named after the media type with the file.
     */
    private JSONObject upload(File file, String mediaType, Tuple item) throws Exception {
        JSONObject fileData = new JSONObject();
        fileData.put("name", fileName);
        fileData.put("size", file.length());
        fileData.put("folderid", 0);
        String guid = MediaMetadataUtils.getItemGuid(item);
        if (StringUtil.isNotNullNorEmpty(guid)) {
            // A known item (e.g. an edited picture) gets its new content, not a second item
            fileData.put("id", guid);
        }
        Long creationDate = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("creation_date"));
        if (creationDate != null && creationDate > 0) {
            fileData.put("creationdate", creationDate.longValue());
        }
        fileData.put("modificationdate", file.lastModified());
        JSONObject data = new JSONObject();
        data.put("data", fileData);

        // The head holds the JSON "data" part and the opening of the file part; the tail closes
        // the form with the same boundary.
        String boundary = "----upload" + System.currentTimeMillis();
        StringBuilder head = new StringBuilder();
        head.append("--").append(boundary).append("\r\n");
        head.append("Content-Disposition: form-data; name=\"data\"\r\n");
        head.append("Content-Type: application/json\r\n\r\n");
        head.append(data.toString()).append("\r\n");
        head.append("--").append(boundary).append("\r\n");
        // The file part is named after the media type, or "file" when the item has none.
        head.append("Content-Disposition: form-data; name=\"")
            .append(StringUtil.isNullOrEmpty(mediaType) ? "file" : mediaType)
            .append("\"; filename=\"").append(fileName).append("\"\r\n");
        head.append("Content-Type: application/octet-stream\r\n\r\n");
        byte[] headBytes = head.toString().getBytes("UTF-8");
        byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
        // The content length is known before sending: head bytes plus file length plus tail bytes,
        // e.g. 300 + 1000 + 40 = 1340.
        final long total = headBytes.length + file.length() + tailBytes.length;

        Vector<String> params = null;
        // The validation key, when set, is added to the query parameters.
        String validationKey = SapiHandler.getValidationKey();
        if (validationKey != null) {
            params = new Vector<String>();
            params.add("validationkey=" + validationKey);
        }

        SapiHandler handler = createSapiHandler();
        handler.setSapiRequestListener(new SapiHandler.SapiQueryListener() {
            public void queryStarted(long totalSize) {
                // Progress is reported in file bytes, not request bytes, so the head and tail
                // never show in it.
                notifyProgress(new Progress(0, targetSize));
            }

            public void queryProgress(long size) {
                // Request bytes become file bytes by subtracting the head and clamping to
                // 0..targetSize; e.g. head 300, target 1000 and 800 bytes sent give 500, which is
                // 50%.
                long sent = Math.max(0, Math.min(size - headBytes.length, targetSize));
                int percentage = targetSize > 0 ? (int) (sent * 100 / targetSize) : 0;
                // Only a change of whole percent is notified, which bounds the number of progress
                // messages.
                if (percentage != lastPercentageCompleted) {
                    lastPercentageCompleted = percentage;
                    notifyProgress(new Progress(sent, targetSize));
                }
            }

            public void queryEnded() {
                notifyProgress(new Progress(targetSize, targetSize));
            }
        });
        // Checked and stored under the same lock that cancel takes, so a cancel either comes first
        // and stops the request here, or comes later and finds the handler to abort.
        synchronized (lock) {
            if (cancelled) {
                throw new IOException("Upload cancelled");
            }
            sapiHandler = handler;
        }
        // Head, file and tail are streamed in sequence, so the file is never read into memory at
        // once.
        InputStream content = new SequenceInputStream(new ByteArrayInputStream(headBytes),
                new SequenceInputStream(new FileInputStream(file), new ByteArrayInputStream(tailBytes)));
        try {
            return handler.queryUpload("upload", "save", params, null, content, total,
                    "multipart/form-data; boundary=" + boundary);
        } finally {
            // Closing the outer stream also closes the inner streams, including the file stream.
            content.close();
        }
    }

    /**
     * @param errorCode the server's error code, or null when the server refused without one
     */
    private void handleServerError(Tuple item, String errorCode) {
        Log.error(TAG_LOG, "Server error " + errorCode + " uploading item " + id);
        // A code that the utility maps to a status means the server kept the item but marked it.
        Long status = errorCode != null ? MediaMetadataUtils.getUploadStatusFromSapiErrorCode(errorCode) : null;
        if (status != null) {
            // The server keeps the item but marks it (not yet validated, illicit, infected)
            uploadStatus = status;
            // A null guid leaves the guid and dirty flags as they are and only sets the status and
            // a zero error count.
            updateItem(null, status, 0);
            // The status manager reports illicit and infected statuses to the user; it is only
            // called for media sources.
            if (syncSource instanceof GallavioMediaSyncSource) {
                itemUploadStatusManager.manageItemUploadStatus(id, status, metadata, excludedMetadata,
                        (GallavioMediaSyncSource) syncSource);
            }
            // Counted as success, so the task is not retried.
            lastErrorCode = ERROR_CODE_NONE;
        } else if (SERVER_FULL_ERROR.equals(errorCode)) {
            lastErrorCode = ERROR_CODE_SERVER_FULL;
        } else if (TEMPORARY_ERROR.equals(errorCode)) {
            // Set as a network error so that the reschedule strategy runs the task again.
            lastErrorCode = ERROR_CODE_NETWORK;
        } else {
            lastErrorCode = ERROR_CODE_GENERIC;
            // Unknown codes and refusals with no code count toward leaving the item out of the
            // backup.
            countPermanentError(item);
        }
    }

    /**
     * Counts one more refusal of the item; at the limit the item is left out of the backup.
     */
    private void countPermanentError(Tuple item) {
        int errorsIdx = item.getColIndexOrThrow("upload_permanent_errors");
        // Example: a stored count of 2 and a limit of 3 give errors = 3, which is not below 3, so
        // the third refusal excludes the item.
        long errors = item.getLongField(errorsIdx) + 1;
        int limit = controller.getCustomization().getUploadPermanentErrorsLimit();
        if (errors < limit) {
            item.setField(errorsIdx, errors);
            MediaMetadataUtils.updateItem(item, metadata);
            return;
        }
        Log.info(TAG_LOG, "Item " + id + " refused " + errors + " times, leaving it out of the backup");
        // The counter restarts at 0 on the copy that goes to the excluded table.
        item.setField(errorsIdx, 0L);
        // With no excluded table the item stays in its table, but the message is still sent.
        if (excludedMetadata != null) {
            MediaMetadataUtils.removeItem(item.getKey(), metadata);
            MediaMetadataUtils.addItem(item, excludedMetadata);
        }
        BusService.sendMessage(new BlackListedItemMessage(item, syncSource));
    }

    /**
     * Re-reads the row before writing and does nothing when the item is no longer in the table.
     */
    private void updateItem(String guid, long status, long permanentErrors) {
        Tuple item = MediaMetadataUtils.retrieveItemTuple(id, metadata);
        if (item == null) {
            return;
        }
        item.setField(item.getColIndexOrThrow("upload_content_status"), status);
        item.setField(item.getColIndexOrThrow("upload_permanent_errors"), permanentErrors);
        // Only a successful upload passes a guid; the item is then marked synchronized and clean
        // in both metadata and content.
        if (guid != null) {
            item.setField(item.getColIndexOrThrow("guid"), guid);
            item.setField(item.getColIndexOrThrow("synchronized"), 1L);
            item.setField(item.getColIndexOrThrow("dirty"), 0L);
            item.setField(item.getColIndexOrThrow("dirty_content"), 0L);
        }
        MediaMetadataUtils.updateItem(item, metadata);
    }

    /**
     * A subclass can override this to supply another handler.
     */
    protected SapiHandler createSapiHandler() {
        Configuration configuration = controller.getConfiguration();
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    public void cancel() {
        // The flag is set before taking the lock; upload checks it under the lock, so a request
        // not yet started is stopped, and a running one is aborted here.
        if (!cancelled) {
            cancelled = true;
            synchronized (lock) {
                Log.debug(TAG_LOG, "Cancelling upload of item " + id);
                if (sapiHandler != null) {
                    sapiHandler.cancel();
                }
            }
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isFailed() {
        return lastErrorCode != ERROR_CODE_NONE;
    }

    /**
     * True when the upload failed because the user's storage on the server is full.
     */
    public boolean isServerFull() {
        return lastErrorCode == ERROR_CODE_SERVER_FULL;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public boolean isTaskGoingToExecute() {
        // With no strategy the task always runs.
        return rescheduleStrategyProvider == null
                || rescheduleStrategyProvider.isTaskGoingToExecute(targetSize, networkTransferPolicy);
    }

    /**
     * Only network errors are retried, when the strategy allows it.
     */
    @Override
    public long getNextSuggestedRescheduleTime(int attempt, Throwable throwable) {
        // Only ERROR_CODE_NETWORK is retried, and never after a cancel; -1 means no reschedule.
        if (rescheduleStrategyProvider != null && lastErrorCode == ERROR_CODE_NETWORK && !cancelled) {
            return rescheduleStrategyProvider.computeNextRescheduleTime(attempt);
        }
        return -1;
    }

    @Override
    public void onTaskScheduled() {
        sendMessage(ItemTaskMessage.MESSAGE_SCHEDULED);
    }

    @Override
    public void onTaskStarted() {
        sendMessage(ItemTaskMessage.MESSAGE_STARTED);
    }

    @Override
    public void onTaskRestarted() {
        sendMessage(ItemTaskMessage.MESSAGE_RESTARTED);
    }

    @Override
    public void onTaskCompleted() {
        sendMessage(ItemTaskMessage.MESSAGE_COMPLETED);
        // The uploads notification is told only when the task completes.
        UploadsNotification.getInstance().itemUploadCompleted(this);
    }

    private void sendMessage(int code) {
        UploadTaskMessage message = new UploadTaskMessage(code, this);
        message.setItemId(id);
        message.setItemSource(syncSource);
        message.setUploadStatus(uploadStatus);
        // The error code is attached only to the completion message, once run has set its final
        // value.
        if (code == ItemTaskMessage.MESSAGE_COMPLETED) {
            message.setErrorCode(lastErrorCode);
        }
        BusService.sendMessage(message);
    }

    /**
     * Two upload tasks of the same item in the same table have the same id.
     */
    public String getId() {
        // Built from the table name and item id, e.g. "ItemUploadTask T 42" for item 42 of table
        // T; a null table gives the word "null".
        return TAG_LOG + " " + (metadata != null ? metadata.getName() : null) + " " + id;
    }

    public String toString() {
        return getId();
    }
}
