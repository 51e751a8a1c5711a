package com.gallavio.android.widget.statelayer;

import android.util.AttributeSet;

/**
 * Reads the {@link ThumbnailState} flags set on a state layer in XML (e.g.
 * app:state_to_upload="true").
 */
public class ThumbnailStateAttributeSet {

    private final AttributeSet attrs;

    private ThumbnailStateAttributeSet(AttributeSet attrs) {
        this.attrs = attrs;
    }

    public static ThumbnailStateAttributeSet from(AttributeSet attrs) {
        return new ThumbnailStateAttributeSet(attrs);
    }

    /**
     * @return the value given to the state's attribute, or the state's default when it is not set
     */
    public boolean is(ThumbnailState state) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeNameResource(i) == state.getAttributeId()
                    || state.getAttributeName().equals(attrs.getAttributeName(i))) {
                return attrs.getAttributeBooleanValue(i, state.getDefaultValue());
            }
        }
        return state.getDefaultValue();
    }
}
