/*
 * Downloads one item's file over HTTP into a temp directory and then moves it into a target
 * directory. Subclasses decide the URL, the temp and final names, whether partial files are
 * resumed and how the local path is recorded. download() drives the flow: it ensures the target
 * directory, resets the refresh flag, then calls downloadToTempDirectory, renameTempFile and
 * updateLocalPath in that order. A missing URL or a forbidden response triggers one metadata
 * refresh through ItemMetadataRefresher, which replaces the item tuple before the temp download
 * restarts, and metadataRefreshed stops this from repeating within one call.
 */
package com.gallavio.client.engine;

import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.source.util.DownloadException;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.sapisync.source.util.ResumeException;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * This class provides the needed logic to download an item preview or full
 * content to the target folder and names it with the appropriate name.
 */
public abstract class ItemDownloader {

    private static final String TAG_LOG = ItemDownloader.class.getSimpleName();

    /**
     * Set once a refresh has been tried in the current download() call; download() clears it at
     * the start.
     */
    protected boolean metadataRefreshed = false;

    protected final String tempDirectory;
    protected final String targetDirectory;
    protected final Table metadata;
    /**
     * Not final because refreshItemMetadata replaces it with the refreshed tuple, so later reads
     * of id, name and URL see the new metadata.
     */
    protected Tuple item;

    protected final ItemMetadataRefresher itemMetadataRefresher;

    public ItemDownloader(Tuple item, Table metadata, String tempDirectory,
            String targetDirectory, ItemMetadataRefresher itemMetadataRefresher) {

        this.item = item;
        this.metadata = metadata;
        this.tempDirectory = tempDirectory;
        this.targetDirectory = targetDirectory;
        this.itemMetadataRefresher = itemMetadataRefresher;
    }

    /**
     * Returns true when the directory already exists or was made; only an IOException gives false.
     */
    protected boolean ensureDirectoryExists(String directory) {
        boolean retVal = false;
        try {
            FileAdapter dir = new FileAdapter(directory);
            if (!dir.exists()) {
                dir.makeDirectory();
            }
            retVal = true;
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Failed to create directory: " + directory, ioe);
        }
        return retVal;
    }

