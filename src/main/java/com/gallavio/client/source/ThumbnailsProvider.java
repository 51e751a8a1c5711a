/*
 * Resolves where an item's thumbnail and preview images live, either on local storage or by
 * downloading them from the server. getLocalThumbnails only inspects paths already recorded in the
 * item's metadata. getRemoteThumbnail and getRemotePreview take the URL stored on the item, or
 * fetch fresh URLs from the server through the remote items retriever. They then download the
 * image to a path chosen by the name provider and write that path back into the metadata table.
 * Both download paths share the same retry policy and the downloadTo helper, and the preferred
 * dimensions and network status captured at construction are reused for every request.
 */
package com.gallavio.client.source;

import android.support.annotation.Nullable;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.util.DownloadException;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Dimension;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.ThumbnailsUtil;

import java.io.IOException;
import java.io.OutputStream;

public class ThumbnailsProvider {

    private static final String TAG_LOG = ThumbnailsProvider.class.getSimpleName();

    private final SapiRemoteItemsRetriever remoteItemsRetriever;
    private final ThumbnailsNameProvider thumbnailsNameProvider;
    private final NetworkStatus networkStatus;
    private final Configuration configuration;
    /**
     * Read from the controller's media utils once at construction; together with the thumbnail
     * size they tell ThumbnailsUtil which server renditions to pick when URLs are refreshed.
     */
    private final Dimension preferredThumbnailsDimension;
    private final Dimension preferredPreviewDimension;

    /**
     * Delegates to the full constructor with the platform's default network status.
     */
    public ThumbnailsProvider(SapiRemoteItemsRetriever remoteItemsRetriever,
                              ThumbnailsNameProvider thumbnailsNameProvider,
                              Controller controller) {

        this(remoteItemsRetriever,
                thumbnailsNameProvider,
                PlatformFactory.createNetworkStatus(),
                controller);
    }

    public ThumbnailsProvider(SapiRemoteItemsRetriever remoteItemsRetriever,
                              ThumbnailsNameProvider thumbnailsNameProvider,
                              NetworkStatus networkStatus,
                              Controller controller) {

        // The controller is used only here: its configuration and preferred dimensions are copied
        // into fields and no reference to it is kept.
        this.configuration = controller.getConfiguration();
        this.remoteItemsRetriever = remoteItemsRetriever;
        this.thumbnailsNameProvider = thumbnailsNameProvider;
        this.networkStatus = networkStatus;
        this.preferredThumbnailsDimension = controller.getMediaUtils().getPreferredThumbnailDimension();
        this.preferredPreviewDimension = controller.getMediaUtils().getPreferredPreviewDimension();
    }

    /**
     * Result of a local lookup. Either path may be null, and the public fields can be changed
     * after construction.
     */
    public static class ThumbnailInfo {

        /**
         * The path of the thumbnail, if any
         */
        public String thumbnailPath;

        /**
         * The path of the preview, if any
         */
        public String previewPath;

        /**
         * True if a remote thumbnail is available on server
         */
        public boolean remoteThumbnailAvailable;

        public ThumbnailInfo(String thumbnailPath, String previewPath, boolean remoteThumbnailAvailable) {
            this.thumbnailPath = thumbnailPath;
            this.previewPath = previewPath;
            this.remoteThumbnailAvailable = remoteThumbnailAvailable;
        }

        /**
         * A kind counts as available only when its path is neither null nor empty.
         */
        public boolean isAvailable(Kind kind) {
            return StringUtil.isNotNullNorEmpty(get(kind));
        }

        @Nullable
        public String get(Kind kind) {
            // Any kind other than PREVIEW, that is THUMBNAIL, maps to the thumbnail path.
            switch (kind) {
                case PREVIEW:
                    return this.previewPath;
                default:
                    return this.thumbnailPath;
            }
        }

        /**
         * Prefers the preview; when its path is null or empty it falls back to the thumbnail path,
         * which may itself be null.
         */
        @Nullable
        public String getBest() {
            if (isAvailable(Kind.PREVIEW)) {
                return get(Kind.PREVIEW);
            } else {
                return get(Kind.THUMBNAIL);
            }
        }

