package com.gallavio.client.mediatype;

import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.client.source.ExportsInfoHandler;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.client.source.TupleFiller;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Dimension;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.ThumbnailsUtil;

/**
 * Fills media tuples with the metadata received from the server.
 */
public class BaseTupleFiller implements TupleFiller {

    /**
     * May be null; setOtherFields then stores -1 as the parent folder id for every item.
     */
    private final Folders folders;

    protected final Dimension preferredThumbDimension;
    protected final Dimension preferredPreviewDimension;

    public BaseTupleFiller(Folders folders, MediaUtils mediaUtils) {
        this.folders = folders;

        // These are queried once here. Every item filled by this instance has its thumbnail and
        // preview chosen against these two sizes.
        this.preferredThumbDimension = mediaUtils.getPreferredThumbnailDimension();
        this.preferredPreviewDimension = mediaUtils.getPreferredPreviewDimension();
    }

    /**
     * Order matters. setStatusFields throws on an unknown status after the main, flag, etag, url
     * and date fields are already written to tuple, and setOtherFields is then never reached.
     */
    public void populateTupleWithMetadata(Tuple tuple, Tuple existing, MediaSyncItem item) {

        MediaJSONObject mjo = item.getMediaJSONObject();

        setMainFields(tuple, mjo, item);
        setFlagFields(tuple, existing);
        setEtagFields(tuple, existing, mjo);
        setUrlFields(tuple, mjo);
        setDataFields(tuple, mjo);
        setStatusFields(tuple, mjo);

        setOtherFields(tuple, mjo);
    }

    /**
     * Unlike populateTupleWithMetadata, this writes only the thumbnail, preview and remote item
     * URL columns, with no etags, flags or dates. The remote thumbnail URLs go into the *_path
     * columns here unless existing already holds a local path.
     */
    public TranscodedVersion populateTupleTemporaryInfoWithMetadata(Tuple tuple, Tuple existing, MediaSyncItem item) {

        MediaJSONObject mjo = item.getMediaJSONObject();

        TranscodedVersion xcoded = TranscodedVersion.from(mjo);

        String itemRemoteUrl = StringUtil.composeUrl(mjo.getServerUrl(), mjo.getUrl());

        String[] thumbnailUrls = getThumbUrls(mjo);

        int thumbIdx = tuple.getColIndexOrThrow("thumbnail_path");
        int previewIdx = tuple.getColIndexOrThrow("preview_path");

        // If the thumbnail is downloaded or in the process to be downloaded it
        // already has the correct path. A value of null or empty means that no
        // thumbnail is available at the moment (will be downloaded if needed)
        String currentThumbPath = null;
        if (existing != null) {
            currentThumbPath = existing.getStringFieldOrNullIfUndefined(thumbIdx);
        }
        if (!isLocalUrl(currentThumbPath)) {
            if (thumbnailUrls[0] != null) {
                tuple.setField(thumbIdx, thumbnailUrls[0]);
            } else {
                tuple.setField(thumbIdx, "");
            }
        }

        String currentPreviewPath = null;
        if (existing != null) {
            currentPreviewPath = existing.getStringFieldOrNullIfUndefined(previewIdx);
        }

        // Same rule as the thumbnail above, applied to the preview column.
        if (!isLocalUrl(currentPreviewPath)) {
            if (thumbnailUrls[1] != null) {
                tuple.setField(previewIdx, thumbnailUrls[1]);
            } else {
                tuple.setField(previewIdx, "");
            }
        }	

        int remoteUrlIdx = tuple.getColIndexOrThrow("item_remote_url");
        tuple.setField(remoteUrlIdx, itemRemoteUrl);

        return xcoded;
    }

    /**
     * The guid is written only when the item carries one, so a null guid leaves the tuple's
     * current value in place. Name and mime are written even when null.
     */
    private void setMainFields(Tuple tuple, MediaJSONObject mjo, MediaSyncItem item) {

        int nameIndex = tuple.getColIndexOrThrow("name");
        int guidIndex = tuple.getColIndexOrThrow("guid");
        int mimeIndex = tuple.getColIndexOrThrow("mime");
        int sizeIndex = tuple.getColIndexOrThrow("size");

        String nameValue = mjo.getName();
        String guidValue = item.getGuid();
        String mimeValue = mjo.getMimetype();
        long sizeValue = mjo.getSize();

        tuple.setField(nameIndex, nameValue);
        
        if(guidValue != null) {
            tuple.setField(guidIndex, guidValue);
        }
        tuple.setField(mimeIndex, mimeValue);
        tuple.setField(sizeIndex, sizeValue);
    }

