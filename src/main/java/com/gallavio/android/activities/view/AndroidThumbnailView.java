package com.gallavio.android.activities.view;

import android.graphics.Bitmap;

import com.gallavio.client.ui.view.ThumbnailView;

/**
 * A thumbnail view of the Android UI, which can also be given the picture as a bitmap (e.g. one
 * downloaded from the server).
 */
public interface AndroidThumbnailView extends ThumbnailView {

    /**
     * Shows the bitmap, if the token is still valid; the view may recycle it when it is replaced.
     */
    void setThumbnailBitmap(Bitmap bitmap, BindToken token);

    /**
     * Shows the bitmap, if the token is still valid.
     *
     * @param recycable whether the view may recycle the bitmap when it is replaced
     */
    void setThumbnailBitmap(Bitmap bitmap, boolean recycable, BindToken token);

    /**
     * @return true if the bitmap is big enough to fill the view on this screen
     */
    boolean isThumbnailBigEnough(Bitmap bitmap);
}
