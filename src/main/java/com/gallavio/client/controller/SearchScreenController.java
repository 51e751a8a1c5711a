/*
 * Drives the search screen for one refreshable plugin looked up by id. init sets a localized hint
 * containing the plugin label, installs the plugin's detailed widget as the result view, keeps
 * that widget's grid controller, and starts in the suggestion state. Each text change is filtered
 * through a separately supplied FilterController and switches the screen between the suggestion
 * page and the in-search page.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.SearchScreen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;

public class SearchScreenController {

    public enum SearchScreenState {
        SUGGESTION_PAGE,
        IN_SEARCH_PAGE
    }

    private SearchScreenState state;
    private SearchScreen searchScreen;
    private ThumbnailsGridViewController thumbnailsGridViewController;
    private FilterController filterController;

    private final RefreshablePlugin refreshablePlugin;

    /**
     * The plugin is resolved once here. init must run before the other calls, because it creates
     * the result widget and the grid controller.
     */
    public SearchScreenController(SearchScreen searchScreen, int refreshablePluginId) {
        this.searchScreen = searchScreen;
        this.refreshablePlugin = Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugin(refreshablePluginId);
    }

    public void init() {
        updateSearchScreenHint();
        addSourceView();
        setupFilterController();
        // Set directly instead of through updateState, so the screen receives no reportNewState
        // for the initial state.
        state = SearchScreenState.SUGGESTION_PAGE;
    }

    /**
     * Repeats are ignored, so typing more characters into non-empty text does not re-apply the
     * in-search page.
     */
    private void updateState(SearchScreenState newState) {
        if (state != newState) {
            state = newState;
            applyNewState(state);
        }
    }

    private void applyNewState(SearchScreenState state) {
        searchScreen.reportNewState(state);
        switch (state) {
        case SUGGESTION_PAGE:
            searchScreen.showSuggestionPage(true);
            break;
        case IN_SEARCH_PAGE:
            searchScreen.showSuggestionPage(false);
            break;
        }
    }

    private void setupFilterController() {
        // Passes the grid controller captured in addSourceView, so addSourceView must run first,
        // as init arranges.
        searchScreen.setFilterController(thumbnailsGridViewController);
    }

    private void addSourceView() {
        Widget sourceView = getRefreshablePlugin().createSourceDetailedWidget();
        searchScreen.setResultWidget(sourceView);
        // Assumes the plugin's detailed widget is a ThumbnailsGridView; any other widget throws
        // ClassCastException.
        ThumbnailsGridView thumbnailsGridView = (ThumbnailsGridView) sourceView;
        thumbnailsGridViewController = thumbnailsGridView.getController();
    }

    private void updateSearchScreenHint() {
        // Update the search hint
        Controller controller = Controller.getInstance();
        String searchHint = controller.getLocalization().getLanguage("search_hint").replace("${SOURCE}", getRefreshablePlugin().getLabel());
        searchScreen.setSearchHint(searchHint);
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    public void handleSearchStringChanged(String newText) {
        updateFilter(newText);
        updateSuggestionPage(newText);
    }

    private void updateSuggestionPage(String newText) {
        // Only the exact empty string returns to suggestions; text that is only spaces counts as a
        // search.
        updateState("".equals(newText) ? SearchScreenState.SUGGESTION_PAGE : SearchScreenState.IN_SEARCH_PAGE);
    }

    private void updateFilter(String newText) {
        // Until setFilterController is called, nothing is filtered and no query is reported,
        // although the page state still switches.
        if (filterController != null) {
            filterController.filter(newText);

            searchScreen.reportNewSearchQuery(newText, Controller.getInstance().getLocalization()
                    .getLanguageWithSource("monitor_tag_name", refreshablePlugin.getTag()));
        }
    }

    public void setFilterController(FilterController filterController) {
        this.filterController = filterController;
    }
}
