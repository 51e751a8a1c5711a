package com.gallavio.android.source.filters;

import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.client.ui.Box;

/**
 * A view filter of the Android full source view: its empty view shows the placeholder icon of
 * the filtered source.
 */
public abstract class AndroidViewFilter<FilterType> extends ViewFilter<FilterType> {

    public AndroidViewFilter(FilterType filter) {
        super(filter);
    }

    @Override
    protected int getResourceById(ID id) {
        Box icon = customization.getSourcePlaceHolderIcon(plugin.getId());
        return icon != null ? (Integer) icon.getContent() : 0;
    }
}
