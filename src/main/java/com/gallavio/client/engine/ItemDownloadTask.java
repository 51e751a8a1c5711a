package com.gallavio.client.engine;

import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.ResumableTask;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.source.util.DownloadException;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.sapisync.source.util.ResumeException;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.client.StorageLimitException;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Download an item from the remote server. It accepts in input all the
 * elements involved, i.e. a remote url (refreshed from the item metadata if
 * it is null or empty), the name of the file to be downloaded, the target
 * directory.
 *
 */
public class ItemDownloadTask extends ItemTask implements ResumableTask, HttpDownloader.DownloadListener {

    /**
     * Special URL contents that signal the DownloadTask that URL has been removed for item
     */
    public static final String MISSING = "___MISSING___";

    private static final String TAG_LOG = ItemDownloadTask.class.getSimpleName();

    // Http downloader
    private HttpDownloader downloader;

    // Last error code
    protected int lastErrorCode;

    protected String url;
    protected String targetDirectory;
    private final String fileName;
    
    protected String fullName;
    
    private final String tempDirectory;
    protected String tempFullName;

    /**
     * Constructs an item download task
     * @param url the url to download from
     * @param fileName the name of the file
     * @param targetDirectory the final directory where we put the downloaded
     *                        item
     * @param tempDirectory the temporary directory where the file is saved
     *                      before being fully downloaded
     */
    public ItemDownloadTask(String url, String fileName, Long id, String targetDirectory, String tempDirectory, Table metadata) {
        super(id, metadata);
        this.url = url;
        this.targetDirectory = targetDirectory;
        this.fileName = fileName;
        fullName = getFileFullName(fileName, targetDirectory);
        this.tempDirectory = tempDirectory;
        tempFullName = getTempFullName(fileName, tempDirectory);
        if (Log.isLoggable(Log.TRACE)) {
            StringBuilder b = new StringBuilder();
            // Null or empty URLs are logged as they are; only non-empty ones go through
            // hideSensitiveDataInUrl.
            b.append("url: ").append(StringUtil.isNullOrEmpty(url) ? url : StringUtil.hideSensitiveDataInUrl(url)).append("\n");
            b.append("targetDirectory: ").append(targetDirectory).append("\n");
            b.append("fullname: ").append(fullName).append("\n");
            b.append("tempfullname: ").append(tempFullName).append("\n");
            Log.trace(TAG_LOG, "itemdownload task with following values : \n" +b.toString());
        }
    }
    
    protected HttpDownloader createHttpDownloader() {
        return new HttpDownloader();
    }

