/*
 * A state layer over the cloud_operations_layers image that tracks only the ongoing, over-quota,
 * to-download and to-upload flags. The four source setters and localOnlyMarks do nothing. Every
 * setter goes through setStateValue, so changes run on the UI thread.
 */
package com.gallavio.android.widget.statelayer;

import android.app.Activity;

import com.gallavio.androidsync.R;

public class CloudOperationStateLayer extends BaseStateLayer {
    public CloudOperationStateLayer(Activity context) {
        super(context);

        setImageResource(R.drawable.cloud_operations_layers);
    }

    @Override
    public void setOngoing(boolean enabled) {
        setStateValue(ThumbnailState.ONGOING, enabled);
    }

    @Override
    public void setOverQuota(boolean enabled) {
        setStateValue(ThumbnailState.OVERQUOTA, enabled);
    }

    @Override
    public void setToDownload(boolean enabled) {
        setStateValue(ThumbnailState.TO_DOWNLOAD, enabled);
    }

    @Override
    public void setToUpload(boolean enabled) {
        setStateValue(ThumbnailState.TO_UPLOAD, enabled);
    }

    /**
     * Source flags are not tracked by this layer.
     */
    @Override
    public void setIsFacebook(boolean value) {
    }
    @Override
    public void setIsDropbox(boolean value) {
    }

    @Override
    public void setIsGmail(boolean value) {
    }
    @Override
    public void setIsInstagram(boolean value) {
    }

    public boolean isToDownload() {
        return getStateValue(ThumbnailState.TO_DOWNLOAD);
    }

    public boolean isToUpload() {
        return getStateValue(ThumbnailState.TO_UPLOAD);
    }

    @Override
    public void resetMarks() {
        setOverQuota(false);
        setToUpload(false);
        setOngoing(false);
        setToDownload(false);
    }

    /**
     * Clears over-quota and upload and hides the layer. The ongoing and to-download flags keep
     * their values.
     */
    @Override
    public void disableMarks() {
        setOverQuota(false);
        setToUpload(false);
        setVisibility(GONE);
    }

    @Override
    public void accessDeniedMarks() {
        setOverQuota(true);
        setToUpload(false);
    }

    @Override
    public void localOnlyMarks() {
    }

    /**
     * Enabling also marks the item as to-upload. Disabling turns off only ongoing and leaves
     * to-upload set. Upload and download share the ongoing flag, so disabling either one stops the
     * other's animation.
     */
    @Override
    public void enableUploadAnimation(boolean enable){
        if(enable){
            if( !isToUpload()){
                setToUpload(true);
            }
        }
        setOngoing(enable);
    }

    @Override
    public void enableDownloadAnimation(boolean enable){
        if(enable){
            if( !isToDownload()){
                setToDownload(true);
            }
        }
        setOngoing(enable);
    }
}