        public enum Kind { THUMBNAIL, PREVIEW }
    }

    /**
     * Reads only the recorded paths, with no network access. A null item, an item with no media
     * type plugin, or one whose plugin lacks thumbnail and preview support gives both paths null
     * and remoteThumbnailAvailable false.
     */
    public static ThumbnailInfo getLocalThumbnails(Tuple item) {
        ThumbnailInfo thumbnailInfo;

        if (item == null ||
                MediaTypePluginManager.getMediaTypePluginForItem(item) == null ||
                !MediaTypePluginManager.getMediaTypePluginForItem(item).supportsThumbnailAndPreview()) {
            // thumbnails not supported
            thumbnailInfo = new ThumbnailInfo(null, null, false);
        } else {
            try {
                String thumbnailPath = MediaMetadataUtils.getItemThumbnailPath(item);
                String previewPath = MediaMetadataUtils.getItemPreviewPath(item);

                // If the thumbnail is set verify that it exists, it may be deleted
                if (thumbnailPath != null && !thumbnailPath.startsWith("provider://")) {
                    FileAdapter file = new FileAdapter(thumbnailPath);
                    if (!file.exists()) {
                        thumbnailPath = null;
                    }
                }

                if (previewPath != null && !previewPath.startsWith("provider://")) {
                    FileAdapter file = new FileAdapter(previewPath);
                    if (!file.exists()) {
                        previewPath = null;
                    }
                }
                // remoteThumbnailAvailable is true here whenever the plugin supports thumbnails,
                // even if both paths were cleared above.
                thumbnailInfo = new ThumbnailInfo(thumbnailPath, previewPath, true);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to retrieve local thumbnail", ex);
                thumbnailInfo = new ThumbnailInfo(null, null, false);
            }
        }

        return thumbnailInfo;
    }

    /**
     * Downloads the remote thumbnail of the item.
     */
    public String getRemoteThumbnail(Tuple item, Table metadata) {
        // Returns the local path of the downloaded thumbnail, or null when the item has no plugin,
        // its plugin lacks thumbnail support, the device is offline, no URL can be found, or every
        // download attempt fails.
        String localFile = null;
        if (MediaTypePluginManager.getMediaTypePluginForItem(item) == null) {
            localFile = null;
        } else if (!MediaTypePluginManager.getMediaTypePluginForItem(item).supportsThumbnailAndPreview()) {
            // thumbnails not supported
            localFile = null;
        } else if (!networkStatus.isConnected()) {
            // The thumbnail should be remote, but the network is not available
            localFile = null;
        } else {
            String remoteUrl = getThumbnailRemoteUrl(item);
            // An empty stored URL costs one server round trip; refreshThumbnailRemoteUrl takes the
            // first URL of the returned pair.
            if (StringUtil.isNullOrEmpty(remoteUrl)) {
                // Try a refresh
                remoteUrl = refreshThumbnailRemoteUrl(item);
            }
            if (StringUtil.isNotNullNorEmpty(remoteUrl)) {
                // The destination comes from the name provider before downloading and the same
                // file is reused by any retry.
                localFile = thumbnailsNameProvider.getThumbnailPathForItem(item);
                boolean downloaded = false;
                try {
                    downloadTo(remoteUrl, localFile);
                    downloaded = true;
                } catch (DownloadException dex) {
                     // Code 3 is what downloadTo throws when the downloader rejects the URL. For
                     // 3, 403 or 404 the URL is fetched again from the server before a single
                     // retry, while any other code or an IOException retries the same URL.
                     // Example: a stored URL answered with 404 leads to a refresh and one more
                     // download, so at most two download attempts are made.
                     if (dex.getCode() == 403
                            || dex.getCode() == 404
                            || dex.getCode() == 3) {
                        // The url was expired or in any case something went wrong on the client side, try to refresh
                        remoteUrl = refreshThumbnailRemoteUrl(item);
                        if (remoteUrl != null) {
                            downloaded = performSingleDownloadRetry(remoteUrl, localFile);
                        }
                    } else {
                        downloaded = performSingleDownloadRetry(remoteUrl, localFile);
                    }
                } catch (IOException e) {
                    downloaded = performSingleDownloadRetry(remoteUrl, localFile);
                }
                // Only a successful download writes the path back; on failure null is returned
                // even though a destination path was computed.
                if (downloaded) {
                    updateThumbnailPath(item, localFile, metadata);
                } else {
                    localFile = null;
                }
            }
        }
        return localFile;
    }

