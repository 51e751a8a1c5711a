package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.widget.FrameLayout;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Dimension;

/**
 * Picture label thumbnail view. This item is used to display a picture inside the
 * picture label item in the labels screen.
 */
public class PictureLabelThumbnailView extends PictureThumbnailView {

    public PictureLabelThumbnailView(Activity activity) {
        super(activity);
        setMarksEnabled(false);

        // We use fixed layout params 
        Dimension dim = getDimension();
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dim.getW(), dim.getH()); 
        setLayoutParams(p);
    }

    /**
     * Subclasses change the fixed size by overriding this method.
     */
    protected Dimension getDimension() {
        return PlatformFactory.createMediaUtils().getPreferredThumbnailDimension();
    }
}
