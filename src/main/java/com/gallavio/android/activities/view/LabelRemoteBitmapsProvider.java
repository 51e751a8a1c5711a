/*
 * Fetches a cover bitmap for a label item, choosing between the network and a local file cache by
 * connectivity. When online it asks the label service for the item's thumbnail metadata, picks the
 * larger listed thumbnail, downloads it and writes it as a JPEG into the cache directory. When
 * offline it decodes that cached file if one exists. Each path returns null when no cover can be
 * produced, and the cache file name depends only on the item id, so a later download overwrites an
 * earlier cover.
 */
package com.gallavio.android.activities.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.sapi.ILabelSapiManager;
import com.gallavio.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import javax.inject.Inject;

/**
 * This class is responsible for loading bitmaps from remote for a given label.
 * It will check if we're online and access remote or fallback to cached files.
 */
public class LabelRemoteBitmapsProvider {

    private static final String TAG_LOG = LabelRemoteBitmapsProvider.class.getSimpleName();

    private ILabelSapiManager labelSapiManager;
    /**
     * The placeholder receives the item id, so covers are cached per item, and the remote label id
     * plays no part in the name.
     */
    private final String COVER_CACHE_FILE_FORMAT = "COVER_%s";

    @Inject
    public LabelRemoteBitmapsProvider(ILabelSapiManager labelSapiManager) {
        this.labelSapiManager = labelSapiManager;
    }


    /**
     * Connectivity is checked once per call: an online call never falls back to the cache, even
     * when the download fails.
     */
    public Bitmap getCoverBitmap(long thumbnailItemId, String remoteLuid) {
        boolean isConnected = PlatformFactory.createNetworkStatus().isConnected();
        if(isConnected) {
            return getCoverBitmapFromRemote(thumbnailItemId, remoteLuid);
        } else {
            return getCoverBitmapFromCache(thumbnailItemId);
        }
    }

    private Bitmap getCoverBitmapFromRemote(long thumbnailItemId, String remoteLuid) {
        try {
            String thumbRemoteUrl = null;
            JSONArray jsonFields = new JSONArray();
            jsonFields.put("thumbnails");
            JSONObject metadata = labelSapiManager.getItemMetadata(thumbnailItemId, jsonFields, remoteLuid);
            if(metadata == null) {
                Log.error(TAG_LOG, () -> "unable to get item metadata for remote label " + remoteLuid);
                return null;
            }
            if(metadata.has("thumbnails")) {
                JSONArray thumbnails = metadata.getJSONArray("thumbnails");
                thumbRemoteUrl = getBigThumbnailUrl(thumbnails);
            }
            // A missing thumbnails key or an empty array leaves the URL null, so the method
            // returns null without writing to the cache.
            if(thumbRemoteUrl != null) {
                Bitmap bitmap = AndroidThumbnailViewRemoteBinder.getBitmap(thumbRemoteUrl);
                saveToCache(bitmap, thumbnailItemId);
                return bitmap;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to get album cover", e);
        }
        return null;
    }

    private void saveToCache(Bitmap bitmap, long itemId) {
        File imageFile = getCachedCover(itemId);
        // The stream is closed even if compression fails, and errors are only logged, so a failed
        // cache write still lets the caller return the bitmap.
        try (FileOutputStream fOut = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to cache album cover", e);
        }
    }

    private Bitmap getCoverBitmapFromCache(long itemId) {
       final File file = getCachedCover(itemId);
        if(file.exists()) {
            return BitmapFactory.decodeFile(file.getPath());
        }
        return null;
    }

    private String getBigThumbnailUrl(JSONArray thumbnails) throws JSONException {
        // Assumes that thumbnails contains maximum 2 elements
        String thumbnailUrl = null;
        if (thumbnails != null && thumbnails.length() > 0) {
            // Sizes are read as strings, with a missing size counted as 0. Example: sizes "200"
            // and "640" pick the second URL, and equal sizes pick the first. A non-numeric size
            // throws, and the caller's catch turns that into null.
            int sizeFirstThumb = Integer.valueOf(thumbnails.getJSONObject(0).optString("size", "0"));
            int sizeSecondThumb = 0;
            if(thumbnails.length() > 1) {
                sizeSecondThumb = Integer.valueOf(thumbnails.getJSONObject(1).optString("size", "0"));
            }
            if (sizeFirstThumb >= sizeSecondThumb) {
                thumbnailUrl = thumbnails.getJSONObject(0).getString("url");
            } else {
                thumbnailUrl = thumbnails.getJSONObject(1).getString("url");
            }
        }
        return thumbnailUrl;
    }

    private String generateCachedUniqueCoverFilename(long itemId) {
        return String.format(COVER_CACHE_FILE_FORMAT, itemId);
    }

    private File getCachedCover(long itemId) {
        // Reading and writing both resolve through this method, so a given id always maps to the
        // same cache file.
        File cacheDirectory = Controller.getInstance().getMediaUtils().getCacheDirectory();
        return new File(cacheDirectory, generateCachedUniqueCoverFilename(itemId));
    }

}
