package com.gallavio.android.activities.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.gallavio.android.activities.CollectionItemPreviewFragment;
import com.gallavio.android.activities.adapter.CollectionViewPagerAdapter;

/**
 * A custom {@link ViewPager} that encapsulates the logic for scrolling
 * through media items. 
 *
 */
public class CollectionItemPreviewViewPager extends ViewPager {

    public CollectionItemPreviewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 50 px gap between pages. onSizeChanged subtracts it from the width.
        setPageMargin(50);
    }

    /**
     * Returns wether the current item is zoomed or not
     *
     * @return true if current item is being displayed zoomed
     */
    protected boolean isCurrentImageZoomed() {
        CollectionItemPreviewFragment f = this.getCurrentCollectionItemPreviewFragment();
        return f != null && f.isImageZoomed();
    }

    /**
     * Can we scroll through all the view pager? Take into account if current
     * item is zoomed or not
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // While zoomed, the pager reports that no child can scroll, so children no longer get the
        // drag first.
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
        // For example, a 1080 px wide pager with the 50 px margin is reported to the base class as
        // 1030 px.
        super.onSizeChanged(w - getPageMargin(), h, oldw - getPageMargin(), oldh);
    }

    /**
     * Returns the currently visible {@link CollectionItemPreviewFragment}
     */
    public CollectionItemPreviewFragment getCurrentCollectionItemPreviewFragment() {
        CollectionViewPagerAdapter adapter = (CollectionViewPagerAdapter)getAdapter();
        // Both the adapter cast and the fragment cast must hold, or a ClassCastException is
        // thrown.
        return (adapter != null ? (CollectionItemPreviewFragment)adapter.getFragment(getCurrentItem()) : null);
    }
}
