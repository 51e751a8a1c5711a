/*
 * Runs a content-picking screen that lets the user choose gallery or document items and returns
 * them to the calling app as readable content URIs. The intent's MIME type selects the pager
 * adapter: one gallery tab filtered to pictures or videos, or a gallery tab plus a docs tab. Each
 * tab fragment is registered in a map keyed by its refreshable plugin id. A single tap in
 * single-select mode, or the Done menu item in multi-select mode, feeds the chosen tuples to
 * prepareItemsContent. That path checks connectivity and bandwidth, then runs
 * PrepareContentAsyncTask to resolve local files or download remote-only ones, and finishes with a
 * result intent. Layout setup waits until storage permission is granted, and onResume redirects to
 * the splash screen when a credentials check is pending.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.DelayedOnQueryTextListener;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.engine.FullItemDownloader;
import com.gallavio.client.engine.ItemDownloader;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.TranscodedItemDownloader;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements Screen so the controller's display manager and dialog manager can target this
 * activity, identified by GET_CONTENT_FROM_SCREEN_ID.
 */
public class AndroidGetContentFromScreen extends BasicFragmentActivity implements Screen {
    private static final String TAG_LOG = AndroidGetContentFromScreen.class.getSimpleName();

    /**
     * Bundle key that keeps loginTriggered across activity recreation, so a screen that already
     * sent the user to login is not sent there again.
     */
    private final String LOGIN_TRIGGERED_KEY = "LOGIN_TRIGGERED_KEY";

    private ViewPager mViewPager;

    /**
     * One fragment per tab, keyed by refreshable plugin id; re-registering a tab replaces the
     * earlier entry, so onDonePressed and getTotalSelectedItemsCount see at most one fragment per
     * plugin.
     */
    private Map<Integer, GetContentFromThumbnailsGridView> mFragments = new HashMap<>();

