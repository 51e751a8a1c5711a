/*
 * Shows a video thumbnail in the mosaic grid by reusing the video thumbnail view with the mosaic
 * layout and image id. It also lets the image fill the full space offered when measured, and shows
 * or hides the play icon.
 */
package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.gallavio.android.mediatype.video.VideoThumbnailView;
import com.gallavio.androidsync.R;

/**
 * Video thumbnail view. This item is used to display a video inside the
 * video item in the mosaic view.
 */
public class VideoMosaicThumbnailView extends VideoThumbnailView {

    public VideoMosaicThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwvideo_mosaic_thumbnail;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.videothumbnail_imgthumb_mosaic;
    }

    @Override
    protected int[] assignMeasuredDimensions(int maxWidth, int maxHeight) {
        // The image is given exactly the maximum width and height it is offered, so it fills the
        // whole mosaic cell.
        return new int[] {maxWidth, maxHeight};
    }

    protected void hidePlayIcon(final boolean toHide) {
        // The visibility change is posted through runOnUiThread, so callers may invoke this from a
        // thread other than the UI thread.
        runOnUiThread(() -> {
            ImageView playImage = (ImageView) findViewById(R.id.videothumbnail_img_play);
            if (toHide) {
                playImage.setVisibility(View.GONE);
            } else {
                playImage.setVisibility(View.VISIBLE);
            }
        });
    }
}
