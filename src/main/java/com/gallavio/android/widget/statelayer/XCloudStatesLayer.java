/*
 * Shows a cloud image over a thumbnail and drives its states through BaseStateLayer.setStateValue,
 * keyed by ThumbnailState. Six states are forwarded: the four service marks (Facebook, Dropbox,
 * Gmail, Instagram) plus the to-download and to-upload flags. The ongoing, over-quota, animation
 * and access-denied calls are accepted but do nothing. init reads the initial service marks from
 * an attribute set when one is given.
 */
package com.gallavio.android.widget.statelayer;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

import com.gallavio.androidsync.R;

/**
 * A state layer for thumbnails
 */
public class XCloudStatesLayer extends BaseStateLayer {

   
    public XCloudStatesLayer(Activity context){
        super(context);     
        setImageResource(R.drawable.layer_cloud);   
    }
    /**
     * With null attributes no mark is touched here.
     */
    protected void init(AttributeSet attrs){
        if (attrs != null) {
            ThumbnailStateAttributeSet s = ThumbnailStateAttributeSet.from(attrs);
            setIsFacebook(s.is(ThumbnailState.IS_FACEBOOK));
            setIsDropbox(s.is(ThumbnailState.IS_DROPBOX));
            setIsGmail(s.is(ThumbnailState.IS_GMAIL));
            setIsInstagram(s.is(ThumbnailState.IS_INSTAGRAM));
        }        
    }
    public void setIsFacebook(boolean value){
        setStateValue(ThumbnailState.IS_FACEBOOK, value);
    }
    public void setIsDropbox(boolean value){
        setStateValue(ThumbnailState.IS_DROPBOX, value);
    }
    public void setIsGmail(boolean value){
        setStateValue(ThumbnailState.IS_GMAIL, value);
    }
    public void setIsInstagram(boolean value){
        setStateValue(ThumbnailState.IS_INSTAGRAM, value);
    }
    public void resetMarks(){
        setIsFacebook(false);
        setIsDropbox(false);
        setIsGmail(false);
        setIsInstagram(false);
    }
    /**
     * Unlike resetMarks and localOnlyMarks, this also hides the view with GONE so it takes no
     * layout space. The marks are cleared as well, so making the view visible again shows none of
     * them.
     */
    public void disableMarks(){
        this.setVisibility(View.GONE);
        setIsFacebook(false);
        setIsDropbox(false);
        setIsGmail(false);
        setIsInstagram(false);
    }
    public void localOnlyMarks(){
        setIsFacebook(false);
        setIsDropbox(false);
        setIsGmail(false);
        setIsInstagram(false);
    }

    /**
     * These overrides leave the layer unchanged, so callers of these BaseStateLayer methods see no
     * effect on this layer.
     */
    @Override
    public void setOngoing(boolean ongoing) {
    }
    @Override
    public void setOverQuota(boolean overQuota) {
    }
    @Override
    public void enableUploadAnimation(boolean enabled) {
    }
    @Override
    public void enableDownloadAnimation(boolean enabled) {
    }
    @Override
    public void setToDownload(boolean enabled) {
        setStateValue(ThumbnailState.TO_DOWNLOAD, enabled);
    }
    @Override
    public void setToUpload(boolean enabled) {
        setStateValue(ThumbnailState.TO_UPLOAD, enabled);
    }
    @Override
    public void accessDeniedMarks() {
    }   
}
