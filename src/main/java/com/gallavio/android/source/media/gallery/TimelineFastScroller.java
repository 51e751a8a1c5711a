package com.gallavio.android.source.media.gallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.gallavio.androidsync.R;

/**
 * Fast scroller for the timeline: drags are clamped and forwarded to the handle, and the scroller
 * fades in on scrolling and fades out after a cool-down.
 */
public class TimelineFastScroller extends CustomVerticalRecyclerViewFastScroller {

    /**
     * ClipDrawable levels run from 0 to 10000, so 9000 keeps the left 90% of the handle background
     * visible.
     */
    final private static int CLIP_LEVEL = 9000;
    /** Controls the scroller section appearance**/
    private final static int SCROLLER_APPEARANCE_FACTOR = 2;
    //The delta in px that has to be scrolled in order to show the scroller
    private final static int SCROLL_PROGRESS_DELTA = 10;
    //The delay (ms) to hide the scroller after the user have stopped using the scroller
    private final static int FADEOUT_COOL_DOWN_MS = 2000;

    /**
     * Posted on this view so that removeCallbacks(fadeOutAction) can cancel a pending fade-out.
     */
    private final Runnable fadeOutAction = new Runnable() {
        @Override
        public void run() {
            startTimeFrameFadeOut();
            startFadeOutAnimation();
        }
    };

    private final Runnable fadeInAction = new Runnable() {
        @Override
        public void run() {
            startFadeInAnimation();
        }
    };

    private final LinearLayout mScrollWrapper;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public TimelineFastScroller(final Context context) {
        super(context);

        //add background to handler
        ClipDrawable bar_bg = new ClipDrawable(getResources().getDrawable(R.drawable.timeline_scroll_handle_background), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        bar_bg.setLevel(CLIP_LEVEL);

        // setBackground exists only from API 16, so older devices need setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mHandle.setBackgroundDrawable(bar_bg);
        } else {
            mHandle.setBackground(bar_bg);
        }
        mHandle.setOnTouchListener(new TimeLineHandleOnTouchListener());

        mScrollWrapper = (LinearLayout) findViewById(R.id.timeline_scroll_handle_wrapper);

        //Removing the onTouchListener to deactivate scrolling to a selected position through touching the scroller area
        setOnTouchListener(null);

        //show scroller
        setVisibility(View.VISIBLE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // The clamp runs before the switch, so even ACTION_DOWN is hit-tested with the Y shifted
        // by half the handle and bounded to the bar.
        MotionEvent event = normalizeEventForHandle(me);

        //Create a new MotionEvent using the latest coordinates of the current event.
        //This is done to handle the case of the finger being out of the scroller's area,
        //and still dragging it by delegating this event to the scroller handle as long as
        //the touched event is starting from the handle.
        boolean handled = true;
        // A DOWN outside the handle returns false, so this view gets no more events for that
        // gesture. Other actions, such as CANCEL, return true and are not forwarded.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handled = isEventInHitRect(event);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // MOVE and UP reach the handle even after the finger leaves the scroller area.
                handled = mHandle.dispatchTouchEvent(event);
                break;
        }
        event.recycle();
        return handled;
    }

