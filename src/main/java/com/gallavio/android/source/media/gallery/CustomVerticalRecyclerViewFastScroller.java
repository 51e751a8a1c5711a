/*
 * Drives a vertical fast-scroll bar for a RecyclerView: it fades in while the list scrolls or the
 * bar is touched, fades out when the list is idle or the touch is released, and keeps a section
 * title indicator in step with the first visible item. A touch move goes through the progress
 * calculator to scrollTo, which rounds the progress to a row-start position, scrolls the list,
 * refreshes the section title and fades the bar in. Progress reported from list scrolling is
 * smoothed by averaging with the offset and range kept in fields. Handle bounds are rebuilt when
 * the view's height changes, or once after the handle's next layout.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.gallavio.android.activities.adapter.SectionItem;
import com.gallavio.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import xyz.danoz.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;
import xyz.danoz.recyclerviewfastscroller.calculation.position.VerticalScreenPositionCalculator;
import xyz.danoz.recyclerviewfastscroller.calculation.progress.TouchableScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.calculation.progress.VerticalLinearLayoutManagerScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * VerticalRecyclerViewFastScroller extension that allows to recyclerview section indicator.
 * Class contains basic scrolling functionality and set of hooks, that allows
 * you to customize your appearance that scroller.
 *
 */
public class CustomVerticalRecyclerViewFastScroller extends VerticalRecyclerViewFastScroller {

    /**
     * Column count used when the layout manager is neither staggered nor grid, so linear lists map
     * progress straight to item positions.
     */
    private static final int DEFAULT_COLS_COUNT = 1;
    /**
     * Divisor that turns the sum of the previous and current scroll values into their average in
     * getProgressPercent.
     */
    private static final int NORMALIZE_DELIMITERS_COUNT = 2;

    private static final int FADE_IN_ANIMATION_DURATION = 600;
    private static final int FADE_OUT_ANIMATION_DURATION = 600;

    /**
     * Set by setRecyclerView; scrollTo and the touch listener do nothing while it is null.
     */
    protected RecyclerView mRecyclerView;

    /**
     * Same object as the one given to setSectionIndicator, cast, so any other SectionIndicator
     * type makes that call throw ClassCastException.
     */
    private CustomSectionTitleIndicator mSectionIndicator;

    /**
     * Built together with the progress calculator from one bounds provider; null until a
     * calculator is created, so moveHandleToPosition ignores calls before then.
     */
    private VerticalScreenPositionCalculator mScreenPositionCalculator;
    /**
     * Returned by getScrollProgressCalculator; touch and list progress both go through it.
     */
    private VerticalSGLMScrollProgressCalculator mScrollProgressCalculator;

    /**
     * Defaults to false, so the section indicator is only made visible after
     * setSectionIndicatorShown(true).
     */
    private boolean mIsSectionIndicatorShown;

    /**
     * On each scroll cycle, the average of the previous and current values is kept,
     * so that the progress calculation is more linear.
     */
    private float mPreviousScrollOffset;
    /**
     * Seeded in setRecyclerView, so the first average starts from the list's values and not from
     * zero.
     */
    private float mPreviousScrollRange;

    /**
     * Optional host; every use is null-checked, so without it the bounds ignore the bars and no
     * show requests are sent.
     */
    private FastScrollerContainer fastScrollerContainer;

    /**
     * Gap kept below the handle's lowest position, and tolerance around the bar ends when deciding
     * whether a released touch should reveal the bars.
     */
    private static final int SCROLLBAR_PADDING = 10;

    private static final String TAG_LOG = CustomVerticalRecyclerViewFastScroller.class.getSimpleName();

    /**
     * Host callbacks: the toolbar and bottom bar heights shrink the default handle bounds, and
     * updateBottomAndTabsBar receives show requests when a touch is released near the bar ends.
     */
    public interface FastScrollerContainer {

        void updateBottomAndTabsBar(boolean shouldShowBottomBar, boolean shouldShowAppBar);

        View getToolbarView();

        View getBottomBarView();
    }

    /**
     * Starts at the start alpha (0, fully transparent) and turns off clipping so children can draw
     * outside their own bounds.
     */
    public CustomVerticalRecyclerViewFastScroller(Context context) {
        super(context);
        setOnTouchListener(new FastScrollerOnTouchListener());
        setAlpha(getStartAlpha());
        setClipChildren(false);
        setClipToPadding(false);
    }

