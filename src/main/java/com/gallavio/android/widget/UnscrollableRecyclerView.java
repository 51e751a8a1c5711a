/*
 * A RecyclerView that measures its height against an effectively unlimited AT_MOST limit, so it
 * grows to fit all of its rows instead of scrolling. It copies that height into its layout params
 * and turns off overscroll effects.
 */
package com.gallavio.android.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class UnscrollableRecyclerView extends RecyclerView {

    public UnscrollableRecyclerView(Context context) {
        super(context);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public UnscrollableRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public UnscrollableRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is shifted right by two so it fits the size bits of a MeasureSpec, whose top
        // two bits hold the mode.
        int heightMeasureSpec_custom = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec_custom);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Fixing the params height to the measured content height makes later layout passes keep
        // the full height.
        params.height = getMeasuredHeight();

    }
}
