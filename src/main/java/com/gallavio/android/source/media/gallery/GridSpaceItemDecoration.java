package com.gallavio.android.source.media.gallery;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same space around every cell of a grid: half of it on each side of a cell, so two
 * neighbours are one space apart.
 */
public class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpace;

    public GridSpaceItemDecoration(int space) {
        this.halfSpace = space / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpace, halfSpace, halfSpace, halfSpace);
    }
}
