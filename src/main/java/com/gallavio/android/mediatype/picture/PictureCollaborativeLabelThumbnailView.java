package com.gallavio.android.mediatype.picture;

import android.app.Activity;

import com.gallavio.androidsync.R;

/**
 * Picture collaborative label thumbnail view. This item is used to display a picture inside the
 * picture collaborative label item in the labels screen.
 */
public class PictureCollaborativeLabelThumbnailView extends PictureThumbnailView {

    public PictureCollaborativeLabelThumbnailView(Activity activity) {
        super(activity);
        // Marks are not shown on collaborative label covers.
        setMarksEnabled(false);
    }

    /**
     * The downloading state is ignored, so this view never shows a download indicator.
     */
    @Override
    public void setItemDownloading() {
        // Do nothing
    }

    @Override
    public void setHighlighted(boolean isSelected) {
        // NOP: We don't really care to handle the highlighted mode for this view
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwcollaborativealbumcover;
    }
    
    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.picturethumb_imgcover;
    }
}