    /**
     * Returns the temp file holding the whole download, or null on failure. The missing-URL and
     * forbidden cases return whatever refreshItemMetadataAndRetry returns, so this method may call
     * itself once more.
     */
    protected FileAdapter downloadToTempDirectory() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Downloading item to temp directory: " + tempDirectory);
        }

        FileAdapter tempFile = null;

        // First ensure temp directory exists
        if (!ensureDirectoryExists(tempDirectory)) {
            Log.error(TAG_LOG, "Temp directory doesn't exist, giving up");
            return null;
        }
        if (item == null) {
            Log.error(TAG_LOG, "Item is null, returning null file adapter");
            return null;
        }

        OutputStream os = null;

        String itemUrl = getItemUrl();
        if (itemUrl==null) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Item preview url is missing, refreshing metadata");
            }
            // A null URL is handled as stale metadata: refresh once and retry, or return null if a
            // refresh was already tried.
            return refreshItemMetadataAndRetry();
        }

        try {
            tempFile = getTempFile(composeTempFileName(), getItemId(), tempDirectory);
            long partialSize=0;
            // Resuming needs both an existing temp file and subclass support; the file is then
            // opened for appending and its size becomes the offset. Example: a 300000-byte
            // leftover resumes from byte 300000. An existing empty file gives offset 0 and a
            // normal full download.
            if (tempFile.exists() && supportsResume()) {
                partialSize = tempFile.getSize();
                os = tempFile.openOutputStream(true);
            } else {
                os = tempFile.openOutputStream(false);
            }

            HttpDownloader httpDownloader = createHttpDownloader();
            if (partialSize==0) {
                httpDownloader.download(itemUrl, os);
            } else {
                try {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Temporary file already exist, resuming download from byte " + partialSize);
                    }
                    httpDownloader.resume(itemUrl, os, partialSize);
                } catch (ResumeException re) {
                    //Close output stream before open it again
                    try {
                        // Closed first because the fallback below opens a new stream on the same
                        // temp file.
                        os.close();
                    } catch (IOException ioe) {
                        //do nothing
                    }
                    // Forbidden on resume is handled as a metadata problem, so metadata is
                    // refreshed and retried instead of restarting from byte 0.
                    if (re.getHttpError()==HttpURLConnection.HTTP_FORBIDDEN) {
                        Log.error(TAG_LOG, "Failed to resume download due to forbidden error");
                        return refreshItemMetadataAndRetry();
                    }
                    //if there is a problem with the resuming, let's restart the download from the beginning.
                    os = tempFile.openOutputStream();
                    httpDownloader.download(itemUrl, os);
                }
            }

        } catch (DownloadException ex) {
            // Forbidden on a normal download also leads to the single refresh and retry; every
            // other download or IO failure yields null.
            if (ex.getCode()==HttpURLConnection.HTTP_FORBIDDEN) {
                Log.error(TAG_LOG, "Failed to download item to temp directory due to forbidden error. Refreshing metadata and the request will be retried", ex);
                tempFile = refreshItemMetadataAndRetry();
            } else {
                Log.error(TAG_LOG, "Failed to download item to temp directory", ex);
                tempFile = null;
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to download item to temp directory", ex);
            tempFile = null;
        } finally {
            // Also runs on the early returns above, after any retry has already finished with its
            // own stream.
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {}
            }
        }
        return tempFile;
    }

    protected boolean supportsResume() {
        return true;
    }

    protected Long getItemId() {
        return (Long) item.getKey();
    }

    protected String getItemName() {
        int col = item.getColIndexOrThrow("name");
        return item.getStringFieldOrNullIfUndefined(col);
    }

    /**
     * Example for id 42: thumb_preview_42_v8.jpg. The name depends only on the id, so a later
     * download of the same preview targets the same file.
     */
    protected String composePreviewFileName() {
        StringBuffer res = new StringBuffer();
        res.append("thumb_preview").append("_").append(getItemId());
        res.append("_v").append("8");
        res.append(".jpg");
        return res.toString();
    }

    /**
     * Example for id 42: thumb_preview_42_v8.part__, fixed per item so a leftover file can be
     * found again on the next attempt.
     */
    protected String composePreviewTempFileName() {
        StringBuffer res = new StringBuffer();
        res.append("thumb_preview").append("_").append(getItemId());
        res.append("_v").append("8").append(".part__");
        return res.toString();
    }

    /**
     * Example: name a/b.jpg with id 7 gives a_b.jpg.7.part__; the id keeps items with equal names
     * apart. A null name is appended by StringBuffer as the text null.
     */
    protected String composeFullTempFileName() {
        StringBuffer res = new StringBuffer();
        res.append(toFileNameComponent(getItemName())).append(".").append(getItemId());
        res.append(".part__");
        return res.toString();
    }

    /**
     * Replacing separators keeps the temp file from landing in a subdirectory of the temp
     * directory.
     */
    private static String toFileNameComponent(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('/', '_').replace('\\', '_');
    }

    /**
     * Adds a slash only when missing: /sd/pics with x.jpg gives /sd/pics/x.jpg, and so does
     * /sd/pics/.
     */
    protected String getFileFullName(String fileName, String directory) {
        StringBuffer fullname = new StringBuffer(directory);
        if (directory!=null && !directory.endsWith("/")) {
            fullname.append("/");
        }
        fullname.append(fileName);
        return fullname.toString();
    }

    protected HttpDownloader createHttpDownloader() {
        return new HttpDownloader();
    }

    protected void refreshItemMetadata() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Refreshing item metadata");
        }
        if (itemMetadataRefresher!=null) {
            item = itemMetadataRefresher.refreshItemMetadata(item, false);
        } else {
            Log.error(TAG_LOG, "Cannot refresh metadata, itemMetadataRefresher is null");
        }
    }

    /**
     * Prefixes the file name with a dot in the same directory: /sd/DCIM/a.jpg becomes
     * /sd/DCIM/.a.jpg. Expects the path to contain the platform separator.
     */
    protected String getHiddenFilePath(String filePath) {
        int slashIdx = filePath.lastIndexOf(FileAdapter.getFileSeparator());
        String path = filePath.substring(0,slashIdx);
        String fileName = filePath.substring(slashIdx+1);
        fileName = "."+fileName;
        return path+FileAdapter.getFileSeparator()+fileName;
    }

    /**
     * Return the temporary file to download the item to
     *
     * @param name the temp file name
     * @return the temporary file
     */
    protected FileAdapter getTempFile(String name, Long itemId, String tempDirectory) {
        // Joins tempDirectory and name with a slash unless the directory already ends with one.
        StringBuffer res = new StringBuffer(tempDirectory);
        if (!tempDirectory.endsWith("/")) {
            res.append("/");
        }
        res.append(name);
        return new FileAdapter(res.toString());
    }

    /**
     * Rename the temporary downloaded file to the target file
     */
    protected boolean renameTempFile(FileAdapter tempFile, FileAdapter targetFile) {
        boolean result = false;
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Renaming " + tempFile.getPath() + " to " + targetFile.getPath() +
                " check if them belong to the same storage: "+
                PlatformFactory.createFileSystemInfo().belongToSameStorage(tempFile.getPath(), targetFile.getPath()));
        }
        // selfUpdateStarted and the selfUpdateEnded call in finally surround every exit of this
        // method, including early returns and the copy fallback.
        SelfUpdatesHandler.getInstance().selfUpdateStarted(targetFile.getPath());
        try {
            // Across storages a plain rename is not attempted; the copy path is used directly.
            if (!PlatformFactory.createFileSystemInfo().belongToSameStorage(tempFile.getPath(), targetFile.getPath())) {
                //if the files are in 2 different storages let's do a rename by copy
                return renameThroughCopy(tempFile.getPath(), targetFile.getPath());
            }

            if (!tempFile.exists()) {
                Log.error(TAG_LOG, "Cannot rename missing file");
                return result;
            }
            // An existing target is only logged; the rename below is still tried, with the copy as
            // fallback.
            if (targetFile.exists()) {
                Log.info(TAG_LOG, "Rename may fail as target file already exists " + targetFile.getName());
            }
            if (tempFile.rename(targetFile.getPath())) {
                return true;
            } else {
                Log.info(TAG_LOG, "failed rename, we try to rename trough a copy");
                return renameThroughCopy(tempFile.getPath(), targetFile.getPath());
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to rename temp file", ex);
        } finally  {
            SelfUpdatesHandler.getInstance().selfUpdateEnded(targetFile.getPath());
        }
        return result;
    }

    /**
     * Copies into a hidden sibling of the destination and renames it into place only once the copy
     * is complete, so the destination name never shows a partial file. The source is deleted only
     * after that rename succeeds. Any exception or failed rename returns false and leaves the
     * source in place.
     */
    private boolean renameThroughCopy(String srcFilePath, String dstFilePath) {
        boolean result = false;
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Copying "+srcFilePath+" to "+dstFilePath);
            }
            String hiddenFilePath = getHiddenFilePath(dstFilePath);
            FileAdapter srcFile = new FileAdapter(srcFilePath);
            FileAdapter dstFile = new FileAdapter(hiddenFilePath);
            inStream = srcFile.openInputStream();
            outStream = dstFile.openOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer))>0) {
                outStream.write(buffer, 0, length);
            }
            // Closed explicitly so the data is written out before the rename; the finally block
            // closes again and ignores errors.
            inStream.close();
            outStream.close();
            if (!dstFile.rename(dstFilePath)) {
                Log.error(TAG_LOG, "Failed to rename copied file to " + dstFilePath);
                return result;
            }
            srcFile.delete();
            return true;
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to rename file through copy", ex);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {}
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e) {}
            }
        }
        return result;
    }

    /**
     * Abstract methods
     */
    protected abstract String composeFileName();

    /**
     * Name of the temp file inside tempDirectory; it has to stay the same for an item for resume
     * to find a leftover file.
     */
    protected abstract String composeTempFileName();

    /**
     * May return null; downloadToTempDirectory then refreshes metadata once and retries.
     */
    protected abstract String getItemUrl();

    /**
     * Called with the final path, and only after a successful rename.
     */
    protected abstract void updateLocalPath(String targetFileName);

    /**
     * At most one refresh per download() call: once the flag is set, a further request returns
     * null instead of downloading again.
     */
    protected FileAdapter refreshItemMetadataAndRetry() {
        if (metadataRefreshed) {
            return null;
        }
        refreshItemMetadata();
        metadataRefreshed = true;
        return downloadToTempDirectory();
    }

    /**
     * Downloads the item to the target directory and updates its local path.
     * @return the local path of the downloaded item, or null in case of error
     */
    public String download() {
        // Returns null when the target directory is unavailable, the temp download fails or the
        // rename fails; updateLocalPath runs only on success.
        String localPath = null;

        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Downloading item");
        }

        if (!ensureDirectoryExists(targetDirectory)) {
            Log.error(TAG_LOG, "Target directory doesn't exist, giving up");
            return localPath;
        }

        // Reset here so each call gets its own single metadata refresh.
        metadataRefreshed = false;
        // Download the item to a temporary file
        FileAdapter tempFile = downloadToTempDirectory();
        if (tempFile!=null) {
            // Move the temporary file to the target directory
            String targetFileName = getFileFullName(composeFileName(), targetDirectory);
            FileAdapter targetFile = new FileAdapter(targetFileName);

            boolean renamed = renameTempFile(tempFile, targetFile);

            if (renamed) {
                updateLocalPath(targetFile.getPath());
                localPath = targetFile.getPath();
            }
        }
        return localPath;
    }
        
}