    /**
     * Stays false until initialize has run, which happens only once storage permission is
     * available; onResume skips the credentials check until then.
     */
    volatile private boolean initialized = false;
    /**
     * True once triggerLogin has opened the splash screen; a later resume with the check still
     * pending then finishes this screen instead of opening login again.
     */
    private boolean loginTriggered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            loginTriggered = savedInstanceState.getBoolean(LOGIN_TRIGGERED_KEY, false);
        } else {
            loginTriggered = false;
        }

        // When the request call returns false the screen initializes at once; otherwise
        // initialization is left to onRequestPermissionsResult.
        if(!Permissions.Request.from(this).requestStoragePermission()) {
            initialize();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean(LOGIN_TRIGGERED_KEY, loginTriggered);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reads the same key as onCreate, so the flag holds whichever path restores the state.
        if(savedInstanceState != null) {
            loginTriggered = savedInstanceState.getBoolean(LOGIN_TRIGGERED_KEY, false);
        } else {
            loginTriggered = false;
        }
    }

    /**
     * Builds the UI: app initialization, layout, a toolbar with up navigation, and a ViewPager
     * whose adapter comes from the intent type.
     */
    private void initialize() {
        try {
            AppInitializer.i(this);

            setContentView(R.layout.actgetcontentfrom);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            mViewPager = (ViewPager) findViewById(R.id.actgetcontentfrom_view_pager);
            mViewPager.setAdapter(createPagerAdapter());

            TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
            // The tab strip shows only when the adapter has more than one page: two for gallery
            // plus docs, hidden for the single-page picture or video adapters.
            tabLayout.setVisibility(mViewPager.getAdapter().getCount() > 1 ? View.VISIBLE : View.GONE);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setupWithViewPager(mViewPager);
        } finally {
            // Set in finally so that onResume's credentials check is enabled even if a setup step
            // throws.
            initialized = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With a pending credentials check, the first resume opens login; the resume that follows
        // returning from it finishes the screen if the check is still pending.
        if (initialized && Controller.getInstance().getConfiguration().isCredentialsCheckPending()) {
            if( loginTriggered ) {
                finish();
            } else {
                triggerLogin();
            }
        }
    }

    private void triggerLogin() {
        Controller.getInstance();
        // Puts the CLOSE_MAIN_SCREEN_ON_RESUME global property before showing the splash screen;
        // its value is empty.
        Controller.getGlobalProperties().put(Controller.GlobalProperty.CLOSE_MAIN_SCREEN_ON_RESUME, "");
        Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.SPLASH_SCREEN_ID);

        loginTriggered = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked: any permission result initializes the screen once
        // storage access is granted, and otherwise shows the not-granted warning, leaving the
        // screen without a layout.
        if( Permissions.Check.from(this).isStoragePermissionGranted() ) {
            initialize();
        } else {
            Permissions.Request.from(this).warnNotGranted();
        }
    }

    private PagerAdapter createPagerAdapter() {
        if (isImagesOnlyRequested()) {
            return new PicturesPagerAdapter(getSupportFragmentManager());
        } else if (isVideosOnlyRequested()) {
            return new VideosPagerAdapter(getSupportFragmentManager());
        } else {
            return new GalleryAndDocsPagerAdapter(getSupportFragmentManager());
        }
    }

    private boolean isMultiSelectRequested() {
        Bundle extras = getIntent().getExtras();
        // A missing extra, or no extras at all, means single selection.
        if (extras != null && extras.containsKey(Intent.EXTRA_ALLOW_MULTIPLE)) {
            return extras.getBoolean(Intent.EXTRA_ALLOW_MULTIPLE);
        }

        return false;
    }

    private boolean isLocalOnlyRequested() {
        Bundle extras = getIntent().getExtras();
        // A missing extra means remote items are allowed; the value ends up in each tab's
        // EXTRA_FILTER_BY_LOCAL_ONLY argument.
        if (extras != null && extras.containsKey(Intent.EXTRA_LOCAL_ONLY)) {
            return extras.getBoolean(Intent.EXTRA_LOCAL_ONLY);
        }

        return false;
    }

    private boolean isImagesOnlyRequested() {
        String type = getIntent().getType();
        if (type != null) {
            return type.startsWith("image/");
        }

        return false;
    }

    private boolean isVideosOnlyRequested() {
        String type = getIntent().getType();
        if (type != null) {
            return type.startsWith("video/");
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_get_content_from, menu);

        // In single-select mode a tap returns the item at once, so the Done action is hidden.
        if (!isMultiSelectRequested()) {
            menu.findItem(R.id.menuid_get_content_from_source_done).setVisible(false);
        }

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuid_get_content_from_source_done:
                onDonePressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Gathers the selected ids from every registered tab and looks each one up in that tab's
     * plugin metadata table; ids with no tuple are skipped, and the resulting list, even if empty,
     * goes to prepareItemsContent.
     */
    private void onDonePressed() {
        List<TupleAndPlugin> items = new ArrayList<>();

        for(GetContentFromThumbnailsGridView frament : mFragments.values()) {
            for(Long itemId : frament.getController().getSelectedItemsIds()) {
                Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, frament.getRefreshablePlugin().getMetadataTable());

                if(item != null) {
                    items.add(new TupleAndPlugin().withTuple(item).andPlugin(frament.getRefreshablePlugin()));
                }
            }
        }

        prepareItemsContent(items);
    }

    /**
     * Returns a lone URI in the intent's data only when single selection was requested. Otherwise
     * it builds a ClipData, creating it from the first URI and appending the rest; for example,
     * three URIs in multi-select mode give a three-item ClipData and no data URI. The ClipData is
     * attached only on API 16 and above.
     */
    private void setResultAndFinish(List<Uri> uris) {
        Intent resultIntent = new Intent();

        if (uris.size() == 1 && !isMultiSelectRequested()) {
            resultIntent.setData(uris.get(0));
        } else {
            ClipData clipData = null;
            for (Uri uri : uris) {
                if (clipData == null) {
                    clipData = ClipData.newRawUri(null, uri);
                } else {
                    clipData.addItem(new ClipData.Item(uri));
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                resultIntent.setClipData(clipData);
            }
        }

        // Grants the caller read access to the returned content URIs, which it needs to open them.
        resultIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(RESULT_OK, resultIntent);

        finish();
    }

    /**
     * Stops when remote-only items cannot be fetched for lack of a connection. Otherwise it hands
     * the work to the bandwidth saver controller, whose continuation starts
     * PrepareContentAsyncTask.
     */
    private void prepareItemsContent(final List<TupleAndPlugin> items) {
        boolean unableToProceed = handleItemsRemoteAndNoConnection(items);

        if (!unableToProceed) {
            BandwidthSaverController bandwidthSaverController = Controller.getInstance().getBandwidthSaverController();
            bandwidthSaverController.performTaskUnderBandwidthSaverControl(this, new BandwidthSaverController.ContinueTask() {
                @Override
                public void run(boolean bwsCheckWasNeeded) {
                    (new PrepareContentAsyncTask(AndroidGetContentFromScreen.this, items)).execute();
                }

                @Override
                public boolean transfersItemsBiggerThan(long size) {
                    for(TupleAndPlugin item : items) {
                        if(MediaMetadataUtils.isRemoteOnlyItem(item.tuple)) {
                            if(MediaMetadataUtils.getItemSize(item.tuple) > size) {
                                return true;
                            }
                        }
                    }

                    return false;
                }
            }, true, false, false);
        }
    }

    /**
     * Returns true when the screen cannot proceed. Because of the short-circuit, connectivity is
     * checked, and its message shown, only when at least one item is remote-only.
     */
    private boolean handleItemsRemoteAndNoConnection(List<TupleAndPlugin> items) {
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();

        return areItemsRemote(items) && !displayManager.isConnectionAvailableOrDisplayMessage();
    }

    private boolean areItemsRemote(List<TupleAndPlugin> items) {
        for(TupleAndPlugin item : items) {
            if (MediaMetadataUtils.isRemoteOnlyItem(item.tuple)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Pictures may resolve to a preview file when the full item is not local, while other types
     * need the item's own path. An empty or null path gives null, which makes prepareUri download
     * the item.
     */
    private Uri getItemUri(Tuple item) {
        String localPath;

        if (MediaMetadataUtils.getMediaMetadataType(item).equals("picture")) {
            localPath = MediaMetadataUtils.getItemOrPreviewPath(item);
        } else {
            localPath = MediaMetadataUtils.getItemPath(item);
        }

        Uri fileUri = null;
        if (StringUtil.isNotNullNorEmpty(localPath)) {
            File localFile = new File(localPath);
            fileUri = getFileUri(localFile);
        }

        return fileUri;
    }

    /**
     * Returns null for a missing file. Otherwise it tries FileProvider first, which throws for
     * files outside its configured paths, and then falls back to a content URI from
     * AndroidMediaUtils.
     */
    private Uri getFileUri(File file) {
        Uri fileUri = null;

        if (file.exists()) {
            try {
                fileUri = FileProvider.getUriForFile(getApplicationContext(),
                                                     PlatformEnvironmentImpl.getFileProviderAuthorityString(),
                                                     file);
            }catch (Exception e){
                final Exception ex =e;
                Log.info(TAG_LOG, () -> "unable to resolve uri for a file using file provider, got exception " + ex + " " + ex.getMessage() + ", trying using the contentprovider ");
                fileUri = AndroidMediaUtils.getContentUri(file, getApplicationContext());
            }
        }
        return fileUri;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.GET_CONTENT_FROM_SCREEN_ID;
    }

    /**
     * Controller for the picking grids: a tap selects items instead of opening them, and the
     * action bar title counts selections across all tabs.
     */
    public static class GetContentFromThumbnailsGridViewController extends AndroidChronologicalFullViewController {

        private final GetContentFromThumbnailsGridView getContentFromThumbnailsGridView;

        public GetContentFromThumbnailsGridViewController(FullSourceView view, Controller controller) {
            super(view, controller);

            getContentFromThumbnailsGridView = (GetContentFromThumbnailsGridView) view;
        }

        @Override
        public void onThumbnailClicked(ThumbnailView tv) {
            // The listener is set only in single-select mode, so there a tap also starts returning
            // the item.
            if (getContentFromThumbnailsGridView.getOnItemSelectedListener() != null) {
                getContentFromThumbnailsGridView.getOnItemSelectedListener().onItemSelected(tv.getItemId());
            }

            // An unselected thumbnail goes through the long-click path so that a plain tap selects
            // it; a tap on a selected one falls through to the base click handling.
            if(!isItemSelected(tv.getItemId())) {
                onThumbnailLongClicked(tv);
            } else {
                super.onThumbnailClicked(tv);
            }
        }

        @Override
        protected void onEnterMultiSelectMode() {
            ((Fragment)view).getActivity().supportInvalidateOptionsMenu();
        }

        @Override
        protected void onExitMultiSelectMode() {
            super.onExitMultiSelectMode();

            ((Fragment)view).getActivity().supportInvalidateOptionsMenu();
        }

        @Override
        protected String computeActionBarTitle() {
            // Counts selections across every tab, not just this one. For example, two gallery
            // items and one docs item replace "${N}" with "3"; with zero selected, the singular or
            // plural prompt is chosen by isSingleItemSelected.
            int selectedItems = ((AndroidGetContentFromScreen)getContentFromThumbnailsGridView.getContainerActivity()).getTotalSelectedItemsCount();

            String zeroItemsSelectedString;
            if (isSingleItemSelected) {
                zeroItemsSelectedString = localization.getLanguage("actionbar_select_item");
            }else{
                zeroItemsSelectedString = localization.getLanguage("actionbar_select_items");
            }
            String nItemsSelectedString = localization.getLanguage("actionbar_items_selected");
            nItemsSelectedString = StringUtil.replaceAll(nItemsSelectedString, "${N}", Integer.toString(selectedItems));
            return selectedItems > 0 ? nItemsSelectedString : zeroItemsSelectedString;
        }
    }

    /**
     * Base tab fragment. It adds a search field to the options menu and picks its empty view from
     * the current search, refresh and source state.
     */
    public static class GetContentFromThumbnailsGridView extends AndroidChronologicalSourceView {
        private OnItemSelectedListener onItemSelectedListener;

        public GetContentFromThumbnailsGridView() {
            // Needed for onCreateOptionsMenu to be called, so the search item appears.
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);

            inflater.inflate(R.menu.menu_get_content_from_fragment, menu);

            MenuItem searchMenuItem = menu.findItem(R.id.menuid_search);
            if(searchMenuItem != null) {
                SearchView searchBar = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                setupSearchBar(searchBar);
            }
        }

        public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
            this.onItemSelectedListener = onItemSelectedListener;
        }

        public OnItemSelectedListener getOnItemSelectedListener() {
            return onItemSelectedListener;
        }

        @Override
        protected FullSourceViewController createController() {
            return new GetContentFromThumbnailsGridViewController(this, Controller.getInstance());
        }

        @Override
        protected void inflateEmptyView(ViewGroup parent) {
            // A search filter takes precedence over a running refresh, and the plain empty view,
            // titled per source, is used only when neither applies.
            if (getController().isFilteredBySearch()) {
                inflateSearchEmptyView(parent);
            } else if (controller.getRefreshTrigger().isRefreshInProgress()) {
                inflateLoadingEmptyView(localization.getLanguage("loading_string"),
                        getDefaultResourceId(),
                        parent);
            } else {
                inflateSimpleEmptyView(getEmptyViewTitle(),
                                       "",
                                       getDefaultResourceId(),
                                       parent);
                // Tags the plain empty view so it can be told apart from the search and loading
                // variants.
                parent.setTag(NORMAL_EMPTY_VIEW_TAG);
            }
        }

        private String getEmptyViewTitle() {
            return localization.getLanguageWithSource("get_content_empty_page", refreshablePlugin.getTag());
        }

        private void setupSearchBar(SearchView searchBar) {
            if (searchBar != null) {
                String searchHint = Controller.getInstance().getLocalization().getLanguage("search_hint");
                // The hint's "${SOURCE}" placeholder is replaced by the plugin label with first
                // letters capitalized.
                searchHint = searchHint.replace("${SOURCE}", StringUtil.capitalizeFirsts(refreshablePlugin.getLabel()));
                searchBar.setQueryHint(searchHint);
                // Query changes pass through DelayedOnQueryTextListener; submit returns false,
                // leaving it to the SearchView's default handling.
                searchBar.setOnQueryTextListener(new DelayedOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(final String newText) {

                        // Post filtering in UI thread queue
                        Activity containerActivity = getContainerActivity();

                        // Filtering is posted to the UI thread, and skipped when there is no
                        // container activity or no controller.
                        if (containerActivity != null) {
                            containerActivity.runOnUiThread(() -> {
                                if (getController() != null) {
                                    getController().filter(newText);
                                }
                            });
                        }

                        return true;
                    }

                }));
            }
        }
    }

    public static class GalleryFragment extends GetContentFromThumbnailsGridView {
        public GalleryFragment() {
            super();

            // Binds this tab to the gallery plugin; its id becomes the tab's key in mFragments.
            setRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
        }

        @Override
        public ThumbnailsGridView.LayoutType getLayoutType() {
            return ThumbnailsGridView.LayoutType.Grid;
        }
    }

    public static class DocsFragment extends GetContentFromThumbnailsGridView {
        public DocsFragment() {
            super();

            // Binds this tab to the files plugin and shows its items as a list rather than a grid.
            setRefreshablePlugin(RefreshablePluginManager.FILES_ID);
        }

        @Override
        public ThumbnailsGridView.LayoutType getLayoutType() {
            return ThumbnailsGridView.LayoutType.List;
        }
    }

    /**
     * Two fixed pages: position 0 is an unfiltered gallery and position 1 is docs; other positions
     * yield null.
     */
    private class GalleryAndDocsPagerAdapter extends FragmentPagerAdapter {

        public GalleryAndDocsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            GetContentFromThumbnailsGridView view = null;

            switch (position) {
                case 0:
                    view = setupGalleryTab(null);
                    break;

                case 1:
                    view = setupDocsTab();
                    break;
            }

            return view;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter reuses a fragment already held by the FragmentManager, for
            // example after recreation, and calls getItem only when none exists. Registering here
            // keeps mFragments and the selection listener on the live instance.
            GetContentFromThumbnailsGridView fragment = (GetContentFromThumbnailsGridView) super.instantiateItem(container, position);
            registerTabFragment(fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;

            switch (position) {
                case 0:
                    title = getLocalization().getLanguage("sourcepagerview_gallery");
                    break;
                case 1:
                    title = getLocalization().getLanguage("sourcepagerview_docs");
                    break;
            }

            return title;
        }
    }

    /**
     * Single gallery page whose fragment gets the media type filter given by a subclass.
     */
    private abstract class BasicGalleryPagerAdapter extends FragmentPagerAdapter {

        private final String mediaType;

        public BasicGalleryPagerAdapter(FragmentManager fm, String mediaType) {
            super(fm);

            this.mediaType = mediaType;
        }

        @Override
        public Fragment getItem(int position) {
            GetContentFromThumbnailsGridView view = null;

            switch (position) {
                case 0:
                    view = setupGalleryTab(mediaType);
                    break;
            }

            return view;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            GetContentFromThumbnailsGridView fragment = (GetContentFromThumbnailsGridView) super.instantiateItem(container, position);
            registerTabFragment(fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;

            switch (position) {
                case 0:
                    title = getLocalization().getLanguage("sourcepagerview_gallery");
                    break;
            }

            return title;
        }
    }

    private class PicturesPagerAdapter extends BasicGalleryPagerAdapter {
        public PicturesPagerAdapter(FragmentManager fm) {
            // Uses the "picture" type string that getItemUri and createItemDownloader compare
            // against.
            super(fm, "picture");
        }
    }

    private class VideosPagerAdapter extends BasicGalleryPagerAdapter {
        public VideosPagerAdapter(FragmentManager fm) {
            super(fm, "video");
        }
    }

    private GetContentFromThumbnailsGridView setupGalleryTab(String mediaType) {
        GalleryFragment fragment = new GalleryFragment();

        configureTabFragment(fragment, mediaType);

        return fragment;
    }

    private GetContentFromThumbnailsGridView setupDocsTab() {
        DocsFragment fragment = new DocsFragment();

        configureTabFragment(fragment, null);

        return fragment;
    }

    /**
     * Every tab gets the selection mode from the intent, hidden multi-select and cast menu items,
     * and arguments carrying the local-only flag plus an optional media type; it is then
     * registered.
     */
    private void configureTabFragment(final GetContentFromThumbnailsGridView fragment, final String filteredMediaType) {
        fragment.setIsSingleItemSelected(!isMultiSelectRequested());
        fragment.setMultiSelectMenuVisibility(false);
        fragment.setMenuCastVisibility(false);

        Bundle args = new Bundle();
        args.putBoolean("EXTRA_FILTER_BY_LOCAL_ONLY", true);
        args.putBoolean("EXTRA_FILTER_BY_LOCAL_ONLY", isLocalOnlyRequested());

        if(filteredMediaType != null) {
            args.putString("EXTRA_FILTER_BY_MEDIA_TYPE", filteredMediaType);
        }

        fragment.setArguments(args);

        registerTabFragment(fragment);
    }

    private void registerTabFragment(final GetContentFromThumbnailsGridView fragment) {
        RefreshablePlugin refreshablePlugin = fragment.getRefreshablePlugin();

        if(!isMultiSelectRequested()) {
            // In single-select mode a tap resolves the item in this tab's plugin table and
            // prepares just that item; multi-select tabs get no listener and wait for Done.
            fragment.setOnItemSelectedListener(itemId -> {
                Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, refreshablePlugin.getMetadataTable());
                if(item != null) {
                    TupleAndPlugin tupleAndPlugin = new TupleAndPlugin().withTuple(item).andPlugin(refreshablePlugin);

                    prepareItemsContent(Arrays.asList(tupleAndPlugin));
                }
            });
        }

        // Keyed by plugin id, so the gallery and docs tabs never overwrite each other, while a
        // re-created tab replaces its predecessor.
        mFragments.put(refreshablePlugin.getId(), fragment);
    }

    /**
     * Pairs an item's metadata with the plugin it came from; the plugin's sync source is what
     * downloads the item if it is not local.
     */
    private static class TupleAndPlugin {
        Tuple tuple;
        RefreshablePlugin plugin;

        TupleAndPlugin withTuple(Tuple tuple) {
            this.tuple = tuple;
            return this;
        }

        TupleAndPlugin andPlugin(RefreshablePlugin plugin) {
            this.plugin = plugin;
            return this;
        }
    }

    private Localization getLocalization() {
        return Controller.getInstance().getLocalization();
    }

    /**
     * Sums the selected counts over every registered tab.
     */
    public int getTotalSelectedItemsCount() {
        int count = 0;

        for(GetContentFromThumbnailsGridView fragment: mFragments.values()) {
            count += fragment.getController().getSelectedItemsCount();
        }

        return count;
    }

    interface OnItemSelectedListener {
        void onItemSelected(Long itemId);
    }

    /**
     * Resolves each item to a URI off the UI thread and shows a cancelable progress dialog whose
     * maximum is the item count. The result is all or nothing: for three items where the second
     * fails, two URIs come back, the failure message is shown, and the screen stays open.
     */
    class PrepareContentAsyncTask extends AsyncTask<Void, Integer, List<Uri>> {
        final Screen screen;
        final List<TupleAndPlugin> items;
        final DisplayManager displayManager;
        final Localization localization;
        DialogManager.ProgressDialogHandler dialogHandler;

        public PrepareContentAsyncTask(Screen screen, List<TupleAndPlugin> items) {
            this.screen = screen;
            this.items = items;
            this.displayManager = Controller.getInstance().getDisplayManager();
            this.localization = Controller.getInstance().getLocalization();
        }

        @Override
        protected void onPreExecute() {
            DialogManager dm = PlatformFactory.getDialogManager();
            String message = localization.getLanguage("get_content_preparing_message");

            DialogManager.ProgressDialogConfig progressDialogConfig = new DialogManager.ProgressDialogConfig();
            progressDialogConfig.indeterminate = false;
            progressDialogConfig.maxValue = items.size();
            progressDialogConfig.message = message;
            // Cancelling the dialog cancels the task with interruption; a cancelled AsyncTask
            // calls onCancelled instead of onPostExecute, so no result is set.
            progressDialogConfig.cancelActionRunnable = () -> cancel(true);
            progressDialogConfig.cancelable = true;

            dialogHandler = dm.showProgressDialog(screen, progressDialogConfig);
        }

        @Override
        protected List<Uri> doInBackground(Void... voids) {
            List<Uri> uris = new ArrayList<>(items.size());

            // Items are handled one after another, each trying a local file first and a download
            // second.
            for(int i = 0; i < items.size(); ++i) {
                TupleAndPlugin tupleAndPlugin = items.get(i);

                Uri uri = prepareUri(tupleAndPlugin);
                if(uri != null) {
                    uris.add(uri);
                    publishProgress(i + 1);
                }
            }

            return uris;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // progress[0] is the one-based index of the item just resolved.
            dialogHandler.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(List<Uri> uris) {
            dialogHandler.dismiss();

            // Any item without a URI fails the whole request rather than returning a partial
            // result.
            if(uris.size() != items.size()) {
                displayManager.showMessage(localization.getLanguage("get_content_preparing_failed_message"));
            } else {
                AndroidGetContentFromScreen.this.setResultAndFinish(uris);
            }
        }

        private Uri prepareUri(TupleAndPlugin item) {
            Uri uri = AndroidGetContentFromScreen.this.getItemUri(item.tuple);

            if(uri == null) {
                uri = downloadItem(item);
            }

            return uri;
        }

        /**
         * Blocks the background thread while downloading; a null or empty returned path maps to
         * null, and a downloaded file goes through getFileUri.
         */
        private Uri downloadItem(TupleAndPlugin item) {
            Log.info(TAG_LOG, "downloading item "+item);
            ItemDownloader itemDownloader = createItemDownloader(item);
            String downloadedPath = itemDownloader.download();

            return StringUtil.isNotNullNorEmpty(downloadedPath) ? AndroidGetContentFromScreen.this.getFileUri(new File(downloadedPath)) : null;
        }

        private ItemDownloader createItemDownloader(TupleAndPlugin item) {
            // The cast requires the plugin's sync source to be a GallavioMediaSyncSource; any
            // other source throws on the background thread.
            GallavioMediaSyncSource source = (GallavioMediaSyncSource)item.plugin.getSyncSource();

            // The downloader depends on the media type: videos go through transcoding, pictures
            // fetch a preview, and any other type fetches the full item. Each one writes into its
            // type's local default directory.
            MediaTypePlugin plugin = MediaTypePluginManager.getMediaTypePlugin(MediaMetadataUtils.getMediaMetadataType(item.tuple));
            String mediaType = plugin.getMediaType();

            ItemDownloader itemDownloader;

            switch (mediaType) {
                case "video":
                    itemDownloader = new TranscodedItemDownloader(item.tuple,
                                                                  source.getMetadataTable(),
                                                                  source.getTempDataDirectory(),
                                                                  getTargetDirectory(item.tuple).getPath(), source);
                    break;
                case "picture":
                    itemDownloader = new ItemPreviewDownloader(item.tuple,
                                                               source.getMetadataTable(),
                                                               source.getTempDataDirectory(),
                                                               getTargetDirectory(item.tuple).getPath(), source);
                    break;
                default:
                    itemDownloader = new FullItemDownloader(item.tuple,
                                                            source.getMetadataTable(),
                                                            source.getTempDataDirectory(),
                                                            getTargetDirectory(item.tuple).getPath(), source);
                    break;
            }

            return itemDownloader;
        }

        /**
         * Uses the media type plugin's local default directory, creating it first if it is
         * missing.
         */
        private File getTargetDirectory(Tuple metadataItem) {
            MediaTypePlugin plugin = MediaTypePluginManager.getMediaTypePlugin(MediaMetadataUtils.getMediaMetadataType(metadataItem));

            return ensureDirectory(plugin.getLocalDefaultDirectory());
        }

        private File ensureDirectory(File directory) {
            if(!directory.exists()) {
                // The mkdirs result is ignored, so the directory is returned whether or not
                // creation succeeded.
                directory.mkdirs();
            }

            return directory;
        }

    }
}
