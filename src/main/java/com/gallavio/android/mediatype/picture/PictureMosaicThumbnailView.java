package com.gallavio.android.mediatype.picture;

import android.app.Activity;

import com.gallavio.androidsync.R;

/**
 * Picture thumbnail view. This item is used to display a picture inside the
 * picture item in the mosaic view.
 */
public class PictureMosaicThumbnailView extends PictureThumbnailView {

    public PictureMosaicThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwpicture_mosaic_thumbnail;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.picturethumbnail_imgthumb_mosaic;
    }

    /**
     * The thumbnail takes the whole available cell as its measured size.
     */
    @Override
    protected int[] assignMeasuredDimensions(int maxWidth, int maxHeight) {
        return new int[] {maxWidth, maxHeight};
    }
}
