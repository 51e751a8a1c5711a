package com.gallavio.android.cast.chromecast;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;

import com.gallavio.androidsync.R;

/**
 * View designed to interact with a Chromecast device. This view will always do the same job of MediaRouteButton,
 * but with custom colors if specified in R.styleable.CustomMediaRouteButton attributes
 */

public class ChromecastMediaRouteButton extends MediaRouteButton {

    private int mColor;

    public ChromecastMediaRouteButton(Context context) {
        this(context, null);
    }

    public ChromecastMediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.mediaRouteButtonStyle);
    }

    public ChromecastMediaRouteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.CustomMediaRouteButton, defStyle, 0);
        // Indexes into R.styleable.CustomMediaRouteButton: 2 is the tint color, 3 the indicator drawable
        mColor = ta.getColor(2, 0);
        Drawable remoteIndicatorDrawable = ta.getDrawable(3);
        if (remoteIndicatorDrawable != null) {
            setRemoteIndicatorDrawable(remoteIndicatorDrawable);
        }
        // The TypedArray must be recycled only after both attribute reads.
        ta.recycle();
    }

    @Override
    public void setRemoteIndicatorDrawable(Drawable d) {
        if (d != null) {
            // SRC_ATOP keeps the drawable's shape and paints mColor over its visible pixels. When
            // the attribute is absent, mColor is 0 (fully transparent), so the drawable is left
            // unchanged.
            d.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }
        super.setRemoteIndicatorDrawable(d);
    }
}
