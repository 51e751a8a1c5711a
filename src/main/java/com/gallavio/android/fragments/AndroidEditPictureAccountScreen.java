/*
 * Lets the user pick a profile picture from the gallery: a ViewPager with one page shows a
 * grid-layout gallery fragment, given a media-type filter argument of "picture", with single
 * selection and with the multi-select and cast menus turned off. The page exists only when the
 * gallery refreshable plugin is found in onCreate; otherwise the adapter reports zero pages. The
 * grid fragment is tracked in thumbnailGridView, which is set both when the adapter creates it and
 * when a restored fragment is attached. Its controller backs the action-bar search box, which
 * filters the grid as the text changes.
 */
package com.gallavio.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidThumbnailsGridView;
import com.gallavio.android.activities.BasicFragmentActivity;
import com.gallavio.android.activities.view.DelayedOnQueryTextListener;
import com.gallavio.android.cast.MenuCastController;
import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.util.StringUtil;

/**
 * Activity that displays preview of photographies that are eligible as profile.
 */
public class AndroidEditPictureAccountScreen extends BasicFragmentActivity implements Screen {

    /**
     * The thumbnails grid view controller (when needed).
     */
    private Widget syncSourceWidget = null;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private AndroidThumbnailsGridView thumbnailGridView;

    private Localization localization;

    private RefreshablePlugin refreshablePlugin = null;

    private AppInitializer appInitializer;
    private Controller globalController;
    /**
     * The ViewPager that hosts the section contents.
     */
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actaccountsettingseditpicture);

        appInitializer = AppInitializer.i(this);
        localization = appInitializer.getLocalization();
        globalController = appInitializer.getController();

        // May be null when no gallery plugin is registered; the page count, getItem and the search
        // hint all check for this.
        refreshablePlugin = globalController.getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // title
        setTitle(localization.getLanguage("accountsettings_edit_picture_title"));

        // Create the adapter that returns the gallery fragment.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.view_pager_profile_pic_gallery);
        // Setting the adapter makes the pager ask for page 0, which creates the grid fragment
        // through getItem when the plugin exists.
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit_picture_account, menu);

        // Disable the Cast menu item
        MenuCastController.removeCastMenuItem(menu);

        MenuItem searchMenuItem = menu.findItem(R.id.menuid_search);
        if (searchMenuItem != null) {
            // The menu resource must declare the support SearchView as this item's action view, or
            // the cast fails.
            SearchView searchBar = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            setupSearchBar(searchBar);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back
                onBackPressed();
                // Returning true marks the Up press as handled so it goes no further.
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Fragments that the FragmentManager recreates after a restart are reused by
        // FragmentPagerAdapter without calling getItem, so this is where those are tracked.
        if (fragment instanceof GridGalleryFragment) {
            thumbnailGridView = (AndroidThumbnailsGridView) fragment;
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_EDIT_PICTURE_ID;
    }

    /*
     * Setup search bar initializing the controller handle the events
     */
    private void setupSearchBar(SearchView searchBar) {

        // The controller is null until a grid fragment exists; when there is one with an active
        // non-empty search filter, that filter is put back into the bar without submitting, and
        // focus is cleared.
        ThumbnailsGridViewController thumbnailsGridViewController = getThumbnailGridViewController();
        if (thumbnailsGridViewController != null && thumbnailsGridViewController.isFilteredBySearch() && StringUtil.isNotNullNorEmpty(thumbnailsGridViewController.getSearchFilter())) {
            searchBar.setQuery(thumbnailsGridViewController.getSearchFilter(), false);
            searchBar.clearFocus();
        }

        if (searchBar != null) {
            // The ${SOURCE} placeholder in the hint gets the plugin label with its first letters
            // capitalised; without a plugin the hint text is left unchanged.
            String searchHint = localization.getLanguage("search_hint");
            if (this.refreshablePlugin != null) {
                searchHint = searchHint.replace("${SOURCE}", StringUtil.capitalizeFirsts(this.refreshablePlugin.getLabel()));
            }
            searchBar.setQueryHint(searchHint);
            searchBar.setOnQueryTextListener(onQueryTextListener);
        }
    }

    /**
     * Query listener that filters the grid by the search text, wrapped in a
     * DelayedOnQueryTextListener.
     */
    private final DelayedOnQueryTextListener onQueryTextListener = new DelayedOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to the SearchView's default behaviour, since
            // filtering already happens on each text change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(final String newText) {
            // The filtering is posted to the UI thread, so it runs there whichever thread the
            // delayed wrapper calls this method from.
            runOnUiThread(() -> {
                // The controller is looked up again inside the runnable, so a grid attached after
                // typing started is still used; if there is no grid, the text is dropped.
                if (getThumbnailGridViewController() != null) {
                    getThumbnailGridViewController().filter(newText);
                }
            });

            return true; // Consume event
        }
    });

    /**
     * Retrieve the ThumbnailsGridViewController
     *
     * @return ThumbnailsGridViewController
     */
    public ThumbnailsGridViewController getThumbnailGridViewController() {
        // Null until a grid fragment has been created by the adapter or attached through
        // onAttachFragment.
        return this.thumbnailGridView == null ? null : this.thumbnailGridView.getController();
    }

    /**
     * Created to override method getLayoutType and return Grid Layout type.
     * Needed to define a class with different ID to use in FragmentPagerAdapter
     */
    public static class GridGalleryFragment extends GalleryChronologicalView {

        @Override
        public ThumbnailsGridView.LayoutType getLayoutType() {
            return ThumbnailsGridView.LayoutType.Grid;
        }
    }


    /**
     * A pager adapter with at most one page, holding the picture-picking grid.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {


        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Only position 0 exists, matching getCount of 1. getCount is 0 when no plugin was
            // found.
            switch (position) {
                case 0:
                    // With no plugin this returns null, but getCount is then 0, so the pager never
                    // asks for position 0.
                    if (refreshablePlugin != null) {
                        // thumbnailGridView is assigned here when the pager creates this page,
                        // and by onAttachFragment when a restored page is reused.
                        syncSourceWidget = new GridGalleryFragment();
                        thumbnailGridView = ((AndroidThumbnailsGridView) syncSourceWidget);
                        // Single selection and the hidden multi-select and cast menus turn the
                        // gallery into a picker for one item.
                        thumbnailGridView.setIsSingleItemSelected(true);
                        thumbnailGridView.setMultiSelectMenuVisibility(false);
                        thumbnailGridView.setMenuCastVisibility(false);

                        Bundle args = new Bundle();
                        // The media-type filter travels as a fragment argument under this key,
                        // with "picture" as its value.
                        args.putString("EXTRA_FILTER_BY_MEDIA_TYPE", "picture");
                        thumbnailGridView.setArguments(args);
                        return (Fragment) thumbnailGridView;
                    }
                    break;
            }
            return null;
        }

        @Override
        public int getCount() {
            return refreshablePlugin != null ? 1 : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return null;

        }
    }

}
