package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base for source pager view controllers, keeping track of the pages by position
 */
public abstract class AbstractSourcePagerViewController {

    public static final String BUNDLE_KEY_TAB = "tab_identifier";

    /**
     * Pages are keyed by position, and registering a page at a used position replaces the earlier
     * one.
     */
    protected final Map<Integer, Object> mPageReferences = new HashMap<>();
    protected RefreshablePlugin refreshablePlugin;
    protected Localization localization;

    public AbstractSourcePagerViewController(RefreshablePlugin refreshablePlugin, Localization localization) {
        this.refreshablePlugin = refreshablePlugin;
        this.localization = localization;
    }

    public void setPageAtPosition(int position, Object fragment) {
        mPageReferences.put(position, fragment);
    }

    /**
     * Only pages that are ThumbnailsGridView are refreshed; other page types are skipped.
     */
    public void updateTabRecyclerView() {
        for (Object page : mPageReferences.values()) {
            if (page instanceof ThumbnailsGridView) {
                ((ThumbnailsGridView) page).updateRecyclerView();
            }
        }
    }

    /**
     * getWidgetAt returns null for an empty or non-Widget position, and the instanceof check is
     * false for null, so nothing is resumed then.
     */
    public void resumeTabAtPosition(int position) {
        Widget tab;
        tab = getWidgetAt(position);
        if (tab instanceof Widget)
            tab.resume();
    }

    /**
     * @param position position of the selected page
     */
    public abstract void onPageSelected(int position);

    /**
     * @return true if the back press event has been consumed, false otherwise
     */
    public abstract boolean onBackPressed(int position);

    /**
     * @return The tab view at the specified position
     */
    public ThumbnailsGridView getTabViewAt(int position) {
        // Non-null only when the page at position is both a Widget and a ThumbnailsGridView.
        Widget tab;
        tab = getWidgetAt(position);
        if (tab instanceof ThumbnailsGridView) {
            return (ThumbnailsGridView) tab;
        }
        return null;
    }

    /**
     * null when no page is registered at position or the page is not a Widget.
     */
    public Widget getWidgetAt(int position) {
        Widget tab;
        Object widget;
        widget = mPageReferences.get(position);
        if (widget instanceof Widget) {
            tab = (Widget) widget;
        } else {
            tab = null;
        }
        return tab;
    }

    /**
     * @param position page position
     * @return Page title
     */
    public abstract String getPageTitleAtPosition(int position);

    /**
     * @return Position of the initial tab configured to be loaded
     */
    public abstract int getInitialItem();

    public abstract Object createPageAtPosition(int position);

    public abstract int getItemsCount();

    public abstract int getTotalElementCount();

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    public abstract ThumbnailsGridView getAllTabView();

    /**
     * @return int array of item positions where search is available
     */
    public abstract int[] getItemWithSearch();
}