    private void setFlagFields(Tuple tuple, Tuple existing) {
        // Only a new item gets default flags: synchronized 1, and deleted, dirty and dirty_content
        // 0. For an existing item these columns are not written at all.
        if(existing == null) {
            int synchronizedIndex = tuple.getColIndexOrThrow("synchronized");
            int deletedIndex = tuple.getColIndexOrThrow("deleted");
            int dirtyContentIndex = tuple.getColIndexOrThrow("dirty_content");
            int dirtyIndex = tuple.getColIndexOrThrow("dirty");

            long synchronizedValue = 1;
            long deletedValue = 0;
            long dirtyValue = 0;
            long dirtyContentValue = 0;

            tuple.setField(synchronizedIndex, synchronizedValue);
            tuple.setField(deletedIndex, deletedValue);
            tuple.setField(dirtyIndex, dirtyValue);
            tuple.setField(dirtyContentIndex, dirtyContentValue);
        }
    }

    /**
     * The etag of the item and the etags of the thumbnail and the preview are 3 independent
     * values and require a deeper processing.
     * First we need to compare the etag of the item in the tuple with the etag of the item
     * coming from the item metadata. If they differ the remote item is considered dirty.
     *
     * The same for the etags of the thumbnail and the preview. If the etags differ the
     * remote thumbnails are considered dirty and their local paths are cleared so that
     * they are downloaded again.
     * The etags of the thumbnails go directly to the fields "thumbnail_etag" and
     * "preview_etag" of the tuple, even when they are null.
     */
    private void setEtagFields(Tuple tuple, Tuple existing, MediaJSONObject mjo) {

        // Only the column index comes from tuple. The stored size is read from existing, because
        // tuple already holds the new size written by setMainFields and would always match.
        int sizeIndex = tuple.getColIndexOrThrow("size");
        long sizeValue = mjo.getSize();

        int itemEtagIndex = tuple.getColIndexOrThrow("item_etag");
        int itemRemoteDirtyIndex = tuple.getColIndexOrThrow("item_remote_dirty");
        int thumbnailEtagIndex = tuple.getColIndexOrThrow("thumbnail_etag");
        int previewEtagIndex = tuple.getColIndexOrThrow("preview_etag");

        int itemPathIndex = tuple.getColIndexOrThrow("item_path");
        int thumbnailPathIndex = tuple.getColIndexOrThrow("thumbnail_path");
        int previewPathIndex = tuple.getColIndexOrThrow("preview_path");

        String currentItemEtagValue = null;
        String currentThumbnailEtagValue = null;
        String currentPreviewEtagValue = null;

        if (existing != null) {
            currentItemEtagValue = existing.getStringFieldOrNullIfUndefined(itemEtagIndex);
            currentThumbnailEtagValue = existing.getStringFieldOrNullIfUndefined(thumbnailEtagIndex);
            currentPreviewEtagValue = existing.getStringFieldOrNullIfUndefined(previewEtagIndex);
        }

        String[] newThumbnailEtagValues = getThumbEtags(mjo);

        String newItemEtagValue = mjo.getEtag();
        String newThumbnailEtagValue = newThumbnailEtagValues[0];
        String newPreviewEtagValue = newThumbnailEtagValues[1];

        // Starts as dirty. A new item, or one whose etags and stored size cannot be compared, is
        // treated as modified remotely.
        long itemRemoteDirtyValue = 1;
        boolean remoteThumbnailDirty = false;
        boolean remotePreviewDirty = false;

        if (newItemEtagValue != null && currentItemEtagValue != null) {
            if (!newItemEtagValue.equals(currentItemEtagValue)) {
                itemRemoteDirtyValue = 1;
            } else {
                itemRemoteDirtyValue = 0;
            }
        } else {
            if (existing != null) {
                //
                // If we are in this else branch, either the etag coming from the server
                // or the one stored locally is null, so we cannot compare the two values.
                // In this case we base our choice on the size of the item since it is the
                // next most meaningful value to determine if the remote item has been modified.
                //
                Long existingItemSize = existing.getLongFieldOrNullIfUndefined(sizeIndex);
                if (existingItemSize != null) {
                    // existingItemSize is unboxed, so values are compared; a stored 2048 against a
                    // server 2048 gives not dirty.
                    if (existingItemSize != sizeValue) {
                        itemRemoteDirtyValue = 1;
                    } else {
                        itemRemoteDirtyValue = 0;
                    }
                }
            }
        }

        // Unlike the item, a thumbnail or preview with a null etag on either side is never marked
        // dirty, so its local path is kept.
        if (newThumbnailEtagValue != null && currentThumbnailEtagValue != null) {
            if (!newThumbnailEtagValue.equals(currentThumbnailEtagValue)) {
                remoteThumbnailDirty = true;
            } else {
                remoteThumbnailDirty = false;
            }
        }

        if (newPreviewEtagValue != null && currentPreviewEtagValue != null) {
            if (!newPreviewEtagValue.equals(currentPreviewEtagValue)) {
                remotePreviewDirty = true;
            } else {
                remotePreviewDirty = false;
            }
        }

        // The server etags are stored even when null, so the next sync compares against exactly
        // these values.
        tuple.setField(itemEtagIndex, newItemEtagValue);
        tuple.setField(thumbnailEtagIndex, newThumbnailEtagValue);
        tuple.setField(previewEtagIndex, newPreviewEtagValue);
        tuple.setField(itemRemoteDirtyIndex, itemRemoteDirtyValue);

        // If the item is new we set the paths to an empty string, indicating that it is not available.
        // For an existing item only the paths of the thumbnails that changed remotely are cleared.
        if(existing == null) {
            tuple.setField(itemPathIndex, "");
            tuple.setField(thumbnailPathIndex, "");
            tuple.setField(previewPathIndex, "");
        } else {
            if(remoteThumbnailDirty) {
                tuple.setField(thumbnailPathIndex, "");
            }
            if(remotePreviewDirty) {
                tuple.setField(previewPathIndex, "");
            }
        }
    }