    /**
     * Run the task. This method is executed by the task queue.
     */
    public void run() {

        boolean success = false;

        // Preset to a failure code so that every exit which does not reach a success assignment
        // leaves isFailed() true; onTaskCompleted() then publishes whatever code the last step
        // left here.
        lastErrorCode = ERROR_CODE_GENERIC;

        refreshItemMetadataIfNeeded();

        try {

            if (!download()) {
                return;
            }
            lastErrorCode = ERROR_CODE_NONE;

        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot download item with error code " + lastErrorCode);
            }

            // We have failed: check error code (1007 = forbidden) to see if URL must be retrieved
            if (lastErrorCode == 1007) {
                try {

                    boolean urlHasBeenRenewed = refreshItemMetadata();

                    if (urlHasBeenRenewed) {
                        // Try download again if URL has been rewritten
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Retrying download with refreshed metadata");
                        }
                        // Exceptions from the retry are caught below and only logged.
                        // lastErrorCode keeps whatever value the second download() set.
                        success = download();
                    }

                } catch (Throwable t) {
                    Log.error(TAG_LOG, "Cannot retry to download item", t);
                }
            }
         } finally {
                if (success) {
                    lastErrorCode = ERROR_CODE_NONE;
                }
            }
    }

    /**
     * The task is marked as cancelled. Implementations should handle this
     * appropriately. This does not force the task to stop, there can be some
     * delay between when cancel() is called and when the task actually
     * stops.
     *
     * @return true if cancel() has been called, false otherwise.
     */
    public boolean isCancelled() {
    	return cancelled;
    }

    /**
     * The task has been marked as failed. Implementations should handle this
     * appropriately.
     *
     * @return true if the task failed, false otherwise.
     */
    public boolean isFailed() {
    	return lastErrorCode != ERROR_CODE_NONE;
    }

    /**
     * Creates the message sent on the bus for the given task event.
     *
     * @param messageId the event code
     * @return the message bound to this task
     */
	protected DownloadTaskMessage getDownloadTaskMessage(int messageId) {
		return new DownloadTaskMessage(messageId, this);
	}

    /**
     * The task has been scheduled on the task queue for execution. The time
     * between the schedule and the beginning of execution depends on the length
     * of the queue.
     */
    public void onTaskScheduled() {
    	// Message ids 0 to 3 match scheduled, started, restarted and completed. Only the completed
    	// message carries the error code.
    	DownloadTaskMessage dm = getDownloadTaskMessage(ItemTaskMessage.MESSAGE_SCHEDULED);
    	dm.setItemId(id);
        dm.setFullName(fullName);
    	dm.setItemSource(syncSource);
       	BusService.sendMessage(dm);
    }

    /**
     * The task is starting its execution.
     */
    public void onTaskStarted() {
    	DownloadTaskMessage dm = getDownloadTaskMessage(ItemTaskMessage.MESSAGE_STARTED);
    	dm.setItemId(id);
        dm.setFullName(fullName);
    	dm.setItemSource(syncSource);
       	BusService.sendMessage(dm);
    }

    /**
     * The task, already suspended, is restarted.
     */
    public void onTaskRestarted() {
    	DownloadTaskMessage dm = getDownloadTaskMessage(ItemTaskMessage.MESSAGE_RESTARTED);
    	dm.setItemId(id);
        dm.setFullName(fullName);
    	dm.setItemSource(syncSource);
       	BusService.sendMessage(dm);
    }

    /**
     * The task is about to quit.
     */
    public void onTaskCompleted() {
    	DownloadTaskMessage dm = getDownloadTaskMessage(ItemTaskMessage.MESSAGE_COMPLETED);
    	dm.setItemId(id);
        dm.setFullName(fullName);
        dm.setErrorCode(lastErrorCode);
    	dm.setItemSource(syncSource);
       	BusService.sendMessage(dm);
    }

    /**
     * The task is asked to suspend itself. Only possible at defined points.
     * Return true if it actually suspended, false otherwise.
     * The DownloadTask is not designed to be suspended and it always return
     * false
     *
     * @return false
     */
    public boolean suspend() {
        return false;
    }

    /**
     * To be called from another thread to cancel this task. This will set its
     * 'cancelled' flag.
     */
    public void cancel() {
        // This ensures that cancelled will be set only once and if that has
        // been set then cancel() won't do anything.
        if (cancelled == false) {
            cancelled = true;
            synchronized (lock) {
	            if (Log.isLoggable(Log.DEBUG)) {
	                Log.debug(TAG_LOG, "Cancelling current download task");
	            }
                if (downloader != null) {
                    downloader.cancelCurrentDownload();
                }
            }
        }
    }

    /**
     * Resume the task
     *
     */
    public void resume() {
        // Resume runs the whole task again. Any partial temp file is reused through the size-based
        // resume in download().
        run();
    }

    /**
     * Return the object string representation
     * @return the object string representation
     */
    public String toString() {
        return getId();
    }

    /**
     * The unique id of the task.
     *
     * @return the id
     */
    public String getId() {
        StringBuffer res = new StringBuffer(this.getClass().getSimpleName() + " from ");
        res.append(url).append(" to ").append(fullName);
        return res.toString();
    }


    /**
     * Only a null or empty URL triggers a refresh before the first attempt.
     */
    protected void refreshItemMetadataIfNeeded() {
        if (StringUtil.isNullOrEmpty(url)) {
            refreshItemMetadata();
        }
    }

    /**
     * Checks if this datasource supports metadata refresh and, if so, refreshes
     * the item metadata and takes the remote url from it.
     * 
     * @return true if the url has been refreshed, false if the source does not
     *         support metadata refresh
     */
    protected boolean refreshItemMetadata() {
        boolean renewed = false;

        // Retrieve item remote metadata
        if (syncSource instanceof ItemMetadataRefresher) {
            ItemMetadataRefresher itemMetadataRefresher = (ItemMetadataRefresher)syncSource;
            Tuple item = MediaMetadataUtils.retrieveItemTuple(id, metadata);
            item = itemMetadataRefresher.refreshItemMetadata(item);
            
            // Store new metadata from retrieved tuple
            url = item.getStringField(metadata.getColIndexOrThrow("item_remote_url"));
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Refreshed URL = "
                        + (StringUtil.isNullOrEmpty(url) ? url : StringUtil.hideSensitiveDataInUrl(url)));
            }
            renewed = true;
        }

        return renewed;
    }

    /**
     * Real download here (common for first time and retry scenarios)
     *
     * @return true if the item has been downloaded, false otherwise
     * @throws DownloadException
     */
    protected boolean download() throws Exception {

        if (cancelled) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Download got cancelled");
            }
            lastErrorCode = ERROR_CODE_CANCELLED;
            return false;
        }

        // When URL is identified to be "MISSING" then plug in retry
        if (MISSING.equals(url)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Special marker \"___MISSING___\" was found");
            }

            lastErrorCode = 1007;

            // Request retry
            throw new DownloadException("Remote URL must be restored after local removal", 0, 403);
        }

        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Start downloading component for id " + id + " at " + StringUtil.hideSensitiveDataInUrl(url));
        }

        // Prepare the base directory
        try {
            FileAdapter direc = new FileAdapter(targetDirectory);
            if (!direc.exists()) {
                direc.makeDirectory();
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Problem in checking or creating base directory " + targetDirectory, ioe);
            lastErrorCode = ERROR_CODE_GENERIC;
            throw new DownloadException("Failed to create base directory", 0, 0);
        }

        FileAdapter musicFile = null;
        OutputStream out = null;
        try {

            long partialDownloadedSize = 0;

            // retrieve download metadata for this item
            // If there is no such element, this an error situation
            // that goes back into the upper layer as a non-retryable error
            Tuple t = MediaMetadataUtils.retrieveItemTuple(id, metadata);
            // This SyncException is not a DownloadException, so the code mapping below does not
            // apply. run() sees lastErrorCode still at 1000 and does not retry.
            if (t == null) {
                Log.error(TAG_LOG, "Cannot open metadata table, item not found " + id);
                throw new SyncException(400, "Cannot download remote item (metadata access failure)");
            }
            
            // Ensure enough local space for download task to succeed
            if(syncSource instanceof GallavioMediaSyncSource) {

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "This is a Gallavio media sync source");
                }

                GallavioMediaSyncSource gallavioSource = (GallavioMediaSyncSource) syncSource;
                long size = t.getLongField(t.getColIndexOrThrow("size"));

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Expected (or assumed) file size: " + size);
                }

                try {

                    gallavioSource.grantStorageSpaceFor(size, targetDirectory);

                } catch(StorageLimitException sle) {
                    // The code stays 1008 even when a subclass chooses to continue, until a
                    // completed run() sets it to -1.
                    lastErrorCode = ERROR_CODE_DEVICE_FULL;

                    // This returns true here, so the base task never downloads past a storage
                    // limit. Subclasses can override it to continue anyway.
                    if(stopsDownloadAtStorageLimit()) {
                        // Simply return without attempting download
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Download has to be stopped because of local storage limit");
                        }

                        return false;
                    }
                    
                    // If we don't stop, we continue downloading regardless
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Download attempt continues notwithstanding local storage limit");
                    }
                }

            } else {

                Log.debug(TAG_LOG, "This is not a gallavio media sync source");
            }


            // An existing temp file from an earlier attempt decides between resume and full
            // download. Its length becomes the resume offset; for example, 4096 bytes already on
            // disk resumes at offset 4096.
            musicFile = new FileAdapter(tempFullName);
            if (musicFile.exists()) {
                partialDownloadedSize = musicFile.getSize();
            }


            if (cancelled) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Download got cancelled");
                }
                lastErrorCode = ERROR_CODE_CANCELLED;
                return false;
            }


            // The cancelled flag is written before cancel() takes the lock. A cancel arriving
            // after this assignment stops the new downloader. One arriving between the check above
            // and this block is caught by the cancelled check after the transfer.
            synchronized(lock) {
                // lock is acquired to garantee the imperative
                // (downloader == null) to
                // (downloader.cancelCurrentDownload()) atomicity
                downloader = createHttpDownloader();
            }
            downloader.setDownloadListener(this);

            // Start the download. If we already downloaded some part resume the
            // download, otherwise start the download again

            // Open output stream on file system
            try{
                // The flag passed here differs from the no-argument open used below for a full
                // restart after a failed resume.
                out = musicFile.openOutputStream(true);
            } catch(IOException ioe){
                Log.error(TAG_LOG, "Unable to open stream on device", ioe);
                throw new DownloadException("Unable to open stream on device", 0, 2);
            }
            if (partialDownloadedSize == 0) {
                // Start a new download
                downloader.download(url, out);
            } else {
                try {
                    downloader.resume(url, out, partialDownloadedSize);
                } catch (ResumeException re) {
                    // It is possible that the resource has changed in the
                    // meanwhile or that the downloaded part is not valid. Since
                    // we do not know the reason, we try to download again the full
                    // resource.
                    try {
                        out.close();
                    } catch(IOException ex) {
                    }

                    // A 403 is rethrown rather than restarted from scratch. The catch below maps
                    // it to 1007, which is the only code that makes run() refresh the URL and
                    // retry.
                    if (re.getHttpError() == 403) {
                        // URL is no longer valid, the exception lets the caller refresh it
                        throw new DownloadException("Cannot resume download because url is forbidden", partialDownloadedSize, 403);
                    }
                    // Download again from scratch
                    out = musicFile.openOutputStream();
                    downloader.download(url, out);
                }
            }

            // Closed before the size check and rename, which both work on the file by path.
            musicFile.close();

            // if download is cancelled, no there's no need to perform also this
            if (cancelled) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Download got cancelled");
                }
                lastErrorCode = ERROR_CODE_CANCELLED;
                return false;
            }

            // Check file size coherence
            if (isDownloadedFileCorrupted(t)) {
                return false;
            }

            // Rename the file to its final destination
            // If some error occurs here (for example two files are taken from the same
            // url and there are conflicts) the re-set the item as NEW, grab the next one
            // and let the file reach its destination
            if (!renameTempFile(tempFullName, fullName)) {
                // The item is put back to remote and the temp file is left in place. A later
                // attempt on the same id finds it and resumes from its size.
                Log.error(TAG_LOG, "Failed to rename file: " + tempFullName + " to " + fullName);
                lastErrorCode = ERROR_CODE_DEVICE_STORAGE_ERROR;
                MediaMetadataUtils.restoreItemToRemote(t, metadata);
                // TODO: insert code for removing the tmp file
                return false;
            }
            // Reset the item to remote, the local path to the file and other actions
            // performed by the extension
            musicFile = new FileAdapter(fullName);
            updateMetadataTable(t);
            downloadCompleted();
            return true;

        } catch (DownloadException e) {
            Log.error(TAG_LOG, "Download failed", e);

            // Refine the lastErrorCode based on the DownloadException code
            // in order to be able to decide in run() method if we have to retry
            // the task
            if (e.getCode() == 403) {
                lastErrorCode = 1007;
            } else if (e.getCode() == 2) {
                lastErrorCode = ERROR_CODE_GENERIC;
            } else if (e.getCode() == 1) {
                lastErrorCode = ERROR_CODE_CANCELLED;
            } else if (e.getCode() == 404) {
                lastErrorCode = ERROR_CODE_NOT_FOUND;
            } else {
                lastErrorCode = ERROR_CODE_NETWORK;
            }
            throw e;
        } finally {

            // Close all resources
            if (out != null) {
                try {
                    out.close();
                } catch(Exception ex) {
                }
            }
            if(musicFile != null) {
                try {
                    musicFile.close();
                } catch(Exception ex) {
                }
            }
        }
    }

    protected void updateMetadataTable(Tuple t) {
        try {
            // The table is closed in the finally block even when the update fails. Any failure
            // surfaces as a SyncException, which run() does not retry.
            metadata.open();
            Tuple trow = metadata.createNewRow(id);

            String owner = null;
            if (t.containsColumn("owner")) {
                owner = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("owner"));
            }
            // Avoid super class to override the metadata URL coming from the extension
            if (MediaMetadataUtils.isOneMediaHubItem(t) || MediaMetadataUtils.isDropboxItem(t) || MediaMetadataUtils.isGmailItem(t) ||
                    owner != null) {
                // update the item path with the correct value
                trow.setField(metadata.getColIndexOrThrow("item_path"), "file://" + fullName);
            }

            trow.setField(metadata.getColIndexOrThrow("item_remote_dirty"), 0L);

            String mime = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("mime"));
            // When the mime is missing, it is derived from the extension of the final file name,
            // for example "jpg" from ".../a.jpg".
            if (StringUtil.isNullOrEmpty(mime)) {
                MimeTypeMap mime_map = PlatformFactory.createMimeTypeMap();
                mime = mime_map.getMimeTypeFromExtension(mime_map.getFileExtensionFromUrl(fullName));
                trow.setField(trow.getColIndexOrThrow("mime"), mime);
            }

            metadata.update(trow);
        } catch (Exception ex2) {
            Log.error(TAG_LOG, "Cannot update metadata table, this item has failed and cannot be resumed", ex2);
            throw new SyncException(400, "Cannot download remote item (metadata update failure)");
        } finally {
            if (metadata != null) {
                try {
                    metadata.close();
                } catch (Exception ex2) {
                }
            }
        }
    }

    /**
     * Only a short file counts as corrupted; a file longer than expected passes. For example, an
     * expected size of 5000 with 4096 bytes on disk fails with 1000. An expected size of 0 never
     * fails.
     */
    protected boolean isDownloadedFileCorrupted(Tuple t) {
        long fsize = new File(tempFullName).length();
        long restorableSize = t.getLongField(t.getColIndexOrThrow("size"));
        if (fsize < restorableSize) {
            Log.error(TAG_LOG, "Downloaded failed. File size is wrong: tempFileSize=" + fsize + " expectedFileSize=" + restorableSize);
            lastErrorCode = ERROR_CODE_GENERIC;
            return true;
        } else {
            return false;
        }
    }

    protected boolean stopsDownloadAtStorageLimit() {
        return true;
    }

    /**
     * Adds a separator only when the directory lacks one. Both "/sdcard/Pictures" and
     * "/sdcard/Pictures/" with "a.jpg" give "/sdcard/Pictures/a.jpg".
     */
    private String getFileFullName(String name, String targetDirectory){
        StringBuffer res = new StringBuffer(targetDirectory);
        if(Log.isLoggable(Log.TRACE)){
            Log.trace(TAG_LOG, "get file full name from " + name + " directory: " + targetDirectory);
        }
        String sep = String.valueOf(FileAdapter.getFileSeparator());
        if (targetDirectory != null && !targetDirectory.endsWith(sep)){
            res.append(sep);
        }
        res.append(name);
        String fullname = res.toString();
        return fullname;
    }
    /*
     * temporay files have a name composed of the original name plus its id:
     * "name.id.part__"
     */
    private String getTempFullName(String name, String tempDirectory){
        // The id is part of the name, so two items with the same file name never share a partial
        // file. For example, "photo.jpg" with id 42 in "/tmp" gives "/tmp/photo.jpg.42.part__". A
        // null tempDirectory throws here.
        StringBuffer res = new StringBuffer(tempDirectory);
        String sep = String.valueOf(FileAdapter.getFileSeparator());

        if (!tempDirectory.endsWith(sep)){
            res.append(sep);
        }

        res.append(name).append(".").append(id).append(".part__");
        return res.toString();
    }

    /**
     * After a successful download, we rename the temp file to its new full name
     *
     * If the two files belong to two different storages, or the rename fails,
     * the file is copied instead of being renamed.
     *
     */
    protected boolean renameTempFile(String tempFileName, String fullName) throws IOException {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Renaming " + tempFileName + " to " + fullName
                    + " check if them belong to the same storage: " +
                    PlatformFactory.createFileSystemInfo().belongToSameStorage(tempFileName, fullName));
        }


        // The bracketing calls are paired by the finally below. selfUpdateEnded runs on every
        // return path and on exceptions from the rename or copy.
        SelfUpdatesHandler.getInstance().selfUpdateStarted(fullName);
        try {
            if (!PlatformFactory.createFileSystemInfo().belongToSameStorage(tempFileName, fullName)) {

                // Different storages: copy instead of renaming
                return renameThroughCopy(tempFileName, fullName);

            } else {

                FileAdapter tempFile = new FileAdapter(tempFileName);
                if (!tempFile.exists()) {
                    Log.error(TAG_LOG,"Cannot rename missing file");
                    return false;
                }

                FileAdapter destFile = new FileAdapter(fullName);
                // An existing target is only logged. If rename then fails, the copy path is tried.
                if (destFile.exists()) {
                    Log.info(TAG_LOG,"Rename may fail as target file already exists " + fullName);
                }

                if (tempFile.rename(fullName)) {
                    return true;
                } else {
                    // The rename failed, try to copy them
                    Log.info(TAG_LOG, "failed rename, we try to rename trough a copy");
                    return renameThroughCopy(tempFileName, fullName);
                }
            }
        } finally {
            SelfUpdatesHandler.getInstance().selfUpdateEnded(fullName);
        }
    }

    /**
     * Instead of renaming the files moving them from one directories to the
     * other, we copy them and delete the original
     */
    private boolean renameThroughCopy(String srcFilePath, String dstFilePath) {

        boolean renamed = false;
        InputStream  inStream = null;
        OutputStream outStream = null;
        try {

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Copying " + srcFilePath + " to " + dstFilePath);
            }

            // Hide the file in order not to make it show up in the sd card
            // while it is copied
            String hiddenFilePath = getHiddenFilePath(dstFilePath);

            FileAdapter srcFile = new FileAdapter(srcFilePath);
            FileAdapter dstFile = new FileAdapter(hiddenFilePath);

            inStream = srcFile.openInputStream();
            outStream = dstFile.openOutputStream();

            byte[] buffer = new byte[1024];
            int length;

            // Copy the bits from instream to outstream
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }

            inStream.close();
            outStream.close();

            // Now that the copy is complete, rename the file to the right path
            if (!dstFile.rename(dstFilePath)) {
                Log.error(TAG_LOG, "Failed to rename copied file to " + dstFilePath);
                dstFile.delete();
                return false;
            }

            // Finally, delete the original file
            srcFile.delete();

            return true;
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to rename file through copy", ex);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception ex) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception ex) {
                }
            }
        }

        return renamed;

    }

    /**
     * For example, "/sdcard/Pictures/a.jpg" becomes "/sdcard/Pictures/.a.jpg".
     */
    private String getHiddenFilePath(String filePath) {
        int slashIdx = filePath.lastIndexOf(FileAdapter.getFileSeparator());
        String path = filePath.substring(0, slashIdx);
        String fileName = filePath.substring(slashIdx + 1);
        fileName = "." + fileName;
        return path + FileAdapter.getFileSeparator() + fileName;
    }

    /**
     * Hook for subclasses to perform special actions once the download is
     * completed.
     */
    protected void downloadCompleted() {
        if (Log.isLoggable(Log.TRACE)) {
        	Log.trace(TAG_LOG, "downloadCompleted");
        }
        // Nothing here since this is a generic download (with no special downloadCompleted to apply)
    }

    public void downloadEnded(long completed) {

        // Notify the listeners
        if (hasListeners()) {
            notifyProgress(new Progress(completed, targetSize));
        }
    }

    public void downloadProgress(long completed) {
        // Notify only when the percentage changes
        if (hasListeners()) {
            Progress p = new Progress(completed, targetSize);

            // Progress is sent only when the integer percentage changes, which limits bus traffic
            // on large files. downloadEnded() always sends.
            if (p.getPercentage() != lastPercentageCompleted) {
                lastPercentageCompleted = p.getPercentage();
                notifyProgress(p);
            }
        }
    }

    public void downloadStarted(long size) {
        // -1 means the size is unknown
        if (size != -1L) {
            targetSize = size;
        }
    }

    /**
     * Returns the url to download from
     * @return the url to download from
     */
    public String getUrl() {
        return url;
    }

    /**
     * Returns the name of the file to be downloaded
     * @return the name of the file to be downloaded
     */
    public String getFileName() {
        return fileName;
    }

	public String getTargetDirectory() {
   		return targetDirectory;
	}

    public String getTempDirectory() {
    	return tempDirectory;
    }

}
