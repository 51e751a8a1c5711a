package com.gallavio.util;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.source.MediaJSONObject;

import java.util.Vector;

/**
 * Picks, among the thumbnails the server lists for an item, the ones that best fit the sizes
 * the app shows: the smallest one that covers the wanted size, else the largest one.
 */
public class ThumbnailsUtil {

    /**
     * @return the best thumbnail for the thumbnail size (element 0) and for the preview size
     * (element 1); an element is null when the item has no thumbnails
     */
    public static MediaJSONObject.JSONFileThumbnail[] getBestMatchingThumbnails(MediaJSONObject item,
                                                                                Dimension thumbnailSize,
                                                                                Dimension previewSize) {
        return new MediaJSONObject.JSONFileThumbnail[] {
                getBestMatching(item.getThumbnails(), thumbnailSize),
                getBestMatching(item.getThumbnails(), previewSize)
        };
    }

    /**
     * @return the URLs of the best thumbnail (element 0) and preview (element 1), null if none
     */
    public static String[] extractThumbnailsUrls(MediaJSONObject item, Dimension thumbnailSize, Dimension previewSize) {
        MediaJSONObject.JSONFileThumbnail[] best = getBestMatchingThumbnails(item, thumbnailSize, previewSize);
        String[] urls = new String[2];
        for (int i = 0; i < 2; i++) {
            urls[i] = best[i] != null ? StringUtil.composeUrl(item.getServerUrl(), best[i].getUrl()) : null;
        }
        return urls;
    }

    /**
     * Same as {@link #extractThumbnailsUrls(MediaJSONObject, Dimension, Dimension)} for the
     * platform's preferred sizes.
     */
    public static String[] extractThumbnailsUrls(MediaJSONObject item) {
        MediaUtils mediaUtils = PlatformFactory.createMediaUtils();
        return extractThumbnailsUrls(item, mediaUtils.getPreferredThumbnailDimension(),
                mediaUtils.getPreferredPreviewDimension());
    }

    /**
     * @return the etags of the best thumbnail (element 0) and preview (element 1), null if none
     */
    public static String[] extractThumbnailsEtag(MediaJSONObject item, Dimension thumbnailSize, Dimension previewSize) {
        MediaJSONObject.JSONFileThumbnail[] best = getBestMatchingThumbnails(item, thumbnailSize, previewSize);
        return new String[] {
                best[0] != null ? best[0].getEtag() : null,
                best[1] != null ? best[1].getEtag() : null
        };
    }

    private static MediaJSONObject.JSONFileThumbnail getBestMatching(Vector thumbnails, Dimension size) {
        if (thumbnails == null) {
            return null;
        }
        MediaJSONObject.JSONFileThumbnail covering = null;
        MediaJSONObject.JSONFileThumbnail largest = null;
        for (int i = 0; i < thumbnails.size(); i++) {
            MediaJSONObject.JSONFileThumbnail t = (MediaJSONObject.JSONFileThumbnail) thumbnails.elementAt(i);
            long area = (long) t.getWidth() * t.getHeight();
            if (largest == null || area > (long) largest.getWidth() * largest.getHeight()) {
                largest = t;
            }
            boolean covers = t.getWidth() >= size.getW() && t.getHeight() >= size.getH();
            if (covers && (covering == null || area < (long) covering.getWidth() * covering.getHeight())) {
                covering = t;
            }
        }
        return covering != null ? covering : largest;
    }
}
