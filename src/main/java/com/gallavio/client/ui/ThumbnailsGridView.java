/*
 * Thumbnail list, grid or mosaic view that is also monitorable, scrollable and a widget. It
 * exposes its controller, refresh and empty-view hooks, back handling, and a way to run work on
 * the UI thread.
 */
package com.gallavio.client.ui;

import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.monitor.Monitorable;

public interface ThumbnailsGridView extends Monitorable, Scrollable, Widget {

    enum LayoutType {
        List,
        Grid,
        Mosaic;

        /**
         * Maps an ordinal back to its constant by comparing it with each of the three; any other
         * value, such as 3 or -1, gives null instead of throwing.
         */
        public static LayoutType fromOrdinal(int ordinal) {
            return List.ordinal() == ordinal ? List : Grid.ordinal() == ordinal ? Grid :
                    Mosaic.ordinal() == ordinal ? Mosaic : null;
        }
    }

    ThumbnailsGridViewController getController();

    void updateRecyclerView();

    boolean onBackPressed();

    void runOnUIThread(Runnable runnable);

    void updateEmptyView(boolean forceRemoveAndInflate);

    String getSearchFromFilter();
}
