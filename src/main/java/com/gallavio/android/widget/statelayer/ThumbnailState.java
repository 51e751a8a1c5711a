/*
 * Enumerates the per-thumbnail flags a state layer can set. Each constant pairs a state name, a
 * default boolean and a theme attribute id from R.attr. The constants serve as keys when
 * XCloudStatesLayer calls setStateValue and when it reads initial values through
 * ThumbnailStateAttributeSet.
 */
package com.gallavio.android.widget.statelayer;

import com.gallavio.androidsync.R;

public enum ThumbnailState {
    /**
     * Every constant defaults to false, so a state is off unless something sets it.
     */
    TO_DOWNLOAD("state_to_download", false, R.attr.state_to_download),
    TO_UPLOAD("state_to_upload", false, R.attr.state_to_upload),
    ONGOING("state_ongoing", false, R.attr.state_ongoing),
    OVERQUOTA("state_overquota", false, R.attr.state_over_quota),
    IS_FACEBOOK("state_is_facebook", false, R.attr.state_is_facebook),
    IS_DROPBOX("state_is_dropbox", false, R.attr.state_is_dropbox),
    IS_GMAIL("state_is_gmail", false, R.attr.state_is_gmail),
    IS_INSTAGRAM("state_is_instagram", false, R.attr.state_is_instagram);

    private String attributeName;
    private boolean defaultValue;
    private int attributeId;

    private ThumbnailState(String attributeName, boolean defaultVaue, int attributeId) {
        this.attributeName = attributeName;
        this.defaultValue = defaultVaue;
        this.attributeId = attributeId;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    public int getAttributeId() {
        return attributeId;
    }
}