    @Override
    public void setRecyclerView(RecyclerView recyclerView) {
        super.setRecyclerView(recyclerView);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A scroll step of 10 px or less neither shows the scroller nor restarts the
                // fade-out timer.
                if (Math.abs(dy) > SCROLL_PROGRESS_DELTA) {
                    // A fade-in is only posted when fully transparent, so one already running is
                    // not restarted.
                    if (Float.compare(getAlpha(), 0f) == 0) {
                        post(fadeInAction);
                    }
                    //Update fade out task if it's being scrolled
                    removeCallbacks(fadeOutAction);
                    // Cancelling first leaves a single pending fade-out, due 2000 ms after the
                    // last large scroll step.
                    postDelayed(fadeOutAction, FADEOUT_COOL_DOWN_MS);
                }
            }
        });
        // The scroll range changes when content is laid out, so visibility is re-checked on every
        // global layout.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkIfNeededToShowScroller();
            }
        });
    }

    @Override
    public void onSimpleScroll(int state) {
        switch (state) {
            case RecyclerView.SCROLL_STATE_IDLE:
                startTimeFrameFadeOut();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
            case RecyclerView.SCROLL_STATE_SETTLING:
                startTimeFrameFadeIn();
                break;
        }

        // The section message is refreshed for every state, including idle.
        updateSectionMessage();
    }

    @Override
    protected void animationOnScrollTo() {
        startTimeFrameFadeIn();
    }

    @Override
    protected View getScrollBucket() {
        return mScrollWrapper;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.lay_timeline_fastscroller;
    }

    /**
     * Show the scroller if it's needed.
     * (Because the length of the list is too long for a simple scrolling)
     */
    private void checkIfNeededToShowScroller() {
        // Does nothing until a RecyclerView has been set.
        if (mRecyclerView != null) {
            int scrollableRange = mRecyclerView.computeVerticalScrollRange();
            int recyclerViewFullHeight = mRecyclerView.getHeight();

            //Show the scroller only for long lists with scroll ranges bigger than 2 times the total height
            if (scrollableRange > SCROLLER_APPEARANCE_FACTOR * recyclerViewFullHeight) {
                mScrollWrapper.setVisibility(View.VISIBLE);
            } else {
                mScrollWrapper.setVisibility(View.GONE);
            }
        }
    }

    private boolean isEventInHitRect(MotionEvent event) {
        Rect handHitRect = new Rect();
        mHandle.getHitRect(handHitRect);
        // The handle's hit rect is relative to the wrapper, so the touch point is shifted by the
        // wrapper's position.
        return handHitRect.contains((int) (event.getX() - getScrollBucket().getX()),
                (int) (event.getY() - getScrollBucket().getY()));
    }

    /**
     * This function creates a new motionEvent where the location of the y axis is normalized
     * to the allowed bounds of the handler. This is done to prevent the handler being placed on a not allowed
     * position while choosing a location which is out of the scroller handler or view range.
     *
     * @param event The event to be normalized
     * @return a copy of the event with the same field except of the location
     */
    private MotionEvent normalizeEventForHandle(MotionEvent event) {
        float newY = event.getY();

        //Consider the handle height to keep the handle in the middle while dragging
        newY -= (mHandle.getHeight() / 2);

        //Normalize the value of the y axis within the scroller's bounds
        if (newY < mBar.getTop()) {
            newY = mBar.getTop();
        } else if (newY > mBar.getBottom()) {
            newY = mBar.getBottom();
        }
        // Only Y changes; the action, times, X and meta state are carried over.
        return MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event.getX(), newY, event.getMetaState());
    }

    private class TimeLineHandleOnTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Same fade-in rule as scrolling, but the fade-out is only cancelled, not
                    // rescheduled, so the scroller stays visible while the handle is held.
                    if (Float.compare(getAlpha(), 0f) == 0) {
                        post(fadeInAction);
                    }
                    //Update fade out task if it's being scrolled
                    removeCallbacks(fadeOutAction);

                    scrollTo(getScrollProgress(event), true);
                    break;
                case MotionEvent.ACTION_UP:
                    // If this returns true, the scroller fades out at once; otherwise it fades out
                    // after the 2000 ms cool-down.
                    boolean isBarShouldBeShown = setBarsVisibleIfNeeded(event);
                    if (isBarShouldBeShown) {
                        //Fade out immediately
                        post(fadeOutAction);
                        break;
                    }
                    postDelayed(fadeOutAction, FADEOUT_COOL_DOWN_MS);
                    break;
            }
            // Every touch on the handle is consumed.
            return true;
        }
    }
}
