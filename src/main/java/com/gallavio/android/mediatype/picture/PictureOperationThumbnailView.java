package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.widget.FrameLayout;

import com.gallavio.androidsync.R;
import com.gallavio.util.Dimension;

/**
 * Picture operations thumbnail view. This item is used to display a picture operation items in the
 * operations view.
 */
public class PictureOperationThumbnailView extends PictureThumbnailView {

    public PictureOperationThumbnailView(Activity activity) {
        super(activity);
        setMarksEnabled(false);

        // We use fixed layout params 
        Dimension dim = getDimension();
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dim.getW(), dim.getH()); 
        setLayoutParams(p);
    }

    /**
     * The view is square, with both sides set to progress_thumbnail_imgsize in pixels. This method
     * is called from the constructor.
     */
    protected Dimension getDimension() {
        int dimSize = activity.getResources().getDimensionPixelSize(R.dimen.progress_thumbnail_imgsize);
        return new Dimension(dimSize, dimSize);
    }
}