    public void setFastScrollerContainer(FastScrollerContainer fastScrollerContainer) {
        this.fastScrollerContainer = fastScrollerContainer;
    }

    /**
     * Negative progress is ignored, and nothing moves until onSizeChanged or the handle's first
     * layout has created the position calculator.
     */
    @Override
    public void moveHandleToPosition(float scrollProgress){
        if(mScreenPositionCalculator != null){
            if(scrollProgress >= 0) {
                moveHandleToY(mScreenPositionCalculator.getYPositionFromScrollProgress(scrollProgress));
            }
        }
    }

    /**
     * Hook returning the view that translateHandleY and moveHandleToY move.
     */
    protected View getScrollBucket() {
        return mHandle;
    }

    /**
     * Alpha applied in the constructor.
     */
    protected float getStartAlpha() {
        return 0f;
    }

    @Override
    protected TouchableScrollProgressCalculator getScrollProgressCalculator() {
        return mScrollProgressCalculator;
    }

    /**
     * Bounds here are limited by both the bar and this view, unlike the default bounds built after
     * the first handle layout.
     */
    @Override
    protected void onCreateScrollProgressCalculator() {
        createProgressAndPositionCalculator(createBoundsProvider());
    }

    private void createProgressAndPositionCalculator(VerticalScrollBoundsProvider boundsProvider) {
        mScrollProgressCalculator = new VerticalSGLMScrollProgressCalculator(boundsProvider);
        mScreenPositionCalculator = new VerticalScreenPositionCalculator(boundsProvider);
    }

    /**
     * The lowest handle Y is the lower of the bar bottom and view bottom, minus handle height and
     * padding; e.g. bar bottom 1000, view bottom 900, handle 50 gives 900 - 50 - 10 = 840.
     */
    private VerticalScrollBoundsProvider createBoundsProvider() {
        int minHeight = Math.min(mBar.getBottom(), getBottom());
        int maxScrollY = minHeight - mHandle.getHeight() - SCROLLBAR_PADDING;
        return new VerticalScrollBoundsProvider(mBar.getTop(), maxScrollY);
    }

    /**
     * Subtracts the host's bottom bar and toolbar heights; e.g. view bottom 1000, handle 50,
     * bottom bar 100, toolbar 60 gives 1000 - 10 - 50 - 100 - 60 = 780.
     */
    private VerticalScrollBoundsProvider createDefaultBoundsProvider() {
        float maxScrollY = getBottom() - SCROLLBAR_PADDING - mHandle.getHeight();
        if(fastScrollerContainer != null) {
            View bottomBar = fastScrollerContainer.getBottomBarView();
            if(bottomBar != null) {
                maxScrollY -= bottomBar.getHeight();
            }
            View toolbar = fastScrollerContainer.getToolbarView();
            if(toolbar != null) {
                maxScrollY -= toolbar.getHeight();
            }
        }
        return new VerticalScrollBoundsProvider(mBar.getTop(), maxScrollY);
    }

    @Override
    public void setRecyclerView(RecyclerView recyclerView) {
        super.setRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        // Seeds the smoothing fields from the list's current offset and range.
        mPreviousScrollOffset = recyclerView.computeVerticalScrollOffset();
        mPreviousScrollRange = recyclerView.computeVerticalScrollRange();
    }

    @Override
    public void setSectionIndicator(SectionIndicator sectionIndicator) {
        super.setSectionIndicator(sectionIndicator);
        mSectionIndicator = (CustomSectionTitleIndicator) sectionIndicator;
    }

    /**
     * fromTouch is not used; e.g. progress 0.37 over 100 items in 3 columns scrolls to position
     * 36, the start of its row.
     */
    @Override
    public void scrollTo(float scrollProgress, boolean fromTouch) {
        if (mRecyclerView != null) {
            int columnsCount = getColumnsCount(mRecyclerView);
            mRecyclerView.scrollToPosition(getItemPositionFromProgress(scrollProgress, columnsCount));
            updateSectionMessage();
            animationOnScrollTo();
        }
    }

