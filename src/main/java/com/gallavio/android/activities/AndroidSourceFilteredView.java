/*
 * Reads a source id and optional filter values from the launching intent, looks up the matching
 * refreshable plugin through the app controller, and shows one detailed-source fragment in a
 * one-page ViewPager whose arguments carry those filters. Lifecycle events and the label and
 * artist removal callbacks are forwarded to a SourceFilteredViewController, which is built at the
 * end of onCreate. Results coming back from other screens are handed to the current fragment's
 * controller. When monitoring is enabled and allowed, a session report describes the active
 * filter: the label's type and cloud, the service, or a type derived from the remaining filters.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.gallavio.android.ActivityResultUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.gallery.CustomVerticalRecyclerViewFastScroller;
import com.gallavio.client.controller.AddToLabelHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.controller.SourceFilteredViewController;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SourceFilteredView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.RefreshablePluginView;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.google.android.gms.R;

import java.io.File;
import java.util.HashMap;

/**
 * Showing the screen with contents of a selected media source filtered.
 */
public class AndroidSourceFilteredView extends BasicFragmentActivity implements CustomVerticalRecyclerViewFastScroller.FastScrollerContainer, SourceFilteredView {

    /**
     * Log tag, used only for the debug message about a selected save-to path.
     */
    private static final String TAG_LOG = AndroidSourceFilteredView.class.getSimpleName();
    protected Controller controller;
    protected RefreshablePlugin refreshablePlugin;
    /**
     * Null when the intent has no "_label" extra; getLabelTuple also treats 0 as no label.
     */
    protected Long labelFilter;
    protected String deviceFilter;
    protected String serviceFilter;
    protected String mediaTypeFilter;
    protected ExtensionsFilter fileExtensionFilter;
    /**
     * The flag fields keep their false default unless the matching extra is present.
     */
    protected boolean favoriteSelectionNeeded;
    private boolean filterByShared;
    /**
     * Assigned only at the end of onCreate; onResume, onDestroy and the removal callbacks
     * dereference it.
     */
    protected SourceFilteredViewController sourceFilteredViewController;
    private String artistFilter;
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    protected ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout comes from an overridable method so subclasses can supply their own; it must
        // be set before any findViewById call below.
        setContentView(getSourceFilteredViewResorce());

        // Set up the action bar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final AppInitializer appInitializer = AppInitializer.i(this);
        controller = appInitializer.getController();
        // source data
        Intent intent = getIntent();
        // Falls back to the gallery plugin when "_sourceId" is absent.
        int refreshablePluginId = intent.getIntExtra("_sourceId", RefreshablePluginManager.GALLERY_ID);
        refreshablePlugin = controller.getRefreshablePluginManager().getRefreshablePlugin(refreshablePluginId);

        // extras
        Bundle extras = getIntent().getExtras();
        // Each filter is copied only when its key is present, so absent filters stay null or false
        // and are later left out of the fragment arguments.
        if (extras.containsKey("_label")) {
            labelFilter = extras.getLong("_label");
        }
        if (extras.containsKey("_device")) {
            deviceFilter = extras.getString("_device");
        }
        if (extras.containsKey("_service")) {
            serviceFilter = extras.getString("_service");
        }
        if (extras.containsKey("_mediaType")) {
            mediaTypeFilter = extras.getString("_mediaType");
        }
        if (extras.containsKey("_extensions")) {
            // The extensions filter travels as a Serializable and is cast back here.
            fileExtensionFilter = (ExtensionsFilter) extras.getSerializable("_extensions");
        }
        if (extras.containsKey("_favorite")) {
            favoriteSelectionNeeded = extras.getBoolean("_favorite");
        }

        if (extras.containsKey("_shared")) {
            filterByShared = extras.getBoolean("_shared");
        }

