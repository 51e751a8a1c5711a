package com.gallavio.android.mediatype.video;

import android.app.Activity;
import android.widget.ImageView;

import com.gallavio.android.mediatype.picture.VideoMosaicThumbnailView;

/**
 * A thumbnail for the video that hides the play icon.
 * This is used in all the operation views.
 */
public class VideoOperationThumbnailView extends VideoMosaicThumbnailView  {

    /**
     * Marks are disabled and the play icon is hidden, so operation views show only the image.
     */
    public VideoOperationThumbnailView(Activity activity) {
        super(activity);
        setMarksEnabled(false);
    }

    @Override
    protected ImageView buildView(Activity activity) {
        ImageView imageView = super.buildView(activity);

        // Hide the play icon
        hidePlayIcon(true);
        
        return imageView;
    }

}
