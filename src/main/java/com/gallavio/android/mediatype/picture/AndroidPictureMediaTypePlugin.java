/*
 * Supplies the Android picture behaviour for the shared picture plugin: the public Pictures folder
 * as default directory, preview fragments, MediaStore image URIs and columns, and one thumbnail
 * view class per screen kind. Thumbnails are built by reading the EXIF orientation first and
 * handing the matching counter-rotation to the resize call, so the output is upright. When a local
 * file is scanned, fillItemWithMetadata opens its EXIF data once, copies selected tags into the
 * item and returns the callback that will create thumbnails. The exif_orientation value it stores
 * is what PictureLocalUpdateDetectionPolicy later compares with the file on disk.
 */
package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.content.Context;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;

import com.gallavio.android.activities.CollectionPictureItemPreviewFragment;
import com.gallavio.android.activities.PictureSourceHolderFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypeContentResolver;
import com.gallavio.client.mediatype.picture.PictureMediaTypePlugin;
import com.gallavio.client.source.CreateThumbnailsCallback;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.ThumbnailsFactory;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.source.local.LocalUpdateDetectionPolicy;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Tuple;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * Android picture media type plugin.
 */
public class AndroidPictureMediaTypePlugin extends PictureMediaTypePlugin {

    private static final String TAG_LOG = AndroidPictureMediaTypePlugin.class.getSimpleName();
    /**
     * Parsed creation dates at or below 5000 ms after the epoch are not stored; for example, an
     * EXIF date that parses to the epoch itself (0) leaves creation_date untouched.
     */
    private final long INVALID_CREATION_DATE_LIMIT = 5000L;

    @Override
    public File getLocalDefaultDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    @Override
    public Object createItemPreviewFragment(Tuple item) {
        return new PictureSourceHolderFragment();
    }

    @Override
    public Object createCollectionItemPreviewFragment() {
        return new CollectionPictureItemPreviewFragment();
    }

    @Override
    public ThumbnailView createMosaicThumbnailViewFromScreen(Screen hc) {
        // Each factory method casts the Screen to an Activity, so the caller must pass a screen
        // that is an Activity or the cast throws ClassCastException.
        Activity activity = (Activity)hc;
        return new PictureMosaicThumbnailView(activity);
    }

    @Override
    public ThumbnailView createOperationsThumbnailViewFromScreen(Screen hc) {
        Activity activity = (Activity)hc;
        return new PictureOperationThumbnailView(activity);
    }

    @Override
    public ThumbnailView createGridThumbnailViewFromScreen(Screen hc) {
        Activity activity = (Activity)hc;
        return new PictureThumbnailView(activity);
    }

    @Override
    public ThumbnailView createListThumbnailViewFromScreen(Screen hc) {
        Activity activity = (Activity)hc;
        return new PictureThumbnailView(activity);
    }

    @Override
    public ThumbnailView createLabelThumbnailViewFromScreen(Screen hc) {
        Activity activity = (Activity)hc;
        return new PictureLabelThumbnailView(activity);
    }

    @Override
    public ThumbnailView createCollaborativeLabelThumbnailViewFromScreen(Screen hc) {
        Activity activity = (Activity)hc;
        return new PictureCollaborativeLabelThumbnailView(activity);
    }

    @Override
    public ThumbnailView createCoverThumbnailViewFromScreen(Screen hc) {
        Activity activity = (Activity)hc;
        return new PictureLabelCoverThumbnailView(activity);
    }

    @Override
    public ThumbnailView createFamilyThumbnailViewFromScreen(Screen hc) {
        Activity activity = (Activity)hc;
        return new PictureThumbnailView(activity);
    }