    /**
     * Downloads the remote preview of the item.
     */
    public String getRemotePreview(Tuple item, Table metadata) {
        // Follows getRemoteThumbnail step for step, but reads preview_remote_url, takes the second
        // refreshed URL, saves to the preview path and updates preview_path.
        String localFile = null;

        MediaTypePlugin plugin = MediaTypePluginManager.getMediaTypePluginForItem(item);
        if (plugin == null) {
            localFile = null;

        } else if (!plugin.supportsThumbnailAndPreview()) {
            // thumbnails not supported
            localFile = null;

        } else if (!networkStatus.isConnected()) {
            // The thumbnail should be remote, but the network is not available
            localFile = null;

        } else {
            // retrieve the preview url
            String remoteUrl = getPreviewRemoteUrl(item);
            if (StringUtil.isNullOrEmpty(remoteUrl)) {
                // Try a refresh
                remoteUrl = refreshPreviewRemoteUrl(item);
            }

            if (StringUtil.isNotNullNorEmpty(remoteUrl)) {
                localFile = thumbnailsNameProvider.getPreviewPathForItem(item);
                boolean downloaded = false;
                try {
                    downloadTo(remoteUrl, localFile);
                    downloaded = true;
                } catch (DownloadException dex) {

                    if (dex.getCode() == 403
                            || dex.getCode() == 404
                            || dex.getCode() == 3) {
                        // The url was expired or in any case something went wrong on the client side, try to refresh
                        remoteUrl = refreshPreviewRemoteUrl(item);
                        if (remoteUrl != null) {
                            downloaded = performSingleDownloadRetry(remoteUrl, localFile);
                        }
                    } else {
                        downloaded = performSingleDownloadRetry(remoteUrl, localFile);
                    }
                } catch (IOException e) {
                    downloaded = performSingleDownloadRetry(remoteUrl, localFile);
                }

                // Update the local path of local file
                if (downloaded) {
                    updatePreviewPath(item, localFile, metadata);
                } else {
                    localFile = null;
                }
            }
        }
        return localFile;
    }

    /**
     * Makes exactly one more attempt and reports it as a boolean; every exception,
     * DownloadException included, is logged and turned into false, so callers never see it.
     */
    private boolean performSingleDownloadRetry(String remoteUrl, String localFile) {
        boolean downloaded;
        try {
            downloadTo(remoteUrl, localFile);
            downloaded = true;
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Thumbnail download failed", ex);
            downloaded = false;
        }
        return downloaded;
    }

    /**
     * getColIndexOrThrow requires the column to exist in the item's schema; an undefined value
     * gives null, which callers treat like an empty URL.
     */
    private String getThumbnailRemoteUrl(Tuple item) {
        int thumbnailRemoteUrlIndex = item.getColIndexOrThrow("thumbnail_remote_url");
        return item.getStringFieldOrNullIfUndefined(thumbnailRemoteUrlIndex);
    }

    private String getPreviewRemoteUrl(Tuple item) {
        int previewRemoteUrlIndex = item.getColIndexOrThrow("preview_remote_url");
        return item.getStringFieldOrNullIfUndefined(previewRemoteUrlIndex);
    }

    /**
     * A null or empty array from the refresh gives null.
     */
    private String refreshThumbnailRemoteUrl(Tuple item) {
        String thumbnailUrl = null;
        String[] remoteUrls = refreshThumbnailRemoteUrls(item);
        if (remoteUrls != null && remoteUrls.length > 0) {
            thumbnailUrl = remoteUrls[0];
        }
        return thumbnailUrl;
    }

