package com.gallavio.android.activities;

/**
 * Preview page for a picture item of a collection; pictures can be zoomed.
 */
public class CollectionPictureItemPreviewFragment extends CollectionItemPreviewFragment {

    @Override
    public boolean getIsZoomable() {
        return true;
    }
}
