package com.gallavio.android.activities.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.gallavio.android.activities.MediaItemStatePagerAdapter;
import com.gallavio.android.activities.SourceHolderFragment;
import com.gallavio.util.Log;

/**
 * A custom {@link ViewPager} that encapsulates the logic for scrolling
 * through media items. 
 *
 */
public class BasicSourceHolderViewPager extends ViewPager {

    private static final String TAG_LOG = BasicSourceHolderViewPager.class.getSimpleName();

    public BasicSourceHolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns wether the current item is zoomed or not
     *
     * @return true if current item is being displayed zoomed
     */
    protected boolean isCurrentImageZoomed() {
        SourceHolderFragment f = getCurrentSourceHolderFragment();
        return f != null && f.isImageZoomed();
    }

    /**
     * Can we scroll through all the view pager? Take into account if current
     * item is zoomed or not
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // While zoomed, this reports that no child can scroll by dx. The pager then handles the
        // horizontal drag itself instead of deferring to child views.
        if (!isCurrentImageZoomed()) {
            return super.canScroll(v, checkV, dx, x, y);
        }
        return false;
    }

    /**
     * Changes the width so the margin does not interfere with the current
     * screen.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The page margin is subtracted from both the new and old width before the pager sees
        // them.
        super.onSizeChanged(w - getPageMargin(), h, oldw - getPageMargin(), oldh);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Any exception from the pager's intercept logic is logged, and the event is treated
            // as not intercepted, so it goes on to the children.
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            // Log and ignore the exception
            Log.error(TAG_LOG, "Catched touch exception", e);
        }
        return false;
    }

    /**
     * Returns the currently visible {@link SourceHolderFragment}
     */
    public SourceHolderFragment getCurrentSourceHolderFragment() {
        // Assumes the adapter is a MediaItemStatePagerAdapter. Any other adapter type throws
        // ClassCastException.
        MediaItemStatePagerAdapter adapter = (MediaItemStatePagerAdapter)getAdapter();
        return (adapter != null ? adapter.getFragment(getCurrentItem()) : null);
    }
}