    /**
     * SETTLING and DRAGGING show the indicator and fade the bar in, IDLE hides the indicator and
     * fades it out; the section title is refreshed for every state.
     */
    public void onSimpleScroll(int state) {
        switch (state) {
            case RecyclerView.SCROLL_STATE_SETTLING:
            case RecyclerView.SCROLL_STATE_DRAGGING:
                startTimeFrameFadeIn();
                startFadeInAnimation();
                break;
            case RecyclerView.SCROLL_STATE_IDLE:
                startTimeFrameFadeOut();
                startFadeOutAnimation();
                break;
            default:
                break;
        }
        updateSectionMessage();
    }

    /**
     * Only affects later fade-ins; an indicator already shown stays until hidden.
     */
    public void setSectionIndicatorShown(final boolean isSectionIndicatorShown) {
        mIsSectionIndicatorShown = isSectionIndicatorShown;
    }

    /**
     * Run on each scrollTo, so dragging keeps the bar and indicator visible.
     */
    protected void animationOnScrollTo() {
        startTimeFrameFadeIn();
        startFadeInAnimation();
    }

    /**
     * Hides the section indicator; the touch listener calls it on press, and list idling calls it
     * too.
     */
    protected void  startTimeFrameFadeOut() {
        if(mSectionIndicator != null) {
            mSectionIndicator.setViewGone();
        }
    }

    /**
     * Shows the indicator only when enabled and present; called on list scrolling, scrollTo and
     * touch release.
     */
    protected void startTimeFrameFadeIn() {
        if ((mIsSectionIndicatorShown) && (mSectionIndicator != null)) {
            mSectionIndicator.setViewVisible();
        }
    }

    /**
     * Clears any running fade and starts from the current alpha, so an interrupted fade-out turns
     * around without a jump; the end handler sets alpha 1 because AlphaAnimation changes only
     * drawing, not the view's alpha.
     */
    protected void startFadeInAnimation() {
        if (isFadeInAnimationAllowed()) {
            clearAnimation();

            Animation fadeInAnimation = new AlphaAnimation(getAlpha(), 1);
            fadeInAnimation.setInterpolator(new DecelerateInterpolator());
            fadeInAnimation.setDuration(FADE_IN_ANIMATION_DURATION);
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setAlpha(1.0f);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            startAnimation(fadeInAnimation);
        }
    }

    /**
     * Mirror of the fade-in; at the end alpha is set to 0 and the view becomes GONE, and the next
     * fade-in makes it VISIBLE again when it starts.
     */
    protected void startFadeOutAnimation() {
        if (isFadeOutAnimationAllowed()) {
            clearAnimation();

            Animation fadeOutAnimation = new AlphaAnimation(getAlpha(), 0);
            fadeOutAnimation.setInterpolator(new DecelerateInterpolator());
            fadeOutAnimation.setDuration(FADE_OUT_ANIMATION_DURATION);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setAlpha(0.0f);
                    setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            startAnimation(fadeOutAnimation);
        }
    }

    /**
     * Both gates return true, so every fade request runs.
     */
    private boolean isFadeInAnimationAllowed() {
        return true;
    }

    private boolean isFadeOutAnimationAllowed() {
        return true;
    }

