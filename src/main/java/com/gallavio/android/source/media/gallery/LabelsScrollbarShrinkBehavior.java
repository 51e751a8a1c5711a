/*
 * Adapts the scrollbar-shrinking behavior to screens with an album cover header by supplying a
 * listener that rewrites each app bar offset before the base listener stores it. The stored value
 * is then based on the cover details height rather than only the scrolled distance.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.gallavio.androidsync.R;

public class LabelsScrollbarShrinkBehavior extends ScrollbarShrinkingBehavior {

    public LabelsScrollbarShrinkBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected AppBarOffsetChangeListener getOnAppBarOffsetChangedListener() {
        return new LabelsAppBarOffsetChangeListener();
    }

    private int calculateOffsetDependsOnBarSize(int verticalOffset) {
        verticalOffset = Math.abs(verticalOffset);
        RelativeLayout collapsingToolbarDetails = (RelativeLayout) currentParent.findViewById(R.id.cover_album_details);
        if (collapsingToolbarDetails != null) {
            // Example: a 600 px details panel, a 150 px toolbar and an offset of -100 give 600 -
            // 150 - 100 = 350. Without the panel the result is just 100, and the base listener
            // takes the absolute value of a negative result.
            verticalOffset = collapsingToolbarDetails.getHeight() - appBarLayoutHeight - verticalOffset;
        }
        return verticalOffset;
    }

    protected class LabelsAppBarOffsetChangeListener extends AppBarOffsetChangeListener {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            int newVerticalOffset = calculateOffsetDependsOnBarSize(verticalOffset);
            super.onOffsetChanged(appBarLayout, newVerticalOffset);
        }
    }
}
