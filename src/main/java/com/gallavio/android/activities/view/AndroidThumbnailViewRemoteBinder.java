package com.gallavio.android.activities.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 *
 * The remote binder class downloads remote thumbnails and binds them, together with
 * metadata, to the thumbnail view.
 *
 */
public class AndroidThumbnailViewRemoteBinder {

    private static final String TAG_LOG = AndroidThumbnailViewRemoteBinder.class.getSimpleName();

    /**
     * Triggers the bind of the remote thumbnail bitmaps to the thumbnail view
     * @param androidThumbnailView The view to bind the bitmaps to
     * @param token Token to verify that the view is still bound
     * @param primaryRemoteThumb URL of the small thumbnail
     * @param secondaryRemoteThumb URL of the big thumbnail, used if the small one is not big enough
     */
    public static void bindBitmaps(AndroidThumbnailView androidThumbnailView, ThumbnailView.BindToken token,
                                    String primaryRemoteThumb, String secondaryRemoteThumb) {

        // Only bind when a small thumbnail URL is given
        boolean validSmallThumbnail = !StringUtil.isNullOrEmpty(primaryRemoteThumb);

        // Check we are still bound or the view was detached from the window and view properties are destroyed
        if (validSmallThumbnail && (token == null || (token!= null && token.isValid()))) {

            // Get the small thumbnail bitmap and set on thumbnailView
            Bitmap smallThumbnail = AndroidThumbnailViewRemoteBinder.getBitmap(primaryRemoteThumb);

            // Continue only if the download succeeded
            if (smallThumbnail != null) {
                // The small bitmap is set first, so the view still has an image when the big one
                // is skipped or fails to download.
                androidThumbnailView.setThumbnailBitmap(smallThumbnail, token);

                // The big thumbnail is fetched only when the small one is not big enough and a
                // second URL was given.
                boolean smallThumbnailBigEnough = androidThumbnailView.isThumbnailBigEnough(smallThumbnail);

                // If the small thumbnail is too small, try the big one
                if (!smallThumbnailBigEnough && !StringUtil.isNullOrEmpty(secondaryRemoteThumb)) {
                    //get the big thumb and set on thumbnailView
                    Bitmap bigThumbBitmap = AndroidThumbnailViewRemoteBinder.getBitmap(secondaryRemoteThumb);
                    if (bigThumbBitmap != null) {
                        // The token is checked only once, before the first download. It is passed
                        // on with each bitmap so the view receives it after the slow downloads.
                        androidThumbnailView.setThumbnailBitmap(bigThumbBitmap, token);
                    }
                }
            }
        }
    }

    /**
     * Triggers the bind of the metadata item to the remote thumbnail view
     * @param androidThumbnailView The view to bind the metadata item
     * @param token Token to verify that the view hasn't detached yet from the window
     * @param metadataItem The metadata item to read metadata from and bind to the view
     */
    public static void bindMetadataItem(AndroidThumbnailView androidThumbnailView, ThumbnailView.BindToken token, final MetadataItem metadataItem) {

        // Set the metadata overlay
        // Check we are still bound or the view was detached from the window and view properties are destroyed
        if (metadataItem != null && (token == null || (token != null && token.isValid()))) {
            // Set item metadata on overlay
            androidThumbnailView.setItemMetadata(metadataItem, token);
        }
    }

    /**
     * Triggers the download via HTTP and converts to a bitmap
     * @param absoluteUrl The absolute URL path of the file to download
     * @return The bitmap decoded or null if it is failed
     */
    public static Bitmap getBitmap(final String absoluteUrl) {

        // Returns null on any failure: an exception while downloading, or bytes that are not a
        // decodable image.
        final HttpDownloader httpDownloader = new HttpDownloader();
        Bitmap thumbnail = null;

        ByteArrayOutputStream bufferDownload = new ByteArrayOutputStream();
        try {
            httpDownloader.download(absoluteUrl, bufferDownload);
            // BitmapFactory returns null for data it cannot decode, such as an empty download,
            // rather than throwing.
            thumbnail = BitmapFactory.decodeByteArray(bufferDownload.toByteArray(), 0, bufferDownload.size());

        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Error downloading the image", e);
            }
        } finally {
            // Close the stream allocated
            try {
                // Closing a ByteArrayOutputStream has no effect, so the ignored IOException here
                // is harmless.
                bufferDownload.close();
            } catch (IOException e) {
                //nothing could be done at this moment
            }
        }
        return thumbnail;
    }
}
