/*
 * Suggestion row that differs from its parent only in the sort order it supplies.
 */
package com.gallavio.android.fragments;

import android.view.View;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;

import java.util.LinkedHashMap;

class FacesThumbSuggestionRow extends OriginThumbSuggestionRow {


    public FacesThumbSuggestionRow(View containerView, String origin, View.OnClickListener onMoreButtonClickListener,
                                   SourcePlugin plugin, Screen containerUiScreen) {
        super(containerView, origin, onMoreButtonClickListener, plugin, containerUiScreen);
    }


    /**
     * LinkedHashMap keeps insertion order, so name comes before last_updated; each key carries its
     * own flag, true for name and false for last_updated.
     */
    @Override
    protected LinkedHashMap<String, Boolean> getOrderCriteria() {

        LinkedHashMap<String, Boolean> orderby = new LinkedHashMap<>();
        orderby.put("name", true);
        orderby.put("last_updated", false);
        return orderby;
    }

}