    private void setDataFields(Tuple tuple, MediaJSONObject mjo) {

        int creationDateIndex = tuple.getColIndexOrThrow("creation_date");
        int modificationDateIndex = tuple.getColIndexOrThrow("modification_date");
        int lastModDateIndex = tuple.getColIndexOrThrow("last_modified");
        int remoteLastUpdateIndex = tuple.getColIndexOrThrow("remote_last_update");

        long creationDateValue = mjo.getCreationDate();
        long modificationDateValue = mjo.getModificationDate();
        long lastModifiedValue = mjo.getLastModifiedDate();

        // remote_last_update always mirrors the server's last-modified date.
        long remoteLastUpdateValue = lastModifiedValue;

        tuple.setField(creationDateIndex, creationDateValue);
        tuple.setField(modificationDateIndex, modificationDateValue);
        tuple.setField(lastModDateIndex, lastModifiedValue);
        tuple.setField(remoteLastUpdateIndex, remoteLastUpdateValue);
    }

    private void setUrlFields(Tuple tuple, MediaJSONObject mjo) {

        int itemRemoteUrlIndex = tuple.getColIndexOrThrow("item_remote_url");
        int thumbnailRemoteUrlIndex = tuple.getColIndexOrThrow("thumbnail_remote_url");
        int previewRemoteUrlIndex = tuple.getColIndexOrThrow("preview_remote_url");

        String[] thumbnailUrls = getThumbUrls(mjo);

        // Thumbnail and preview URLs are written even when null, overwriting any previous remote
        // URL.
        String itemRemoteUrlValue = StringUtil.composeUrl(mjo.getServerUrl(), mjo.getUrl());
        String thumbnailRemoteUrlValue = thumbnailUrls[0];
        String previewRemoteUrlValue = thumbnailUrls[1];

        tuple.setField(itemRemoteUrlIndex, itemRemoteUrlValue);
        tuple.setField(thumbnailRemoteUrlIndex, thumbnailRemoteUrlValue);
        tuple.setField(previewRemoteUrlIndex, previewRemoteUrlValue);
    }

