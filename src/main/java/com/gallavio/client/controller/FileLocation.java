package com.gallavio.client.controller;

import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Class to represent and manage the paths of an item, both local and remote.
 */
public class FileLocation {

    private static final String TAG_LOG = FileLocation.class.getSimpleName();

    private RefreshablePlugin refreshablePlugin = null;

    private String localPath = null;
    protected String remoteUrl = null;
    protected String mimeType = null;
    /**
     * Starts as N_A, and withTranscodedVersion ignores null, so xcoded is never null.
     */
    protected TranscodedVersion xcoded = TranscodedVersion.N_A;

    private final long itemId;

    protected FileLocation(String localPath, String remoteUrl, long itemId) {
        if (StringUtil.isNotNullNorEmpty(localPath)) {
            if (localPath.startsWith("file://") && localPath.length() > 7) {
                this.localPath = localPath.substring(7);
            } else if (localPath.startsWith("/")) {
                this.localPath = localPath;
            }
        } else {
            this.localPath = null;
        }
        // An empty URL is stored as null so that isRemote is false.
        if (StringUtil.isNotNullNorEmpty(remoteUrl)) {
            this.remoteUrl = remoteUrl;
        } else {
            this.remoteUrl = null;
        }
        this.itemId = itemId;
    }

    /** true if item is local or remote, false otherwise */
    public boolean exists() {
        return isLocal() || isRemote();
    }

    /** return plain path without "file://" */
    public String getLocalPath() {
        return localPath;
    }

    /** true if there is a local path */
    public boolean isLocal() {
        return localPath != null;
    }

    /** true if there is a local path and no remote path */
    public boolean isLocalOnly() {
        return isLocal() && !isRemote();
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public boolean isRemote() {
        return remoteUrl != null;
    }

    public boolean isRemoteOnly() {
        return isRemote() && !isLocal();
    }

    /** add source to object */
    public FileLocation withSourcePlugin(RefreshablePlugin sourcePlugin) {
        this.refreshablePlugin = sourcePlugin;
        return this;
    }

    /** add mimetype to object */
    public FileLocation withMimeType(String mimetype) {
        this.mimeType = mimetype;
        return this;
    }

    /** add transcoding info to object */
    public FileLocation withTranscodedVersion(TranscodedVersion xcoded) {
        if (xcoded != null) {
            this.xcoded = xcoded;
        }
        return this;
    }

    /**
     * Gets the path by which the corresponding file is playable.
     * <p/>
     * The path retrieved is the local path, if it exists. Otherwise, it
     * is the url of the transcoded version if available, or the remote url.
     *
     * @return a string representing the path or null if the item is not
     *         playable
     */
    public String getPlayablePath() {
        String path;
        if (isLocal()) {
            // A local copy always wins over remote playback, and the prefix removed in the
            // constructor is added back.
            path = "file://" + getLocalPath();
        } else if (isRemote()) {
            Log.debug(TAG_LOG, "No local path available");
            if (xcoded.isAvailable()) {
                Log.debug(TAG_LOG, "Using URL of transcoded version: " + xcoded.getPlaybackUrl());
                path = xcoded.getPlaybackUrl();
            } else {
                path = getRemoteUrl();
            }
        } else {
            Log.error(TAG_LOG, "No local or remote address available");
            path = null;
        }
        return path;
    }

    /**
     * Say whether the transcoding operation for the remote file is in progress
     */
    public boolean isTranscodingInProgress() {
        // A local file plays directly, so the remote transcoding state does not matter.
        return isLocal() ? false : xcoded.isInProgress();
    }

    /**
     * Returns the MIME type for this file location.
     * <p/>
     * Previously known MIME type will be used. If the MIME type is unknown,
     * depending on the extension of the final path (local or remote, or URL
     * of a transcoded version), a MIME type for the latter is retrieved. In
     * the worst case, a plugin-level default value for this type is returned.
     *
     * @return a valid MIME type in the form type/subtype
     */
    public String getOrInferMimeType() {
        String mimetype;
        // Transcoding info is checked first, unless a local path exists.
        if (!isLocal() && xcoded.isAvailable()) {
            if (xcoded.isMimeTypeKnown()) {
                Log.debug(TAG_LOG, "Using MIME type of transcoded version" + xcoded.getMimeType());
                mimetype = xcoded.getMimeType();
            } else {
                Log.debug(TAG_LOG, "MIME type of transcoded version is unknown");
                mimetype = inferMimeType();
            }
        } else {
            if (StringUtil.isNullOrEmpty(mimeType)) {
                mimetype = inferMimeType();
            } else {
                Log.debug(TAG_LOG, "Using stored MIME type: " + mimeType);
                mimetype = mimeType;
            }
        }
        return mimetype;
    }

    private String inferMimeType() {
        MimeTypeMap mmtp = PlatformFactory.createMimeTypeMap();
        // The extension comes from whatever getPlayablePath picks, which may be null when the item
        // has neither a local nor a remote location.
        String ext = mmtp.getFileExtensionFromUrl(getPlayablePath());
        String mime = mmtp.getMimeTypeFromExtension(ext);

        if (mime != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "MIME type inferred as " + mime);
            }
        } else {
            // Falls back to the default MIME type for the item's media_type. Without a plugin the
            // result stays null.
            if (getRefreshablePlugin() != null) {
                Tuple itemTuple =
                        MediaMetadataUtils.retrieveItemTuple(itemId,  getRefreshablePlugin().getMetadataTable());
                String mediaType = itemTuple.getStringField(itemTuple.getColIndexOrThrow("media_type"));
                mime = MediaTypePluginManager.getMediaTypePlugin(mediaType).getDefaultMimeType();
            }
        }
        return mime;
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    @Override
    public String toString () {
        return "local=" + localPath + " remote=" + remoteUrl + " xcoded=" + xcoded.getPlaybackUrl();
    }

    public static FileLocation createItemLocationFromTuple(Tuple item) {
        String itemPath = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
        String itemRemoteUrl = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_remote_url"));
        String mimeType = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("mime"));

        // The tuple key must be a Long, or this cast throws.
        return new FileLocation(itemPath, itemRemoteUrl, (Long) item.getKey())
                .withMimeType(mimeType);
    }
}
