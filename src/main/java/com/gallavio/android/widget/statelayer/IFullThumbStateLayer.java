/*
 * Operations for setting thumbnail overlay flags, either one at a time, in grouped presets, or
 * through the upload and download animations. Each state layer implements them, and the wrapper
 * fans them out.
 */
package com.gallavio.android.widget.statelayer;

public interface IFullThumbStateLayer {
    void setOngoing(boolean enabled);
    void setOverQuota(boolean enabled);
    void setToDownload(boolean enabled);
    void setToUpload(boolean enabled);
    void setIsFacebook(boolean value);
    void setIsDropbox(boolean value);
    void setIsGmail(boolean value);
    void setIsInstagram(boolean value);
    void resetMarks();
    void disableMarks();
    void accessDeniedMarks();
    void localOnlyMarks();
    void enableUploadAnimation(boolean enable);
    void enableDownloadAnimation(boolean enable);

}