    @Override
    public Object getMediaProviderUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public Object getThumbnailsProviderUri() {
        return MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String getThumbnailsProviderItemIdColumn() {
        return MediaStore.Images.Thumbnails.IMAGE_ID;
    }

    @Override
    public String getThumbnailsProviderDataColumn() {
        return MediaStore.Images.Thumbnails.DATA;
    }

    @Override
    public boolean createThumbnail(MediaUtils mediaUtils, String inFile, int minside, int maxside, boolean square,
            ThumbnailCreationInfo info) {
        // Degrees from the EXIF orientation tag are passed into resizeImage so the thumbnail comes
        // out upright; the value is 0 when the tag is absent or unreadable.
        int counterRotate = computeCounterRotation(inFile);
        return mediaUtils.resizeImage(inFile, minside, maxside, counterRotate, square, info);
    }

    /**
     * Maps only the three pure-rotation EXIF values to 90, 180 or 270 degrees; normal, mirrored
     * and transposed orientations all yield 0.
     */
    private int computeCounterRotation(String inFile) {
        int counterRotate = 0;
        try {

            ExifInterface exif = new ExifInterface(inFile);
            int orientedRotation =
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (ExifInterface.ORIENTATION_ROTATE_90 == orientedRotation) {
                counterRotate = 90;
            } else if (ExifInterface.ORIENTATION_ROTATE_180 == orientedRotation) {
                counterRotate = 180;
            } else if (ExifInterface.ORIENTATION_ROTATE_270 == orientedRotation) {
                counterRotate = 270;
            }
        } catch (Exception ex) {
        }
        // Any exception while opening or reading the EXIF data also ends here with 0, so the
        // thumbnail is still created, just without rotation.
        return counterRotate;
    }

    @Override
    public LocalUpdateDetectionPolicy getSourceLocalUpdateDetectionPolicy() {
        return new PictureLocalUpdateDetectionPolicy();
    }

    /**
     * This method fills photo item metadata with EXIF file information and
     * returns the callback that creates the thumbnails. If the EXIF information
     * cannot be read, null is returned.
     */
    @Override
    public LocalItemMetadataFiller.MetadataCommittedCallback fillItemWithMetadata(Tuple item, File file, boolean isNewItem,
                            boolean systemMetadataUpdated, ThumbnailsFactory thumbnailsFactory) {
        ExifInterface exif = null;
        try {
            // If the EXIF data cannot be opened, null is returned: no metadata is written and no
            // thumbnail callback is handed back for this file.
            exif = new ExifInterface(file.getPath());
        } catch (IOException e) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.debug(TAG_LOG, "Unable to extract EXIF information from local file " + file.getPath());
            }
            return null;
        }
        // Creation date, device model and maker are written only for a new item; size and
        // orientation below are refreshed on every call.
        if (isNewItem) {
            // Fill creation date item metadata if available.
            String candidateCreationDate = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (candidateCreationDate != null) {
                // The pattern is EXIF_FORMAT = yyyyMMdd'T'HHmmss'Z'
                // Example EXIF date: 2015:11:13 08:20:48
                // Convert EXIF date to DATE_FORMAT: 20151113T082048
                candidateCreationDate = StringUtil.replaceAll(candidateCreationDate, ":", "");
                candidateCreationDate = StringUtil.replaceAll(candidateCreationDate, "'", "");
                candidateCreationDate = StringUtil.replaceAll(candidateCreationDate, " ", "T");
                if (!candidateCreationDate.equalsIgnoreCase("Z")) {
                    candidateCreationDate = String.format("%sZ", candidateCreationDate);
                }
                try {
                    // A date that does not parse is logged at INFO and creation_date stays unset;
                    // metadata filling continues with the other tags.
                    Calendar cal = DateUtil.parseDateTime(candidateCreationDate);
                    cal.set(Calendar.MILLISECOND, 0);// we must reset milliseconds. For file system, we have seconds precision.
                    long creationDate = cal.getTime().getTime();    // milliseconds since the epoch
                    // Store the creation date only if it is greater then the hardcoded limit.
                    if (creationDate > INVALID_CREATION_DATE_LIMIT) {
                        item.setField(item.getColIndexOrThrow("creation_date"), creationDate);
                    }
                } catch (Exception e) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Cannot parse EXIF creation date " + candidateCreationDate);
                    }
                }
            }

            // Fill model item metadata if available.
            String model = exif.getAttribute(ExifInterface.TAG_MODEL);
            if (StringUtil.isNotNullNorEmpty(model)) {
                item.setField(item.getColIndexOrThrow("exif_device_model"), model);
            }

            // Fill make camera item metadata if available.
            String make = exif.getAttribute(ExifInterface.TAG_MAKE);
            if (StringUtil.isNotNullNorEmpty(make)) {
                item.setField(item.getColIndexOrThrow("exif_device_maker"), make);
            }
        }

        // Fill picture height and width information in item metadata if both available.
        int exifHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);
        int exifWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
        if (exifHeight > 0 && exifWidth > 0) {
            item.setField(item.getColIndexOrThrow("exif_height"), exifHeight);
            item.setField(item.getColIndexOrThrow("exif_width"), exifWidth);
        }

        // Fill item with technical orientation.
        String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        if (StringUtil.isNotNullNorEmpty(orientation)){
            item.setField(item.getColIndexOrThrow("exif_orientation"), orientation);
        }

        // The thumbnail callback is returned whenever the EXIF data could be opened, even if none
        // of the tags were present.
        return new CreateThumbnailsCallback(thumbnailsFactory);
    }

    @Override
    public MediaTypeContentResolver createMediaTypeContentResolver(Controller controller, Object appContext) {
        // appContext must be an Android Context, since it is cast before the resolver is built.
        return new PictureMediaTypeContentResolver(controller, (Context)appContext);
    }

    @Override
    public int getChromeCastMediaType() {
        return 4;
    }
}
