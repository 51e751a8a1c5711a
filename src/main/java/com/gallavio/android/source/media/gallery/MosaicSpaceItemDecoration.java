package com.gallavio.android.source.media.gallery;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * Spaces the cells of a mosaic (staggered grid): full-span cells, such as section headers, get
 * no side space; the others get half of the space on each side and a full space below.
 */
public class MosaicSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public MosaicSpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        boolean fullSpan = view.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams
                && ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).isFullSpan();
        if (fullSpan) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(space / 2, 0, space / 2, space);
        }
    }
}