    protected void updateSectionMessage() {
        if (mSectionIndicator != null) {
            // The section is looked up and applied on the main thread, where the list's layout
            // manager and adapter are changed. Errors are logged and leave the indicator unchanged.
            Observable.fromCallable(() -> computeCurrentSection())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onSectionComputed,
                            throwable -> Log.error(TAG_LOG, () -> "error updating section message", throwable)
                    );
        }
    }

    /**
     * A null section hides the indicator instead of showing an empty title.
     */
    private void onSectionComputed(SectionItem.Section section) {
        if (mSectionIndicator != null) {
            if (section != null) {
                mSectionIndicator.setSection(section.toString());
            } else {
                mSectionIndicator.setViewGone();
            }
        }
    }

    /**
     * The adapter must implement SectionItem; a failed cast or lookup is thrown into the
     * subscriber and logged by updateSectionMessage.
     */
    private SectionItem.Section computeCurrentSection() {
        int minFirstFullyVisiblePosition = getMinFirstFullyVisiblePosition();
        SectionItem sectionItem = (SectionItem) mRecyclerView.getAdapter();
        return sectionItem.getItemSection(minFirstFullyVisiblePosition);
    }

    /**
     * Staggered grids take the smallest first visible position across spans; grid and linear
     * managers use findFirstVisibleItemPosition; any other manager leaves Integer.MAX_VALUE for
     * the section lookup.
     */
    private int getMinFirstFullyVisiblePosition() {
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        int minFirstFullyVisiblePosition = Integer.MAX_VALUE;
        if ((layoutManager instanceof StaggeredGridLayoutManager)) {
            int[] lastVisiblePositionArray = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null);
            for (int position : lastVisiblePositionArray) {
                if (position < minFirstFullyVisiblePosition)
                    minFirstFullyVisiblePosition = position;
            }
        } else if ((layoutManager instanceof GridLayoutManager)) {
            GridLayoutManager manager = (GridLayoutManager) layoutManager;
            minFirstFullyVisiblePosition = manager.findFirstVisibleItemPosition();
        } else if ((layoutManager instanceof LinearLayoutManager)) {
            LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
            minFirstFullyVisiblePosition = manager.findFirstVisibleItemPosition();
        }
        return minFirstFullyVisiblePosition;
    }

    /**
     * Moves the handle up by the size of delta whatever its sign, clamping to the bar top, or to
     * the bar bottom if handle Y plus the size passes it; e.g. Y 500, delta -200 gives 300.
     */
    private void translateHandleY(float delta) {
        float absDelta = Math.abs(delta);

        float newY = getScrollBucket().getY() - absDelta;
        float newBottomY = getScrollBucket().getY() + absDelta;

        if (newY < mBar.getTop()) {
            moveHandleToY(mBar.getTop());
        } else if (newBottomY > mBar.getBottom()) {
            moveHandleToY(mBar.getBottom());
        } else {
            moveHandleToY(newY);
        }
    }

    private void moveHandleToY(float newY) {
        getScrollBucket().setY(newY);
    }

    /**
     * Truncates to a row start and keeps full progress inside the list; e.g. 100 items, progress
     * 1.0, 1 column gives 100, lowered to 99; an empty adapter gives -1.
     */
    private int getItemPositionFromProgress(float scrollProgress, int columnsCount) {
        int rawPosition = (int) (mRecyclerView.getAdapter().getItemCount() * scrollProgress);
        int normalizedPosition = (rawPosition / columnsCount) * columnsCount;
        if (normalizedPosition == mRecyclerView.getAdapter().getItemCount()) {
            normalizedPosition = normalizedPosition - 1;
        }
        return normalizedPosition;
    }

    /**
     * A release within padding of the bar top asks for both bars, near the bar bottom only for the
     * bottom bar; returns whether a request was sent.
     */
    protected boolean setBarsVisibleIfNeeded(MotionEvent event) {
        boolean isBarsShouldBeShown = false;

        if ((event.getY() - SCROLLBAR_PADDING) <= mBar.getTop()) {
            setBarsVisible(true, true);
            isBarsShouldBeShown = true;
        } else if ((event.getY() + SCROLLBAR_PADDING) >= mBar.getBottom()) {
            setBarsVisible(true, false);
            isBarsShouldBeShown = true;
        }

        return isBarsShouldBeShown;
    }

    private void setBarsVisible(boolean shouldShowBottomBar, boolean shouldShowAppBar) {
        if(fastScrollerContainer != null) {
            fastScrollerContainer.updateBottomAndTabsBar(shouldShowBottomBar, shouldShowAppBar);
        }
    }

    /**
     * All three values are scaled by the column count, then offset and range are averaged with the
     * stored ones; e.g. offset 300, extent 500, range 2000, previous 200 and 2000, 1 column: 250 /
     * (2000 - 500) ≈ 0.167.
     */
    private float getProgressPercent(RecyclerView recyclerView, int mColsCount) {
        float currentOffset = recyclerView.computeVerticalScrollOffset() * mColsCount;
        float rangeNonDividedByElementsSize = recyclerView.computeVerticalScrollExtent() * mColsCount;
        float currentRangeOffset = recyclerView.computeVerticalScrollRange() * mColsCount;

        mPreviousScrollOffset = (mPreviousScrollOffset + currentOffset) / NORMALIZE_DELIMITERS_COUNT;
        mPreviousScrollRange = (mPreviousScrollRange + currentRangeOffset) / NORMALIZE_DELIMITERS_COUNT;
        return mPreviousScrollOffset / (mPreviousScrollRange - rangeNonDividedByElementsSize);
    }

    /**
     * Span count for grids and staggered grids, 1 for anything else.
     */
    private int getColumnsCount(RecyclerView recyclerView) {
        int colsCount = DEFAULT_COLS_COUNT;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            colsCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof GridLayoutManager) {
            colsCount = ((GridLayoutManager) layoutManager).getSpanCount();
        }
        return colsCount;
    }

    /**
     * On a height change after the first size, bounds are rebuilt within the bar and the handle is
     * shifted by the height difference; otherwise a one-shot listener builds the default bounds
     * after the handle's next layout and removes itself.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldh != h && oldh != 0) {
            onCreateScrollProgressCalculator();
            translateHandleY(oldh - h);
        } else {
            mHandle.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    createProgressAndPositionCalculator(createDefaultBoundsProvider());
                    mHandle.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    /**
     * Press fades the bar in and hides the indicator; release fades it out, shows the indicator if
     * enabled and may reveal the bars; moves scroll the list only while Y is strictly inside the
     * bar. Every event is consumed.
     */
    private class FastScrollerOnTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startTimeFrameFadeOut();
                    startFadeInAnimation();
                    break;
                case MotionEvent.ACTION_UP:
                    startTimeFrameFadeIn();
                    startFadeOutAnimation();
                    setBarsVisibleIfNeeded(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float newY = event.getY();
                    if ((newY > mBar.getTop()) && (newY < mBar.getBottom())) {
                        if (mRecyclerView != null) {
                            float scrollProgress = getScrollProgress(event);
                            scrollTo(scrollProgress, true);
                        }
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Progress calculator that pulls touch progress back on upward drags and derives list progress
     * from the smoothed ratio, clamped to [0, 1].
     */
    private class VerticalSGLMScrollProgressCalculator extends VerticalLinearLayoutManagerScrollProgressCalculator {
        /**
         * Variable written to determine the direction on the Y axis - if the direction is up, subtract
         * the number of items visible on the screen, to match the scrollbar movement to
         * top of the screen.
         */
        private float oldPositionY;

        private VerticalSGLMScrollProgressCalculator(VerticalScrollBoundsProvider scrollBoundsProvider) {
            super(scrollBoundsProvider);
        }

        @Override
        public float calculateScrollProgress(MotionEvent event) {
            float tempScrollProgress = super.calculateScrollProgress(event);
            if (oldPositionY <= event.getY()) {
                oldPositionY = event.getY();
            } else {
                oldPositionY = event.getY();
                if (!(mRecyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager)) {
                    int elementOnScreenCount = getElementsOnScreenCount(mRecyclerView);
                    tempScrollProgress = tempScrollProgress - ((float) elementOnScreenCount /
                            (float) mRecyclerView.getAdapter().getItemCount());
                }
            }
            return tempScrollProgress;
        }

        /**
         * Linear and grid managers count last minus first visible plus one; staggered grids sum
         * that per span, e.g. first [10, 11, 12] and last [20, 22, 21] give 33; zero when the
         * manager has no items.
         */
        private int getElementsOnScreenCount(RecyclerView recyclerView) {
            RecyclerView.LayoutManager recyclerViewLayoutManager = recyclerView.getLayoutManager();
            int elementsOnScreenCount = 0;
            if (recyclerViewLayoutManager.getItemCount() != 0) {
                if (recyclerViewLayoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerViewLayoutManager;
                    int firstVisibleElement = layoutManager.findFirstVisibleItemPosition();
                    int lastVisibleElement = layoutManager.findLastVisibleItemPosition();
                    elementsOnScreenCount = lastVisibleElement - firstVisibleElement + 1;
                } else {
                    StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) recyclerViewLayoutManager;

                    int[] lastVisiblePositionArray = staggeredGridLayoutManager.findLastVisibleItemPositions(null);
                    int[] firstVisiblePositionArray = staggeredGridLayoutManager.findFirstVisibleItemPositions(null);
                    for (int i = 0; i < lastVisiblePositionArray.length; i++) {
                        elementsOnScreenCount = elementsOnScreenCount + (lastVisiblePositionArray[i] - firstVisiblePositionArray[i] + 1);
                    }
                }
            }
            return elementsOnScreenCount;
        }

        @Override
        public float calculateScrollProgress(RecyclerView recyclerView) {
            float progress = getProgressPercent(recyclerView, getColumnsCount(recyclerView));
            if (progress > 1) {
                progress = 1;
            } else if (progress < 0) {
                progress = 0;
            }
            return progress;
        }
    }
}
