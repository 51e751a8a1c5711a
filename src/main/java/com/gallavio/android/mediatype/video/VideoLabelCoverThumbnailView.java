/*
 * A video thumbnail for label covers that draws no marks and stretches to fill its parent
 * FrameLayout.
 */
package com.gallavio.android.mediatype.video;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * Customized thumbnail for video label cover
 */
public class VideoLabelCoverThumbnailView extends VideoThumbnailView  {

    public VideoLabelCoverThumbnailView(Activity activity) {
        super(activity);
        setMarksEnabled(false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
    }

    /**
     * Keeps the measured size unchanged, e.g. 300 by 200 stays 300 by 200, so the cover follows
     * its parent's space.
     */
    @Override
    protected int[] assignMeasuredDimensions(int measuredWidth, int measuredHeight) {
        return new int[] {measuredWidth, measuredHeight};
    }
}
