/*
 * Draws a divider under each row of a RecyclerView except the row at the adapter's last position.
 * getItemOffsets reserves a gap as tall as the divider's intrinsic height below each row, and
 * onDraw paints the divider into that gap across the list's padded width. Both methods ask isLast,
 * so a row with no gap never gets a divider.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider under every row of a vertical list but the last.
 */
public class LineDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public LineDividerItemDecoration(Context context) {
        // The theme may have no listDivider; a null drawable turns off both the gaps and the
        // drawing.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider != null && !isLast(view, parent)) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            // The rect is cleared outright, so the last row, or every row when there is no
            // divider, gets no gap.
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The gap reserved by getItemOffsets starts below the child's bottom margin, so the
            // divider starts there too.
            int top = child.getBottom() + params.bottomMargin;
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(c);
        }
    }

    private boolean isLast(View view, RecyclerView parent) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        // With no adapter every row counts as last, so nothing is drawn; with 5 items only
        // position 4 is last.
        return adapter == null || parent.getChildAdapterPosition(view) == adapter.getItemCount() - 1;
    }
}
