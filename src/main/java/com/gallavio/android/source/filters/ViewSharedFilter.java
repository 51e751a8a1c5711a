/*
 * Provides the strings and filter ID for a source view limited to shared items. The title and
 * description are empty-view texts picked per media type from the plugin tag.
 */
package com.gallavio.android.source.filters;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.filters.ViewFilter;

/**
 * The Android full source view filter for shared items.
 *
 */
public class ViewSharedFilter extends AndroidViewFilter<Boolean> {
    public ViewSharedFilter(Boolean filter) {
        super(filter);
    }

    /**
     * Get the title of the filter
     * @return the title
     */
    @Override
    public String getTitle(Localization localization) {
        return localization.getLanguageWithMediaType("shared_empty_view_title", this.plugin.getTag());
    }

    @Override
    public String getDescription(Localization localization) {
        return localization.getLanguageWithMediaType("shared_empty_view_description", this.plugin.getTag());
    }

    @Override
    public ViewFilter.ID getFilterId() {
        return ViewFilter.ID.SHARED;
    }

    @Override
    public String getActionBarTitle(Localization localization) {
        // Unlike the other texts, this passes the literal type "shared" rather than the plugin
        // tag, so it does not vary with the plugin.
        return localization.getLanguageWithMediaType("fullsourceview_filter_type", "shared");
    }
}
