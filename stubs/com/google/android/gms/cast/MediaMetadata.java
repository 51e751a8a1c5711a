// Stand-in for com.google.android.gms.cast.MediaMetadata (Google Cast SDK): the served
// play-services-cast needs AndroidX, which clashes with the support library this app uses.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

/**
 * The metadata of a media item: its type, string fields and images.
 */
public class MediaMetadata {

    /** Title of the item. */
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    /** Subtitle of the item. */
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

    private final int mediaType;
    private final Bundle fields = new Bundle();
    private final List<WebImage> images = new ArrayList<WebImage>();

    /**
     * @param mediaType the kind of media (generic, movie, music track, photo...)
     */
    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    /** Sets a string field. */
    public void putString(String key, String value) {
        fields.putString(key, value);
    }

    /** Returns a string field, or null. */
    public String getString(String key) {
        return fields.getString(key);
    }

    /** Adds an image. */
    public void addImage(WebImage image) {
        images.add(image);
    }

    /** Returns whether there is at least one image. */
    public boolean hasImages() {
        return !images.isEmpty();
    }

    /** Returns the images, in the order they were added. */
    public List<WebImage> getImages() {
        return images;
    }
}