        if (extras.containsKey("_artist")) {
            artistFilter = extras.getString("_artist");
        }

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Create the adapter that will return the fragment of the single page.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(com.gallavio.androidsync.R.id.actsourcefiltered_view_pager);
        // The pager has exactly one page, which getItem builds lazily from the filter fields set
        // above.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Created last because the factory reads controller and refreshablePlugin, which are both
        // resolved earlier in this method.
        sourceFilteredViewController = createViewController();
        sourceFilteredViewController.onCreate();
    }

    /**
     * Factory hook; subclasses can override it to return a different view controller.
     */
    protected SourceFilteredViewController createViewController() {
        return new SourceFilteredViewController(controller, this, refreshablePlugin);
    }

    protected SourceFilteredViewController getViewController() {
        return sourceFilteredViewController;
    }

    @Override
    public void onAllItemsRemovedFromLabel() {
        sourceFilteredViewController.onAllItemsRemovedFromLabel();
    }

    @Override
    public void onAllItemsRemovedFromArtist() {
        sourceFilteredViewController.onAllItemsRemovedFromArtist();
    }

    /**
     * Passes the localized "no_connection_toast" text to the display manager and returns that
     * call's boolean.
     */
    protected boolean hasNetwork() {
        // Show a no connection toast if needed
        return controller.getDisplayManager()
                .isConnectionAvailableOrDisplayMessage(this, controller.getLocalization().getLanguage("no_connection_toast"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes are matched against ScreenID ordinals, so they depend on the enum's
        // declaration order.
        if (requestCode == Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID.ordinal()) {
            if (resultCode == RESULT_OK && data.hasExtra("RESULT_ACCOUNT_DISCONNECTED")) {
                // account disconnected: finish this view
                boolean disconnected = data.getBooleanExtra("RESULT_ACCOUNT_DISCONNECTED", false);
                // The view closes only when the result explicitly reports a disconnected account;
                // a missing or false extra leaves it open.
                if (disconnected) {
                    finish();
                }
            }
        } else if (requestCode == Controller.ScreenID.SEND_ITEM_SCREEN_ID.ordinal()) {
            if (resultCode == RESULT_OK && data.hasExtra("RESULT_ITEMS_SENT")) {
                boolean sent = data.getBooleanExtra("RESULT_ITEMS_SENT", false);
                if (sent) {
                    // After a successful send, any open action mode on the current fragment is
                    // finished to end the multi-item selection.
                    FullSourceView fullSourceView = (FullSourceView) getCurrentRefreshableView();
                    if (fullSourceView != null) {
                        ActionMode am = (ActionMode) fullSourceView.getController().getActionMode();
                        if (am != null) {
                            am.finish();
                        }
                    }
                }
            }
        } else if (requestCode == Controller.ScreenID.SAVE_TO_SCREEN_ID.ordinal()) {
            if (resultCode == RESULT_OK && data.hasExtra("RESULT_PATH_SELECTED")) {
                // The chosen destination arrives as a serialized File.
                File path = (File) data.getSerializableExtra("RESULT_PATH_SELECTED");

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Selected path result: " + path.getPath());
                }
                FullSourceView fullSourceView = (FullSourceView) getCurrentRefreshableView();
                if (fullSourceView != null) {
                    SaveToResultReceiver receiver = fullSourceView.getController().getSaveToResultReceiver();
                    // When the fragment's controller has no save-to receiver, the selected path is
                    // simply ignored.
                    if (receiver != null) {
                        receiver.receiveSaveToResult(path, this);
                    }
                }
            }
        } else if (requestCode == AddToLabelHandler.PICK_LABEL_REQUEST_CODE) {
            // create new label OR select existing label
            if (resultCode == RESULT_OK) {
                // existing label selected
                if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                    FullSourceView fullSourceView = (FullSourceView) getCurrentRefreshableView();

                    if (fullSourceView != null) {
                        ActionMode actionMode = (ActionMode) fullSourceView.getController().getActionMode();
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        // Items are added only when the current fragment exists; with a null
                        // fragment the picked label is dropped.
                        ActivityResultUtils.addItemsToLabelWithDataFromExtra(data, (Screen)getUiScreen(), controller);
                    }
                }
                // create label selected
                else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                    FullSourceView fullSourceView = (FullSourceView) getCurrentRefreshableView();

                    if (fullSourceView != null) {
                        ActionMode actionMode = (ActionMode) fullSourceView.getController().getActionMode();
                        if (actionMode != null) {
                            actionMode.finish();

                        }
                        ActivityResultUtils.createNewLabelWithDataFromExtra(data, (Screen)getUiScreen(), controller);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sourceFilteredViewController.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sourceFilteredViewController.onDestroy();
    }

    @Override
    protected void reportSessionToMonitor(Activity activity) {
        // Avoid report data if monitor is not enabled on config
        final Controller controller = AppInitializer.i(this).getController();
        // Reporting is skipped when there is no controller, when monitoring is disabled or not
        // allowed by the user, or when no plugin was resolved.
        if (controller == null || !controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation() || refreshablePlugin == null) {
            return;
        }
        // data
        Tuple tuple = getLabelTuple();
        HashMap<String, String> extras = new HashMap<String, String>();

        // The ITEM extra is always set, from the plugin tag localized under the "monitor_tag_name"
        // source.
        extras.put(MonitorReporterUtils.Extra.ITEM.toString(),
                controller.getLocalization().getLanguageWithSource("monitor_tag_name", refreshablePlugin.getTag()));
        if (tuple != null) {
            extras = populateExtrasForLabels(tuple, extras);
        } else if (serviceFilter != null) {
            extras.put(MonitorReporterUtils.Extra.CLOUD.toString(), serviceFilter);
        } else {
            extras.put(MonitorReporterUtils.Extra.TYPE.toString(), controller.getLocalization().getLanguageWithSource("monitor_tag_name", getTypeForReport()));
        }

        controller.getMonitor().onActivityResumed((Screen)getUiScreen(), extras);
    }

    private HashMap<String, String> populateExtrasForLabels(Tuple tuple, HashMap<String, String> extras) {
        // The type extra is added first, then the cloud extra; both helpers change the given map
        // and return it.
        return populateCloudExtraForLabel(tuple, populateTypeExtraForLabel(tuple, extras));
    }

    private HashMap<String, String> populateTypeExtraForLabel(Tuple tuple, HashMap<String, String> extras) {
        // Reads the label's raw "origin" column; getColIndexOrThrow throws when that column is
        // missing from the tuple.
        String ret = tuple.getStringField(tuple.getColIndexOrThrow("origin"));
        try {
            Labels.Origin origin = Labels.Origin.from(ret);

            // Maps the origin to a localization key, e.g. TAGGED gives "monitor_tag_types_theme",
            // and a DEFAULT label in the "music" plugin gives "monitor_tag_types_playlist".
            switch (origin) {
                case TAGGED:
                    ret = "monitor_tag_types_theme";
                    break;
                case GEOLOCALIZED:
                    ret = "monitor_tag_types_place";
                    break;
                case EVENT:
                    ret = "monitor_tag_types_event";
                    break;
                case FLASHBACK:
                    ret = "monitor_tag_types_flashback";
                    break;
                case SHARED:
                    ret = "monitor_tag_types_shared";
                    break;
                case DEFAULT:
                    // For a DEFAULT origin whose plugin tag is none of the three listed, ret keeps
                    // the raw origin string.
                    switch (refreshablePlugin.getTag()) {
                        case "gallery":
                            ret = "monitor_tag_types_album";
                            break;
                        case "files":
                            ret = "monitor_tag_types_set";
                            break;
                        case "music":
                            ret = "monitor_tag_types_playlist";
                            break;
                    }
                    break;
            }
        } catch (Labels.Origin.InvalidOriginException e) {

        }
        // If the origin string is not recognized, the raw column value itself is used as the
        // localization key.
        extras.put(MonitorReporterUtils.Extra.TYPE.toString(), controller.getLocalization().getLanguage(ret));
        return extras;
    }

    private HashMap<String, String> populateCloudExtraForLabel(Tuple tuple, HashMap<String, String> extras) {
        // The cloud value is parsed as a label origin, and the CLOUD extra is added only when it
        // parses to DEFAULT.
        String ret = MonitorReporterUtils.getItemCloud(tuple);
        try {
            Labels.Origin origin = Labels.Origin.from(ret);

            if (origin.equals(Labels.Origin.DEFAULT)) {
                // The extra stores the origin's toString form, not the raw column value.
                extras.put(MonitorReporterUtils.Extra.CLOUD.toString(), origin.toString());
            }
        } catch (Labels.Origin.InvalidOriginException e) {

        }

        return extras;
    }

    /**
     * The first matching filter wins, in this order: device, media type, extension, favorite,
     * shared. With none of them set, an empty string is returned.
     */
    private String getTypeForReport() {
        String ret = "";
        if (deviceFilter != null) {
            ret = controller.getLocalization().getLanguage("monitor_tag_types_device");
        } else if (mediaTypeFilter != null) {
            // The media type and extension name are returned unlocalized; the caller passes
            // whatever is returned as a key to getLanguageWithSource.
            ret = mediaTypeFilter;
        } else if (fileExtensionFilter != null) {
            ret = fileExtensionFilter.getVisibleName();
        } else if (favoriteSelectionNeeded) {
            ret = controller.getLocalization().getLanguage("monitor_tag_types_favorite");
        } else if (filterByShared) {
            ret = controller.getLocalization().getLanguage("monitor_tag_types_shared");
        }

        return ret;
    }

    protected Tuple getLabelTuple() {
        Tuple tuple = null;
        // A null or zero label id yields no tuple, so the report falls through to the service or
        // type branches.
        if (labelFilter != null && labelFilter != 0) {
            tuple = MediaMetadataUtils.retrieveItemTuple(labelFilter, controller.getLabels().getTable());
        }
        return tuple;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(com.gallavio.androidsync.R.menu.menu_sourcefilteredview, menu);
        return true;
    }

    @Nullable
    protected Label getLabelFilter() {
        // Builds a new Labels instance on each call and returns null when no label filter was
        // passed.
        return labelFilter == null ? null : new Labels().getLabel(labelFilter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the three handled items; anything else is delegated to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button behaves like the back button
                onBackPressed();
                break;
            case com.gallavio.androidsync.R.id.menu_label_rename:
                // Rename is given the gallery plugin fetched from the Controller singleton, not
                // the plugin resolved in onCreate.
                LabelActionsHandler.promptLabelNewNameAndRename(this, getLabelFilter(), Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID));
                break;
            case com.gallavio.androidsync.R.id.menu_label_delete:
                // Deletes the label being viewed, passing null as the second argument.
                LabelActionsHandler.removeLabel(getLabelFilter(), null);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        RefreshablePluginView refreshablePluginView = getCurrentRefreshableView();
        // The fragment gets first chance at back; the activity closes only when there is no
        // fragment or the fragment does not consume the event.
        boolean closeView = refreshablePluginView == null || !refreshablePluginView.onBackPressed();
        if (closeView) {
            super.onBackPressed();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID;
    }

    @Override
    public RefreshablePluginView getCurrentRefreshableView() {
        // Returns null until the adapter's getItem(0) has created the fragment.
        return (RefreshablePluginView) mSectionsPagerAdapter.getFragment();
    }

    @Override
    public FullSourceView getCurrentFullSourceVIew() {
        // Same cached fragment as getCurrentRefreshableView, cast to the full-source view
        // interface.
        return (FullSourceView) mSectionsPagerAdapter.getFragment();
    }

    /**
     * Intentionally empty here; subclasses may override.
     */
    @Override
    public void reloadOptionsMenu() {
        // nothing yet
    }

    @Override
    public View getBottomBarView() {
        // This screen has no bottom bar.
        return null;
    }

    @Override
    public View getToolbarView() {
        // The same toolbar that onCreate installs as the support action bar.
        return findViewById(R.id.toolbar);
    }

    @Override
    public void updateBottomAndTabsBar(boolean isVisible, boolean shouldUpdateAppBar) {
        // nothing yet
    }

    /**
     * Default layout for this screen; subclasses can return another layout that has the same
     * toolbar and pager ids.
     */
    protected int getSourceFilteredViewResorce() {
        return com.gallavio.androidsync.R.layout.actsourcefilteredview;
    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds the only page's fragment, created at most once per adapter.
         */
        private Fragment fragment;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getFragment() {
            return this.fragment;
        }

        @Override
        public Fragment getItem(int position) {

            switch(position) {
                case 0:
                    // The cache check means the plugin widget and its argument bundle are built
                    // only on the first request.
                    if (this.fragment == null) {
                        // The plugin's detailed widget must be an AndroidFullSourceView, or this
                        // cast fails.
                        AndroidFullSourceView fragment = (AndroidFullSourceView) refreshablePlugin.createSourceDetailedWidget();

                        Bundle bundle = new Bundle();
                        // Intent keys are renamed for the fragment, e.g. "_label" becomes
                        // "EXTRA_FILTER_BY_LABEL" and "_extensions" becomes "FILTER_BY_EXTENSION".
                        if (labelFilter != null) {
                            bundle.putLong("EXTRA_FILTER_BY_LABEL", labelFilter);
                        }
                        if (deviceFilter != null) {
                            bundle.putString("EXTRA_FILTER_BY_DEVICE", deviceFilter);
                        }
                        if (serviceFilter != null) {
                            bundle.putString("EXTRA_FILTER_BY_SERVICE", serviceFilter);
                        }
                        if (mediaTypeFilter != null) {
                            bundle.putString("EXTRA_FILTER_BY_MEDIA_TYPE", mediaTypeFilter);
                        }
                        if (fileExtensionFilter != null) {
                            bundle.putSerializable("FILTER_BY_EXTENSION", fileExtensionFilter);
                        }
                        if (artistFilter != null) {
                            // The artist string is stored with putSerializable, which a String
                            // satisfies.
                            bundle.putSerializable("EXTRA_FILTER_BY_ARTIST", artistFilter);
                        }
                        if (favoriteSelectionNeeded) {
                            // Boolean filters are added only when true, so the fragment sees a
                            // missing key for false.
                            bundle.putBoolean("EXTRA_FILTER_BY_FAVORITE", true);
                        }
                        if (filterByShared) {
                            bundle.putBoolean("EXTRA_FILTER_BY_SHARED", true);
                        }
                        fragment.setArguments(bundle);
                        this.fragment = fragment;
                    }
                    return this.fragment;
            }
            // Any position other than 0 yields null; with a count of 1, the pager asks only for
            // position 0.
            return null;
        }

        /**
         * Fixes the pager at one page, matching the single case handled in getItem.
         */
        @Override
        public int getCount() {
            //only 1 fragment returned by the adapter
            return 1;
        }
    }
}
