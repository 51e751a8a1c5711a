/*
 * Reads the theme's divider drawable once at construction. It reserves the divider's intrinsic
 * height below each row through the item offsets and paints the divider into that gap on each draw
 * pass. When the theme has no divider, nothing is reserved or drawn.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider below every row of a vertical list.
 */
public class ListDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public ListDividerItemDecoration(Context context) {
        // obtainStyledAttributes resolves the attribute against the context's theme, and the array
        // is recycled as soon as the drawable has been read from it.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, divider != null ? divider.getIntrinsicHeight() : 0);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Adding the bottom margin puts the divider just under the row's outer edge, inside
            // the space that getItemOffsets reserved.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
