package com.gallavio.client.collection;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.util.BaseMediaUtils;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloader for the items fetched from sapi-sync or from the associated SQLite
 * database. I.e. download a file having only the file metadata, not its real
 * content.
 * 
 */
public class MetadataItemDownloader {
    private static final String TAG_LOG = MetadataItemDownloader.class.getSimpleName();

    private final HttpDownloader httpDownloader;

    public MetadataItemDownloader(HttpDownloader httpDownloader) {
        this.httpDownloader = httpDownloader;
    }

    /**
     * Starts the download of the given {@link MetadataItem} and
     * returns the downloaded {@link File} on success, null on failure. <br>
     * <br>
     * The download is performed into a temporary directory but when it ends
     * with success, then the file is moved into the default directory for the
     * downloaded item media type (by {@link MediaTypePlugin}) and
     * then added to the OS media databases (via
     * {@link MediaUtils#refreshMediaProvider(String)})
     * 
     * @param item the {@link MetadataItem} to download
     */
    public File download(MetadataItem item) {
        String url = item.getRemoteUrl();

        OutputStream os = null;
        try {
            // Both paths are resolved before any bytes are fetched, so an item name that resolves
            // outside its directory fails here without starting a download.
            File tempFile = computeTempFile(item);
            File targetFile = computeTargetFile(item);

            // The inner finally closes the stream before the move, so the copy sees the fully
            // written temp file even if the download itself threw.
            try {
                os = new FileOutputStream(tempFile);
                httpDownloader.download(url, os);
            } finally {
                if (os != null) {
                    os.close();
                }
            }

            BaseMediaUtils.moveFileThroughCopy(tempFile, targetFile);
            refreshMediaProvider(targetFile);

            return targetFile;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to download collection item", e);
        }
        return null;
    }

    private void refreshMediaProvider(File targetFile) {
        Controller.getInstance().getMediaUtils().refreshMediaProvider(targetFile.getPath());
    }

    /**
     * Compute the temporary file for item download result.
     * 
     * @param item the {@link MetadataItem} that is downloading
     * @return the {@link File} for the download result
     */
    private File computeTempFile(MetadataItem item) {
        return ensureUniqueFile(getTempDirectory(), item.getName());
    }

    /**
     * Compute the target {@link File} for item download result.
     * 
     * @param item the {@link MetadataItem} that is downloading
     * @return the {@link File} for the download result
     */
    private File computeTargetFile(MetadataItem item) {
        return ensureUniqueFile(getTargetDirectory(item), item.getName());
    }

    /**
     * Returns the temp directory of the item being downloaded. Ensures
     * that the directory exists.
     * 
     * @return the temp directory of the item being downloaded
     */
    private File getTempDirectory() {
        return ensureDirectory(Controller.getInstance().getMediaUtils()
                .getCacheDirectory());
    }

    /**
     * Returns the directory of the item using the {@link MediaTypePlugin}.
     * Ensures that the directory exists.
     * 
     * @param item the {@link MetadataItem} being downloaded
     * @return the item directory
     */
    private File getTargetDirectory(MetadataItem item) {
        MediaTypePlugin mtp = MediaTypePluginManager.getMediaTypePlugin(item.getMediaType());
        return ensureDirectory(mtp.getLocalDefaultDirectory());
    }

    /**
     * Ensures that the passed {@code directory} exists, create it if necessary.
     * 
     * @param directory
     * @return {@code directory}
     */
    private File ensureDirectory(File directory) {
        // The mkdirs result is not checked; if creation fails, the later write or move into the
        // directory throws and download returns null.
        if (!directory.exists()) {
            directory.mkdirs();
        }

        return directory;
    }

    /**
     * Ensures that the passed {@code filename} in {@code directory} doesn't
     * exist.
     * 
     * @param directory
     * @param filename
     * @return a {@link File} for the {@code filename} that is likely unique in
     *         the {@code directory}
     */
    private File ensureUniqueFile(File directory, String filename) {
        File file = new File(directory, filename);

        // Suffixes are always built from the original name, not the previous candidate: with
        // "photo.jpg" taken, it tries "photo-0.jpg", then "photo-1.jpg", and so on. A name without
        // a dot, such as "notes", becomes "notes-0".
        for (int i = 0; file.exists(); i++) {
            final String newFilename;
            final int lastIdx = StringUtil.lastIndexOf(filename, '.');
            if (lastIdx != -1) {
                newFilename = String.format("%s-%s%s",
                        filename.substring(0, lastIdx),
                        i, filename.substring(lastIdx));
            } else {
                newFilename = String.format("%s-%s", filename, i);
            }
            file = new File(directory, newFilename);
        }
        // Runs after the suffix loop, so the final candidate is checked. A name such as "../a.jpg"
        // resolves outside the directory and is rejected.
        if (!isInsideDirectory(directory, file)) {
            throw new IllegalArgumentException("Invalid item name: " + filename);
        }
        return file;
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. An IOException
     * counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String dirPath = directory.getCanonicalPath();
            // The trailing separator keeps "/cache" from matching a file in "/cache2", whose path
            // also starts with "/cache".
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }
}