    private void setStatusFields(Tuple tuple, MediaJSONObject mjo) {

        int uploadContentStatusIndex = tuple.getColIndexOrThrow("upload_content_status");

        String status = mjo.getStatus();
        long uploadContentStatusValue;
        if (StringUtil.isNullOrEmpty(status) || "U".equals(status)) {
            uploadContentStatusValue = MediaMetadata.ITEM_COMPLETELY_UPLOADED;
        } else if ("V".equals(status)) {
            uploadContentStatusValue = MediaMetadata.ITEM_NOT_YET_VALIDATED;
        } else if ("C".equals(status)) {
            uploadContentStatusValue = MediaMetadata.ITEM_COPYRIGHTED;
        } else if ("I".equals(status)) {
            uploadContentStatusValue = MediaMetadata.ITEM_ILLICIT;
        } else {
            throw new IllegalArgumentException("Unknown status: " + status);
        }
        tuple.setField(uploadContentStatusIndex, uploadContentStatusValue);
    }

    private void setOtherFields(Tuple tuple, MediaJSONObject mjo) {
        // Exported services
        int encodedServicesIndex = tuple.getColIndexOrThrow("exported");
        String encodedServicesValue = ExportsInfoHandler.encode(mjo.getExports(), mjo.isShared());
        tuple.setField(encodedServicesIndex, encodedServicesValue);

        // The parent folder
        String folderGuid = mjo.getFolder();
        int parentIdIdx =  tuple.getColIndexOrThrow("parent_folder_id");
        // Requires both a folder guid and a Folders instance; the stored id is whatever
        // retrieveFolderIdFromGuid returns for that guid.
        if (StringUtil.isNotNullNorEmpty(folderGuid) && folders != null) {
            tuple.setField(parentIdIdx, folders.retrieveFolderIdFromGuid(folderGuid));
        } else {
            // No parent folder known
            tuple.setField(parentIdIdx, Folders.FOLDER_ID_NONE);
        }

        // Copy the origin tag
        try{
            // origin, favorite and owner are optional columns. When a table lacks one, the lookup
            // throws IllegalArgumentException and only that field is skipped. media_type has no
            // such guard and must exist.
            int originIdIdx =  tuple.getColIndexOrThrow("origin");
            tuple.setField(originIdIdx, mjo.getOrigin());
        } catch(IllegalArgumentException ex) {
            /* Not supported in the data sources */
        }

        // The media type
        tuple.setField(tuple.getColIndexOrThrow("media_type"), mjo.getMediaType());

        // Save the favorite status
        long favorite = mjo.isFavorite() ? 1L : 0L;
        try{
            tuple.setField(tuple.getColIndexOrThrow("favorite"), favorite);
        } catch (IllegalArgumentException ex) {
            /* Not supported in the data sources */
        }

        // Save the id of the user who owns the item
        try {
            int userIdIdx = tuple.getColIndexOrThrow("owner");
            tuple.setField(userIdIdx, mjo.getOwner());
        } catch(IllegalArgumentException ex) {
            /* Not supported in the data sources */
        }
    }

    /**
     * @param fileObject a metadata item
     *
     * @return a string array with exactly two elements: the first one is the preferred "thumbnail"
     * etag, otherwise null, the second one is the preferred "preview" etag, otherwise null
     */
    private String[] getThumbEtags(MediaJSONObject fileObject) {
        return ThumbnailsUtil.extractThumbnailsEtag(fileObject, preferredThumbDimension, preferredPreviewDimension);
    }

    /**
     * @param fileObject a metadata item
     *
     * @return a string array with exactly two elements: the first one is the preferred "thumbnail"
     * URL, otherwise null, the second one is the preferred "preview" URL, otherwise null
     */
    private String[] getThumbUrls(MediaJSONObject fileObject) {
        return ThumbnailsUtil.extractThumbnailsUrls(fileObject, preferredThumbDimension, preferredPreviewDimension);
    }

    private boolean isLocalUrl(String url) {
        // null is never local. Only file URLs and absolute paths count as local; anything else,
        // such as a relative path, is treated as remote and gets overwritten.
        return url != null && (url.startsWith("file://") // file URL
            || url.startsWith("/")); // regular path
    }
}
