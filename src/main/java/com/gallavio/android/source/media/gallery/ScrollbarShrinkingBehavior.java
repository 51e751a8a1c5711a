/*
 * CoordinatorLayout behavior that keeps a scrollbar container's bottom margin in step with the
 * bottom bar and the app bar. Each time a BottomBar or AppBarLayout dependency changes, it records
 * the parent and drops cached views that no longer overlap it. It then looks up the scrollbar
 * container and app bar again if needed and recalculates the margin. The app bar's scroll offset
 * arrives separately, through a listener registered on the app bar that stores it in
 * appBarLayoutTranslationY for the next margin calculation. Subclasses can supply a listener that
 * transforms the offset first.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.gallavio.androidsync.R;
import com.roughike.bottombar.BottomBar;

import java.util.List;

public class ScrollbarShrinkingBehavior extends CoordinatorLayout.Behavior<ViewGroup> {

    /**
     * Height of the bottom bar's outer container, refreshed each time the BottomBar dependency
     * changes.
     */
    private int mBottomBarHeight;
    /**
     * Height of the toolbar inside the app bar, refreshed on AppBarLayout changes; the subclass
     * reads it too.
     */
    protected int appBarLayoutHeight;
    private RelativeLayout mScrollBarContainer;
    /**
     * Absolute app bar offset written by the listener; it stays 0 until the first offset callback.
     */
    protected int appBarLayoutTranslationY;
    /**
     * Created lazily and cleared in removeListener, so a fresh instance is made after each
     * invalidation.
     */
    protected AppBarOffsetChangeListener mOnAppBarOffsetChangeListener;
    protected CoordinatorLayout currentParent;
    private AppBarLayout mAppBarLayout;


    public ScrollbarShrinkingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, ViewGroup child, View dependency) {
        return dependency instanceof BottomBar || (dependency instanceof AppBarLayout);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, ViewGroup child, View dependency) {
        // Order matters: the parent must be set before the overlap check and the view lookups, and
        // stale views are cleared before initView so that it looks them up again.
        updateParent(parent);
        invalidateIfNeeded();
        initView();
        return calculateMarginForDependency(child, dependency);
    }

    protected AppBarOffsetChangeListener getOnAppBarOffsetChangedListener() {
        return new AppBarOffsetChangeListener();
    }

    private AppBarOffsetChangeListener getCurrentOnAppBarOffsetChangedListener() {
        if (mOnAppBarOffsetChangeListener == null) {
            mOnAppBarOffsetChangeListener = getOnAppBarOffsetChangedListener();
        }
        return mOnAppBarOffsetChangeListener;
    }

    private void invalidateIfNeeded() {
        // When no container is cached yet the check also fails, so the listener field and the
        // cached views are reset before the first lookup.
        if (!isViewOverlapWithParent(mScrollBarContainer)) {
            removeListener();
            invalidateView();
        }
    }

    private boolean isViewOverlapWithParent(View view) {
        return view != null && currentParent != null &&
                currentParent.doViewsOverlap(currentParent, view);
    }

    private void calculateMargins(CoordinatorLayout parent, ViewGroup child) {
        if (mScrollBarContainer != null) {
            float bottomBarTranslationY = getTranslationY(parent, child, BottomBar.class);
            // The margin is the visible height of both bars. Example: a 56 px bottom bar shifted
            // down 20 px gives 36, and a 150 px toolbar scrolled 50 px gives 100, so the bottom
            // margin becomes 136.
            int deltaBottomBarY = mBottomBarHeight - (int)bottomBarTranslationY;
            int deltaAppBarLayoutY = appBarLayoutHeight - appBarLayoutTranslationY;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mScrollBarContainer.getLayoutParams();
            params.setMargins(0, 0, 0, deltaBottomBarY + deltaAppBarLayoutY);
            mScrollBarContainer.setLayoutParams(params);
        }
    }

    /**
     * Returns the translation of the last overlapping dependency of the given class in list order
     * (not the smallest one), or 0 when none overlaps.
     */
    private float getTranslationY(CoordinatorLayout parent, ViewGroup viewGroup, Class clazz) {
        float minOffset = 0;
        final List dependencies = parent.getDependencies(viewGroup);
        final int z = dependencies.size();
        for (int i = 0; i < z; i++) {
            final View view = (View) dependencies.get(i);
            if (clazz.isInstance(view) && parent.doViewsOverlap(viewGroup, view)) {
                minOffset = ViewCompat.getTranslationY(view);
            }
        }
        return minOffset;
    }

    private void updateParent(CoordinatorLayout parent) {
        if (currentParent != parent) {
            currentParent = parent;
        }
    }

    private void invalidateView() {
        mScrollBarContainer = null;
        mAppBarLayout = null;
    }

    private void removeListener() {
        if (mAppBarLayout != null) {
            mAppBarLayout.removeOnOffsetChangedListener(getCurrentOnAppBarOffsetChangedListener());
        }
        mOnAppBarOffsetChangeListener = null;
    }

    private void initView() {
        if (mScrollBarContainer == null) {
            // Looks in this parent's tree first; if the view is missing or does not overlap, the
            // fragment container's children are searched instead.
            mScrollBarContainer = (RelativeLayout) currentParent.findViewById(R.id.fullsource_scrollbar_place_holder);
            if (!isViewOverlapWithParent(mScrollBarContainer)) {
                inflateCorrectScrollbarContainer();
            }
        }
        if (mAppBarLayout == null) {
            // The listener is added only when the app bar is freshly looked up, so it is
            // registered once per cached app bar and removed in removeListener before the
            // reference is dropped.
            mAppBarLayout = (AppBarLayout) currentParent.findViewById(R.id.appbar);
            mAppBarLayout.addOnOffsetChangedListener(getCurrentOnAppBarOffsetChangedListener());
        }
    }

    private void inflateCorrectScrollbarContainer() {
        ViewGroup rootView = (ViewGroup) currentParent.getRootView().findViewById(R.id.common_fragmentcontainer);
        if (rootView != null) {
            final int size = rootView.getChildCount();
            for (int i = 0; i < size; i++) {
                // With several overlapping placeholders the last one wins; if none overlaps, the
                // earlier lookup result stays cached.
                View view = rootView.getChildAt(i).findViewById(R.id.fullsource_scrollbar_place_holder);
                if (isViewOverlapWithParent(view)) {
                    mScrollBarContainer = (RelativeLayout) view;
                }
            }
        }
    }

    private boolean calculateMarginForDependency(ViewGroup child, View dependency) {
        // True for both dependency kinds, telling the CoordinatorLayout the child changed; any
        // other dependency leaves the margins alone.
        boolean isMarginChanged = false;
        if (dependency instanceof BottomBar) {
            mBottomBarHeight = dependency.findViewById(R.id.bb_bottom_bar_outer_container).getHeight();
            calculateMargins(currentParent, child);
            isMarginChanged = true;
        } else if (dependency instanceof AppBarLayout) {
            // Only the toolbar's height counts here, not the whole app bar's.
            appBarLayoutHeight = dependency.findViewById(com.google.android.gms.R.id.toolbar).getHeight();
            calculateMargins(currentParent, child);
            isMarginChanged = true;
        }
        return isMarginChanged;
    }

    protected class AppBarOffsetChangeListener implements AppBarLayout.OnOffsetChangedListener {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // The app bar reports 0 when expanded and negative values as it collapses, so the
            // absolute value is the collapsed distance that calculateMargins subtracts. No margin
            // is updated here; it waits for the next dependency change.
            verticalOffset = Math.abs(verticalOffset);
            appBarLayoutTranslationY = verticalOffset;
        }
    }
}
