package com.gallavio.android.activities;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.gallavio.android.activities.adapter.SectionItem;
import com.gallavio.android.activities.adapter.SectionedAdapter;

import java.lang.reflect.Field;

/**
 * This class provides the logic used for managing a list view with header displaying the
 * current section of a sectioned list while it's scrolling.
 */
public class SectionViewUpdater implements View.OnTouchListener, AbsListView.OnScrollListener {
    /**
     * Shown while isScrolling is true and set to GONE otherwise; its text is the upper-cased
     * current section.
     */
    private final TextView sectionView;
    private final SectionedAdapter adapter;
    
    private boolean isScrolling = false;
    /**
     * Starts at -1 so the first onScroll always sees a view type change and refreshes the header.
     */
    private int previousViewType = -1;
    private SectionItem.Section currentSection;
    /**
     * Stays -1 until the fast scroller's state is read by reflection; it is compared against
     * STATE_DRAGGING.
     */
    private int fastScrollState = -1;
    /**
     * Stays null if reflection fails, and then updateFastScrollState leaves fastScrollState
     * unchanged.
     */
    private Field stateField = null;
    
    /**
     * Reflection field for interacting with FastScroller class
     */
    private Object mFastScroller;

    /**
     * Reflection field
     */
    private int STATE_DRAGGING;
    /**
     * Set when a touch release hides the header, so the next scroll state change does not turn it
     * back on because of fast-scroll dragging.
     */
    private boolean hiddenFromOntouch;
    private int lastScrollState = 0;
    private AbsListView list;
    
    public SectionViewUpdater(TextView sectionView, SectionedAdapter adapter) {
        this.sectionView = sectionView;
        this.adapter = adapter;
    }
    
    /**
     * Accesses the fast scroller of the list and its drag state through reflection,
     * so that the popup view can be hidden once the user navigates away from the fast scroller.
     */
    protected void setupForReflection(AbsListView list) {
        final String FAST_SCROLL_FIELD_NAME;
        // The private field holding the fast scroller has a different name from API 21 on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            FAST_SCROLL_FIELD_NAME = "mFastScroll";
        } else {
            FAST_SCROLL_FIELD_NAME = "mFastScroller";
        }
        try {
            
            final Field FastScrollField = android.widget.AbsListView.class.getDeclaredField(FAST_SCROLL_FIELD_NAME);
            FastScrollField.setAccessible(true);
            mFastScroller = FastScrollField.get(list);
            if (mFastScroller == null) {
                stateField = null;
                return;
            }
            
            // The drag state constant is read from the scroller class itself rather than
            // hardcoded.
            final Field stateDraggingField = mFastScroller.getClass().getDeclaredField("STATE_DRAGGING");
            stateDraggingField.setAccessible(true);
            STATE_DRAGGING = stateDraggingField.getInt(mFastScroller);
            
            stateField = mFastScroller.getClass().getDeclaredField("mState");
            stateField.setAccessible(true);
            fastScrollState = stateField.getInt(mFastScroller);
            
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }
        
    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
        if (list != listView) {
            setupForReflection(listView);
        }
        lastScrollState = scrollState;
        final int firstlistItem;
        firstlistItem = listView.getFirstVisiblePosition();

        // Kept so the header is refreshed only when the scrolling flag actually flips.
        boolean oldIsScrolling = isScrolling;
        updateFastScrollState();
        
        // Evaluate if the list was scrolling
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                isScrolling = false;
                break;
            case SCROLL_STATE_TOUCH_SCROLL: //user is finger dragging for scroll
                isScrolling = true;
                break;
            case SCROLL_STATE_FLING: //fling happened but the view is still moving becouse of the velocity
                isScrolling = true;
                break;
        }
        // If the event is coming from the onTouch method we don't want to 
        // show the section header popup
        if (hiddenFromOntouch) {
            hiddenFromOntouch = false;
        }
        else if (fastScrollState == STATE_DRAGGING) {
            // If we are fast scrolling the section view doesn't get updated  by the onScroll method,
            // so we have to do it whenever the scroll state changes since in that case the fast scroller
            // is still updating its position
            isScrolling = true;
        }
        if (oldIsScrolling != isScrolling) {
            updateView(firstlistItem);
        }
        
        // Below API 11, a fling that hits either end hides the header here. For example, with 50
        // items and positions 40..49 visible, 10 items are visible and 40 == 50 - 10 means the
        // bottom was reached.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (isScrolling && scrollState == SCROLL_STATE_FLING) {
                if (firstlistItem == 0 || listView.getFirstVisiblePosition() == listView.getCount() - (countVisibleItems(listView))){
                    //user has reached top or bottom
                    isScrolling = false;
                    updateView(firstlistItem);
                }
            }
        }        
    }

    private int countVisibleItems(AbsListView listView) {
        return listView.getLastVisiblePosition()-listView.getFirstVisiblePosition()+1;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (list != view) {
            setupForReflection(view);
        }

        updateFastScrollState();
        
        // A change of view type refreshes the header even when not scrolling, so its visibility
        // follows isScrolling.
        if (adapter.getItemViewType(firstVisibleItem) != previousViewType) {
            previousViewType  = adapter.getItemViewType(firstVisibleItem);
            updateView(firstVisibleItem);
        }
        else if (isScrolling) {
            updateView(firstVisibleItem);
        }
    }

    private void updateView(int firstlistItem) {
        setSectionViewVisible(isScrolling);
        if (isScrolling) {
            SectionItem.Section s = adapter.getItemSection(firstlistItem);
            if (isNewSection(s)) {
                currentSection = s;
                if (sectionView != null && currentSection != null) {
                    sectionView.setText(currentSection.toString().toUpperCase());
                }
            }
        }
        
    }

    private void setSectionViewVisible(boolean visible) {
        sectionView.setVisibility( (visible ? View.VISIBLE: View.GONE));
    }

    /**
     * The first call always counts as new. After that, a null section never replaces the current
     * one.
     */
    private boolean isNewSection(SectionItem.Section s) {
        return currentSection == null ||
                    (s != null && !s.equals(currentSection));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Lifting the finger ends a touch scroll but not a fling; during a fling the header stays
        // until the list goes idle.
        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (lastScrollState != SCROLL_STATE_FLING) {
                isScrolling = false;
                setSectionViewVisible(false);
                hiddenFromOntouch = true;
            }
        }
        return false; //return false allows propagating this touch event
    }
    
    /**
     * The fast scroller's state can't be observed, so it is re-read on every scroll event.
     */
    protected void updateFastScrollState() {
        try {
            if (stateField != null) {
                fastScrollState = stateField.getInt(mFastScroller);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
