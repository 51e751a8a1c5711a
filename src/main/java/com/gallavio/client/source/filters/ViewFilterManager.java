package com.gallavio.client.source.filters;

import java.util.ArrayList;
import java.util.List;

/**
 * An object that allow to manage a set of {@link ViewFilter} objects.
 *
 */
public class ViewFilterManager {

    /** The list of {@link ViewFilter} objects being managed */
    private List<ViewFilter> mViewFilters;

    public ViewFilterManager() {
        this.mViewFilters = new ArrayList<ViewFilter>();
    }

    /**
     * The given list is stored as is, not copied, so later changes made through the manager are
     * visible in the caller's list.
     */
    public ViewFilterManager(List<ViewFilter> viewFilters) {
        this.mViewFilters = viewFilters;
    }

    /**
     * Add a new filter to set.
     * When a new filter is added to the collection and the IDs of this filter
     * and one of filters from given set are same, first will be replaced by the
     * last one.
     *
     * @param viewFilter the filter to add
     */
    public void addFilter(ViewFilter viewFilter) {
        if (viewFilter == null) {
            return;
        }

        // contains() uses ViewFilter.equals, which means the same filter id. The manager therefore
        // keeps at most one filter per id, and the newest one wins.
        if (!mViewFilters.contains(viewFilter)) {
            mViewFilters.add(viewFilter);
        } else {
            replaceFilter(viewFilter);
        }
    }

    /**
     * Remove a filter from the given set by ID, making the views behave like the
     * active filter is not there
     * @param id ID of ViewFilter to erase
     */
    public void removeFilter(ViewFilter.ID id) {
        // When no filter has this id, the lookup returns null. Removing null leaves the list
        // unchanged, because addFilter never stores null.
        removeFilter(getViewFilterById(id));
    }

    /**
     * Remove a filter from the given set, making the views behave like the
     * active filter is not there
     * @param viewFilter ViewFilter to erase
     */
    private void removeFilter(ViewFilter viewFilter) {
        mViewFilters.remove(viewFilter);
    }

    /**
     * This method will replace a filter with the new one given as a parameter. <br>
     * This is needed when the two filters are equal based on their contents, but have
     * different filter objects inside. Just leaving the first one in the queue will not
     * work in this case, since the description that would appear on the view will not
     * refer to the proper filter objects.
     * @param viewFilter the filter to replace with.
     */
    private void replaceFilter(ViewFilter viewFilter) {
        // The old entry with the same id is removed and the new one is appended, so a replaced
        // filter moves to the end of the list.
        mViewFilters.remove(viewFilter);
        mViewFilters.add(viewFilter);
    }

    /**
     * Retrieve filter by his ID
     * @param id ID of ViewFilter to found
     * @return ViewFilter if found, otherwise null
     */
    public ViewFilter getViewFilterById(ViewFilter.ID id) {
        for (ViewFilter filter: mViewFilters) {
            if (filter.getFilterId() == id) {
                return filter;
            }
        }

        return null;
    }

    /**
     * Retrieve filter object by ID
     * @param id ID of ViewFilter to found
     * @return the filter object of the ViewFilter if found, otherwise null
     */
    public Object getFilterById(ViewFilter.ID id) {
        ViewFilter viewFilter = getViewFilterById(id);
        return viewFilter != null && mViewFilters.size() > 0 ? viewFilter.getFilter() : null;
    }

    /**
     * @return Active filter, otherwise null;
     */
    public ViewFilter getActiveFilter() {
        // Returns the first active filter in list order. Call resetFiltersActiveState before
        // activating another filter if only one should be active.
        for (ViewFilter filter: mViewFilters) {
            if (filter.isActive()) {
                return filter;
            }
        }

        return null;
    }

    public void resetFiltersActiveState() {
        for (ViewFilter filter : mViewFilters) {
            filter.setActive(false);
        }
    }

    /**
     * Removes all filters from collection.
     */
    public void clearFilters() {
        mViewFilters.clear();
    }
}
