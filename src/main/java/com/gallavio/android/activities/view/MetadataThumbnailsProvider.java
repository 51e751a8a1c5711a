package com.gallavio.android.activities.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Loads an item's big thumbnail, from the server when connected and from a disk cache otherwise.
 */
public class MetadataThumbnailsProvider {
    private static final String TAG_LOG = MetadataThumbnailsProvider.class.getSimpleName();

    /**
     * Network status.
     */
    private final NetworkStatus networkStatus;


    // Item details
    private MetadataBasicInfo metadataBasicInfo;

    private final String BIG_THUMBNAIL_CACHE_FILE_FORMAT = "ITEM_BIG_THUMB_%s";

    public MetadataThumbnailsProvider(MetadataBasicInfo metadataBasicInfo) {
        this.metadataBasicInfo = metadataBasicInfo;
        this.networkStatus = PlatformFactory.createNetworkStatus();
    }

    public Bitmap getBigThumbnailBitmap() {
        Bitmap bigThumbnail;
        // There is one cache file per item guid, for example guid 42 gives "ITEM_BIG_THUMB_42".
        String fileName =  String.format(BIG_THUMBNAIL_CACHE_FILE_FORMAT, String.valueOf(metadataBasicInfo.getGuid()));
        // When connected get the thumbnail from the server, otherwise read the cached copy
        if (networkStatus.isConnected()) {
            bigThumbnail = getBitmapFromRemote(metadataBasicInfo.getBigThumbUrl());
            // Only successful downloads are cached. While connected the cache is never read, so a
            // failed download returns null even if a cached copy exists.
            if(bigThumbnail != null) {
                saveToCache(bigThumbnail, fileName);
            }
        } else {
            // When offline and nothing has been cached, the result is null.
            bigThumbnail = getFromCache(fileName);
        }
        return bigThumbnail;
    }

    private Bitmap getBitmapFromRemote(String bigThumbnailUrl) {
        Bitmap bitmap = null;
        // Any exception while downloading is logged and gives a null bitmap instead of
        // propagating.
        try {
            if (!StringUtil.isNullOrEmpty(metadataBasicInfo.getBigThumbUrl())) {
                bitmap = AndroidThumbnailViewRemoteBinder.getBitmap(bigThumbnailUrl);
            }
        } catch (Exception ex) {
            //Handling of Runtime or Controlled exception avoiding crash.
            Log.error(TAG_LOG, () -> "Failed to get the thumbnail", ex);
        }
        return bitmap;
    }

    /**
     * Save an item's thumbnail to disk. The thumbnail is saved as JPEG with
     * quality 90.
     *
     * @param thumb the thumbnail data
     * @param fileName the file name
     */
    private void saveToCache(Bitmap thumb, String fileName) {
        File cacheDir = getCacheFolder();

        File f = new File(cacheDir, fileName);
        // Opening with append set to false overwrites any earlier copy of this item's
        // thumbnail.
        try (FileOutputStream fout = new FileOutputStream(f, false)) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, fout);
            fout.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get an item's thumbnail from disk if already present, otherwise return
     * null.
     *
     * @param fileName the file name
     * @return the thumbnail data or null if not yet available on disk
     */
    private Bitmap getFromCache(String fileName) {
        Bitmap bitmap = null;
        File cacheDir = getCacheFolder();
        File f = new File(cacheDir, fileName);
        if (f.exists()) {
            // decodeFile returns null for a file it cannot decode, so a damaged cache entry yields
            // null.
            bitmap = BitmapFactory.decodeFile(f.getPath());
        }

        return bitmap;
    }

    private File getCacheFolder() {
        return Controller.getInstance().getMediaUtils().getCacheDirectory();
    }
}
