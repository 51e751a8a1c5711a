/*
 * Configures the video media type on Android: it supplies the public Movies directory, preview
 * fragments, a thumbnail view for each kind of screen, MediaStore video URIs and column names, and
 * a video content resolver. Every screen-based factory casts the Screen to Activity, so each
 * Screen passed in must also be an Activity. When an item is filled with metadata, its item_path
 * is resolved to a MediaStore id. The video duration is then written into the row, and a
 * thumbnail-creation callback built on the given factory is returned.
 */
package com.gallavio.android.mediatype.video;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.gallavio.android.activities.CollectionVideoItemPreviewFragment;
import com.gallavio.android.activities.VideoSourceHolderFragment;
import com.gallavio.android.mediatype.picture.VideoMosaicThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypeContentResolver;
import com.gallavio.client.mediatype.video.VideoMediaTypePlugin;
import com.gallavio.client.source.CreateThumbnailsCallback;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.ThumbnailsFactory;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.MediaUtils;

import java.io.File;

/**
 * An AndroidVideoMediaTypePlugin acts as main configurator and factory for the
 * Video media type.
 */
public class AndroidVideoMediaTypePlugin extends VideoMediaTypePlugin {

    public AndroidVideoMediaTypePlugin() {
    }

    /**
     * Uses the shared public Movies folder on external storage; the directory is not created here
     * and may not exist yet.
     */
    public File getLocalDefaultDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    /**
     * The row is not read, so every item gets the same kind of fresh VideoSourceHolderFragment.
     */
    public Object createItemPreviewFragment(Tuple row) {
        return new VideoSourceHolderFragment();
    }

    public Object createCollectionItemPreviewFragment() {
        return new CollectionVideoItemPreviewFragment();
    }

    /**
     * The cast throws ClassCastException if the Screen is not an Activity; the same holds for
     * every other create...FromScreen method below.
     */
    public ThumbnailView createMosaicThumbnailViewFromScreen(Screen screen) {
        return new VideoMosaicThumbnailView((Activity)screen);
    }
    
    public ThumbnailView createGridThumbnailViewFromScreen(Screen screen) {
        return new VideoThumbnailView((Activity)screen);
    }

    public ThumbnailView createListThumbnailViewFromScreen(Screen screen) {
        return new VideoThumbnailView((Activity)screen);
    }

    public ThumbnailView createOperationsThumbnailViewFromScreen(Screen screen) {
        return new VideoOperationThumbnailView((Activity)screen);
    }

    /**
     * Label views reuse the grid view class with marks turned off, while the cover view below also
     * fills its parent in both directions.
     */
    public ThumbnailView createLabelThumbnailViewFromScreen(Screen screen) {
        return new VideoThumbnailView((Activity)screen).withMarksDisabled();
    }
    
    public ThumbnailView createCoverThumbnailViewFromScreen(Screen screen) {
        return new VideoLabelCoverThumbnailView((Activity)screen).withMarksDisabled();
    }
    
    public ThumbnailView createFamilyThumbnailViewFromScreen(Screen screen) {
        return new VideoThumbnailView((Activity)screen);
    }

    /**
     * Declared as Object, but getItemIdForMediaProvider casts the result back to Uri, so it must
     * stay a Uri.
     */
    public Object getMediaProviderUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    public Object getThumbnailsProviderUri() {
        return MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
    }

    public String getThumbnailsProviderItemIdColumn() {
        return MediaStore.Video.Thumbnails.VIDEO_ID;
    }

    public String getThumbnailsProviderDataColumn() {
        return MediaStore.Video.Thumbnails.DATA;
    }

    /**
     * cropToSquare is ignored; the target size and creation info go straight to
     * MediaUtils.createVideoThumbnail, whose success flag is returned.
     */
    public boolean createThumbnail(MediaUtils mediaUtils, String inFile, int targetWidth, int targetHeight,
            boolean cropToSquare, ThumbnailCreationInfo thumbnailCreationInfo) {
        return mediaUtils.createVideoThumbnail(inFile, targetWidth, targetHeight, thumbnailCreationInfo);
    }

    /**
     * isNewItem and contentOrMetadataUpdate are not used; the thumbnails callback is returned
     * whether or not a duration was found.
     */
    public LocalItemMetadataFiller.MetadataCommittedCallback fillItemWithMetadata(Tuple row,
            File file, boolean isNewItem, boolean contentOrMetadataUpdate,
            ThumbnailsFactory thumbnailsFactory) {
        long dbId = getItemIdForMediaProvider(row);
        // -1 means no MediaStore entry matched the path, and then the row's duration field is left
        // untouched.
        if (dbId != -1) {
            MediaUtils mediaUtils = PlatformFactory.createMediaUtils();
            long duration = mediaUtils.getVideoDuration(dbId);
            row.setField(row.getColIndexOrThrow("duration"), duration);
        }
        
        return new CreateThumbnailsCallback(thumbnailsFactory);
    }
    
    private long getItemIdForMediaProvider(Tuple row) {
        String item_id = row.getStringField(row
                .getColIndexOrThrow("item_path"));
        if (item_id.startsWith("file://")) {
            item_id = item_id.substring("file://"
                    .length());
        }
        Uri mediaStoreUri = (Uri) getMediaProviderUri();

        // Assumes the platform factory returns an AndroidMediaUtils here; any other implementation
        // makes this cast throw.
        AndroidMediaUtils mediaUtils = (AndroidMediaUtils) PlatformFactory
                .createMediaUtils();
        return mediaUtils.getMediaItemIdFromProvider(mediaStoreUri, item_id);
    }
    
    @Override
    public MediaTypeContentResolver createMediaTypeContentResolver(
            Controller controller, Object context) {
        return new VideoMediaTypeContentResolver(controller, (Context)context);
    }

    public int getChromeCastMediaType() {
        return 1;
    }
}
