/*
 * An activity that hosts a search field in its toolbar, a suggestions fragment and a results
 * container, and passes every text change to a SearchScreenController built with this screen as
 * its SearchScreen. The screen overrides the SearchScreen methods that set the results widget, the
 * hint and the filter controller, switch between the two pages, and record queries and page
 * states. Query strings are kept in fields and added to the monitor extras of each session
 * reported after them. Back and Up first empty the field and leave the screen only once it is
 * already empty.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.gallavio.android.fragments.SearchSuggestionFragment;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FilterController;
import com.gallavio.client.controller.SearchScreenController;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.SearchScreen;
import com.gallavio.client.ui.Widget;

import java.util.HashMap;

/**
 * Search in a source: a search field in the toolbar and, under it, either the suggestions (faces,
 * places, things, sources and types) while the field is empty, or the source's items filtered by
 * the text typed.
 */
public class AndroidSearchScreen extends BasicFragmentActivity implements SearchScreen {

    private static final String TAG_SUGGESTIONS = SearchSuggestionFragment.class.getSimpleName();

    private SearchScreenController searchScreenController;
    private SearchView searchView;
    private String lastDbQuery;
    private String lastSearchQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // With no intent extras an empty bundle is used, so the plugin id falls back to the
        // gallery; writing the id back gives the suggestions fragment the same resolved id even
        // when the intent had none.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        int refreshablePluginId = extras.getInt("REFRESHABLE_PLUGIN_ID_PARAM", RefreshablePluginManager.GALLERY_ID);
        extras.putInt("REFRESHABLE_PLUGIN_ID_PARAM", refreshablePluginId);

        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard by clearing the focus, because the search
                // already runs on each text change.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchScreenController.handleSearchStringChanged(newText);
                return true;
            }
        });

        // After a recreation the fragment manager restores the tagged fragment, so adding it only
        // when none is found keeps a second copy out of the container.
        if (getSupportFragmentManager().findFragmentByTag(TAG_SUGGESTIONS) == null) {
            SearchSuggestionFragment suggestions = new SearchSuggestionFragment();
            suggestions.setArguments(extras);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.search_suggestions_container, suggestions, TAG_SUGGESTIONS)
                    .commit();
        }

        searchScreenController = new SearchScreenController(this, refreshablePluginId);
        searchScreenController.init();
        // The first page depends on the field's text: an empty field shows the suggestions, while
        // restored text shows the results.
        showSuggestionPage(searchView.getQuery().length() == 0);
    }

    /**
     * Shows the widget of the source's items under the suggestions. It is created at once, so its
     * controller can be used as filter right away.
     */
    @Override
    public void setResultWidget(Widget widget) {
        // commitNow runs the replacement synchronously, so the widget's fragment is attached
        // before this method returns rather than on a later pass of the main loop.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.search_results_container, (Fragment) widget)
                .commitNow();
    }

    @Override
    public void setSearchHint(String hint) {
        searchView.setQueryHint(hint);
    }

    @Override
    public void setFilterController(FilterController filterController) {
        searchScreenController.setFilterController(filterController);
    }

    /**
     * The query is sent along with the next sessions reported to the monitor.
     */
    @Override
    public void reportNewSearchQuery(String dbQuery, String searchQuery) {
        lastDbQuery = dbQuery;
        lastSearchQuery = searchQuery;
    }

    /**
     * A change between the suggestions and the results counts as a new page for the monitor.
     */
    @Override
    public void reportNewState(SearchScreenController.SearchScreenState newState) {
        // Pausing and reporting here closes the monitor session of the page being left; when there
        // is no monitor, nothing is reported.
        if (getMonitor() != null) {
            getMonitor().onActivityPaused(this);
            reportSessionToMonitor(this);
        }
    }

    @Override
    public void showSuggestionPage(boolean show) {
        // The two containers always have opposite visibility, so exactly one page shows.
        findViewById(R.id.search_suggestions_container).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.search_results_container).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    protected HashMap<String, String> getMonitorExtras() {
        HashMap<String, String> extras = super.getMonitorExtras();
        // The query is added only when a non-empty database query was reported; the search text
        // then goes under NAME even if it was reported as null.
        if (lastDbQuery != null && lastDbQuery.length() > 0) {
            extras.put(MonitorReporterUtils.Extra.TEXT.toString(), lastDbQuery);
            extras.put(MonitorReporterUtils.Extra.NAME.toString(), lastSearchQuery);
        }
        return extras;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first clears the search, then leaves the screen.
        if (searchView.getQuery().length() > 0) {
            // false leaves the emptied query unsubmitted, so only the text change reaches the
            // listener.
            searchView.setQuery("", false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SEARCH_SCREEN_ID;
    }
}
