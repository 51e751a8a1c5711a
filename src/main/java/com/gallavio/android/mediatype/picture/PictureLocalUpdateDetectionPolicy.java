/*
 * Decides whether a local picture's content has changed since its metadata was recorded. It first
 * applies the default policy and, only when that reports no change, compares the file's current
 * EXIF orientation with the exif_orientation value kept on the metadata item. A difference counts
 * as an update, so a picture that was only rotated is still detected even when the default check
 * finds nothing.
 */
package com.gallavio.android.mediatype.picture;

import android.media.ExifInterface;

import com.gallavio.client.source.local.DefaultLocalUpdateDetectionPolicy;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;

/**
 * Picture file data backed LocalUpdateDetectionPolicy.
 */
public class PictureLocalUpdateDetectionPolicy extends DefaultLocalUpdateDetectionPolicy {

    private static final String TAG_LOG = PictureLocalUpdateDetectionPolicy.class.getSimpleName();

    @Override
    public boolean isFileContentUpdated(File file, Tuple metadataItem) {
        // Super implementation check file modification date and size.
        // Before trusting its result we check file pictureOrientation.
        boolean result = super.isFileContentUpdated(file, metadataItem);
        // The orientation comparison runs only when the default check says unchanged; a true
        // result from super is returned without reading EXIF.
        if (!result) {
            String localPictureOrientation = getLocalPictureOrientation(file);
            String pictureMetadataOrientation = getPictureMetadataOrientation(metadataItem);
            // When either orientation is null or empty, the default result (false) is kept; a file
            // without an orientation tag is never flagged by this check.
            if (StringUtil.isNotNullNorEmpty(localPictureOrientation) && StringUtil.isNotNullNorEmpty(pictureMetadataOrientation)) {
                // For example, a stored "1" and a current "6" differ, so the file is reported as
                // updated.
                result = !localPictureOrientation.equals(pictureMetadataOrientation);
            }
        }
        return result;
    }


    /**
     * Returns null when the EXIF data cannot be read; the failure is only logged at trace level.
     */
    private String getLocalPictureOrientation(File file) {
        String pictureOrientation = null;
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            if (exif != null) {
                pictureOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            }
        } catch (Exception e) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.debug(TAG_LOG, "Unable to extract EXIF orientation info from local file " + file.getPath());
            }
        }
        return pictureOrientation;
    }

    /**
     * Returns null when the item has no exif_orientation column or the field is undefined.
     */
    private String getPictureMetadataOrientation(Tuple metadataItem) {
        String pictureOrientation = null;
        try {
            pictureOrientation = metadataItem.getStringFieldOrNullIfUndefined(metadataItem
                .getColIndexOrThrow("exif_orientation"));
        } catch (Exception e) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.debug(TAG_LOG, "Unable to extract EXIF orientation info from metadata item " + metadataItem.getKey());
            }
        }
        return pictureOrientation;
    }
}