    /**
     * Uses the same server call as the thumbnail refresh but takes index 1, the preview URL in the
     * documented pair order.
     */
    private String refreshPreviewRemoteUrl(Tuple item) {
        String thumbnailUrl = null;
        String[] remoteUrls = refreshThumbnailRemoteUrls(item);
        if (remoteUrls != null && remoteUrls.length > 0) {
            thumbnailUrl = remoteUrls[1];
        }
        return thumbnailUrl;
    }

    /**
     * Retrieves the remote thumbnail and preview urls of the item from the server.
     * @param item
     * @return an array containing 2 urls, the first of the thumbnail, the second of the preview.
     */
    private String[] refreshThumbnailRemoteUrls(Tuple item) {
        // Returns null when the item's guid is undefined, when the server returns no single item,
        // or when any exception occurs; failures are logged rather than thrown.
        String[] remoteUrls = null;
        try {
            int guidIndex = item.getColIndexOrThrow("guid");
            if (!item.isUndefined(guidIndex)) {
                String guid = item.getStringField(guidIndex);

                // Only the thumbnails field is requested; ThumbnailsUtil derives both URLs from
                // that one response using the two preferred dimensions.
                JSONArray field = new JSONArray();
                field.put("thumbnails");
                SapiRemoteItemsRetriever.RemoteItemInfo metadataInfo = remoteItemsRetriever.getItem(guid, field);
                if (metadataInfo != null && metadataInfo.singleItem != null) {
                    // retrieve the preview remote url
                    MediaJSONObject mediaJSONObject = new MediaJSONObject(metadataInfo.singleItem.item,
                            metadataInfo.singleItem.serverUrl);
                    remoteUrls = ThumbnailsUtil.extractThumbnailsUrls(
                            mediaJSONObject,
                            preferredThumbnailsDimension,
                            preferredPreviewDimension);
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to retrieve remote url", ex);
        }
        return remoteUrls;
    }

    /**
     * Called once for each download attempt; a subclass can override it to supply a different
     * HttpDownloader.
     */
    protected HttpDownloader createHttpDownloader() {
        return new HttpDownloader();
    }

    private void downloadTo(String sourceUrl, String destinationPath)
            throws IOException, DownloadException {

        // With a null or empty URL or destination it returns without touching the file system and
        // without throwing.
        if (StringUtil.isNullOrEmpty(sourceUrl) || StringUtil.isNullOrEmpty(destinationPath)) {
            return;
        }

        FileAdapter fa = new FileAdapter(destinationPath);

        // We must ensure that the parent file exists
        fa.createParentDirectoryIfNotExist();

        // retrieve the preview file's output stream
        OutputStream os = fa.openOutputStream();
        // The stream is opened before the downloader runs and is closed in finally whether the
        // download succeeds or throws.
        try {
            // download the file
            HttpDownloader httpDownloader = createHttpDownloader();
            httpDownloader.download(sourceUrl, os);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the downloader becomes DownloadException code 3,
            // which the remote getters answer with a URL refresh.
            throw new DownloadException("invaild url", 0L, 3);
        } finally {
            // close the streams
            os.close();
        }
    }

    private void updateThumbnailPath(Tuple item, String localPath, Table metadata) {
        updatePath(item, localPath, "thumbnail_path", metadata);
    }

    private void updatePreviewPath(Tuple item, String localPath, Table metadata) {
        updatePath(item, localPath, "preview_path", metadata);
    }

    private void updatePath(Tuple item, String localPath, String metadataPropertyName, Table metadata){
        try {
            Tuple updatedItem = metadata.createNewRow(item.getKey());
            updatedItem.setField(item.getColIndexOrThrow(metadataPropertyName), "file://" + localPath);

            try {
                metadata.open();
                metadata.update(updatedItem, false);
            } finally {
                metadata.close();
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update thumbnail local path", ex);
        }
    }
}
