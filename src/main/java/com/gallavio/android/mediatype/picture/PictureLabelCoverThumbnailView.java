package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Dimension;

/**
 * Picture label cover thumbnail view. This item is used to display a picture inside the
 * label cover item in the labels screen.
 */
public class PictureLabelCoverThumbnailView extends PictureLabelThumbnailView {

    public PictureLabelCoverThumbnailView(Activity activity) {
        super(activity);
    }

    /**
     * Every call is overridden, including the one made by the PictureLabelThumbnailView
     * constructor. This view therefore always fills its parent, whatever getDimension returns.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // We use fixed layout params 
        super.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * This is called from the superclass constructor, so it must not rely on fields of this class.
     */
    @Override
    protected Dimension getDimension() {
        return PlatformFactory.createMediaUtils().getPreferredPreviewDimension();
    }

    @Override
    protected int[] assignMeasuredDimensions(int maxWidth, int maxHeight) {
        // Since we know exactly the dimensions of the ImageView, we can assign
        // it directly the maxWidth and maxHeight as measured dimensions
        return new int[] {maxWidth, maxHeight};
    }
}
