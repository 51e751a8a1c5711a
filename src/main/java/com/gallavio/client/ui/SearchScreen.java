/*
 * Callbacks a search screen implements so its controller can set the result widget, hint and
 * filter controller, and report queries, state changes and suggestion visibility.
 */
package com.gallavio.client.ui;

import com.gallavio.client.controller.FilterController;
import com.gallavio.client.controller.SearchScreenController;

public interface SearchScreen {
    
    void setResultWidget(Widget optionSelector);
    
    void setSearchHint(String hint);
    
    void setFilterController(FilterController filterController);
    
    /**
     * Receives both the database query and the search text it came from.
     */
    void reportNewSearchQuery(String dbQuery, String searchQuery);
    
    void reportNewState(SearchScreenController.SearchScreenState newState);
    
    void showSuggestionPage(boolean show);
    
}
