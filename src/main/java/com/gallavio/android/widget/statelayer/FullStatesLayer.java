/*
 * A state layer over the all_layers image that tracks every ThumbnailState. Besides the four
 * operation flags, it tracks the Facebook, Dropbox, Gmail and Instagram source flags. Each setter
 * forwards to setStateValue, so updates are applied on the UI thread in the order they are called.
 * init can seed all eight flags from XML attributes.
 */
package com.gallavio.android.widget.statelayer;

import android.app.Activity;
import android.util.AttributeSet;

import com.gallavio.androidsync.R;

public class FullStatesLayer extends BaseStateLayer {

    private static final String TAG_LOG = FullStatesLayer.class.getCanonicalName();

    public FullStatesLayer(Activity context) {
        super(context);
        setImageResource(R.drawable.all_layers);
    }

    /**
     * Each flag is set from the attribute set through the normal setters, so changes are posted to
     * the UI thread. A null attribute set leaves the current values unchanged.
     */
    protected void init(AttributeSet attrs) {
        if (attrs != null) {
            ThumbnailStateAttributeSet s = ThumbnailStateAttributeSet.from(attrs);
            setOngoing(s.is(ThumbnailState.ONGOING));
            setOverQuota(s.is(ThumbnailState.OVERQUOTA));
            setToDownload(s.is(ThumbnailState.TO_DOWNLOAD));
            setToUpload(s.is(ThumbnailState.TO_UPLOAD));
            setIsFacebook(s.is(ThumbnailState.IS_FACEBOOK));
            setIsDropbox(s.is(ThumbnailState.IS_DROPBOX));
            setIsGmail(s.is(ThumbnailState.IS_GMAIL));
            setIsInstagram(s.is(ThumbnailState.IS_INSTAGRAM));
        }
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

    @Override
    public void setIsFacebook(boolean value) {
        setStateValue(ThumbnailState.IS_FACEBOOK, value);
    }
    @Override
    public void setIsDropbox(boolean value) {
        setStateValue(ThumbnailState.IS_DROPBOX, value);
    }

    @Override
    public void setIsGmail(boolean value) {
        setStateValue(ThumbnailState.IS_GMAIL, value);
    }
    @Override
    public void setIsInstagram(boolean value) {
        setStateValue(ThumbnailState.IS_INSTAGRAM, value);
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
        setIsFacebook(false);
        setIsDropbox(false);
        setIsGmail(false);
        setIsInstagram(false);
    }

    /**
     * Clears over-quota, upload and the four source flags and hides the layer. The ongoing and
     * to-download flags keep their values.
     */
    @Override
    public void disableMarks() {
        setOverQuota(false);
        setToUpload(false);
        setVisibility(GONE);
        setIsFacebook(false);
        setIsDropbox(false);
        setIsGmail(false);
        setIsInstagram(false);
    }

    @Override
    public void accessDeniedMarks() {
        setOverQuota(true);
        setToUpload(false);
    }

    /**
     * Clears only the four source flags and leaves the operation flags as they are.
     */
    @Override
    public void localOnlyMarks() {
        setIsFacebook(false);
        setIsDropbox(false);
        setIsGmail(false);
        setIsInstagram(false);
    }

    /**
     * Enabling also marks the item as to-upload. Disabling turns off only ongoing, which is shared
     * with downloads.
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
