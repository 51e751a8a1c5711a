/*
 * Label thumbnail used in operation lists; it changes only the inflated layout and keeps its
 * parent's cover image id.
 */
package com.gallavio.android.mediatype.file;

import android.app.Activity;

import com.gallavio.androidsync.R;

public class FileOperationThumbnailView extends FileLabelThumbnailView {

    public FileOperationThumbnailView(Activity activity) {
        super(activity);
    }
    
    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwfilethumbnail_operation;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.filethumb_imgcover;
    }
}
