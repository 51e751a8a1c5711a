/*
 * Shows one source's media collection as a single recycler list that joins a folders section and a
 * media section. onCreate gets the app-wide controller, and onCreateView turns fragment arguments
 * into filters on the view controller. createRVAdapter wraps a media adapter (mosaic, grid or list
 * by layout type) and a folders adapter in one wrapper, with both sections starting inactive. The
 * controller then pushes cursors and section switches through methods that post their work to the
 * UI thread, where it checks for adapters that onDestroy has nulled. Filter state drives menu
 * visibility and the empty placeholder, and setRefreshablePlugin must run before adapter, menu or
 * placeholder code, which dereference the plugins it sets.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.adapter.CursorRVAdapter;
import com.gallavio.android.activities.adapter.FoldersRVAdapter;
import com.gallavio.android.activities.adapter.GridMediaMetadataRVAdapter;
import com.gallavio.android.activities.adapter.ListMediaMetadataRVAdapter;
import com.gallavio.android.activities.adapter.MediaMetadataRVAdapter;
import com.gallavio.android.activities.adapter.MosaicMediaMetadataRVAdapter;
import com.gallavio.android.activities.adapter.MultipleRVAdapterWrapper;
import com.gallavio.android.activities.adapter.SectionItem;
import com.gallavio.android.activities.adapter.TimelineSection;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.HashMap;

/**
 * This class implements the view for a full source media collection. The way
 * media items and folders can be shown is left to subclasses.
 */
public abstract class AndroidFullSourceView extends AndroidThumbnailsGridView implements FullSourceView {

    /**
     * Log tag built from the simple class name and used by every log call here.
     */
    private static final String TAG_LOG = AndroidFullSourceView.class.getSimpleName();

    /**
     * Argument keys read by handleExtras. Each key that is present adds one filter to the view
     * controller, and FILTER_BY_EXTENSION is used the same way despite its different prefix.
     */
    public static final String EXTRA_FILTER_BY_LABEL = "EXTRA_FILTER_BY_LABEL";
    public static final String EXTRA_FILTER_BY_DEVICE = "EXTRA_FILTER_BY_DEVICE";
    public static final String EXTRA_FILTER_BY_SERVICE = "EXTRA_FILTER_BY_SERVICE";
    public static final String EXTRA_FILTER_BY_MEDIA_TYPE = "EXTRA_FILTER_BY_MEDIA_TYPE";
    public static final String EXTRA_FILTER_BY_SEARCH = "EXTRA_FILTER_BY_SEARCH";
    public static final String EXTRA_FILTER_BY_FAVORITE = "EXTRA_FILTER_BY_FAVORITE";
    public static final String EXTRA_FILTER_BY_SHARED = "EXTRA_FILTER_BY_SHARED";
    public static final String EXTRA_FILTER_BY_ARTIST = "EXTRA_FILTER_BY_ARTIST";
    public static final String EXTRA_FILTER_BY_LOCAL_ONLY = "EXTRA_FILTER_BY_LOCAL_ONLY";
    public static final String FILTER_BY_EXTENSION = "FILTER_BY_EXTENSION";

    /**
     * Media adapter built by createRVAdapter. Its concrete class depends on the layout type, and
     * it is nulled in onDestroy so that posted runnables skip it.
     */
    protected CursorRVAdapter metadataRVAdapter;

    /**
     * Folders adapter over the folders plugin's table. It is built with the media adapter and
     * nulled with it in onDestroy.
     */
    protected CursorRVAdapter foldersRVAdapter;

    /**
     * Wrapper returned by createRVAdapter that holds the folders adapter, added first, and then
     * the media adapter. Each section can be switched on or off separately.
     */
    protected MultipleRVAdapterWrapper fulldataAdapter;

    /**
     * App-wide controller from AppInitializer, which is separate from the view controller returned
     * by getController(). reportToMonitor fetches it again if it is still null.
     */
    protected Controller controller;

    /**
     * Folders source from the refreshable plugin manager, set by setRefreshablePlugin and read
     * when the folders adapter is built.
     */
    protected FoldersPlugin foldersPlugin;

    /**
     * Plugin for the shown source, set by setRefreshablePlugin. Adapter creation, menu
     * preparation, placeholder defaults and monitor reports all read it.
     */
    protected RefreshablePlugin refreshablePlugin;

    /**
     * Host activity, kept after the cast in onCreate. The host must be an AppCompatActivity or
     * that cast throws ClassCastException.
     */
    private AppCompatActivity appCompatActivity;

    // Tag of the empty view shown when filtered by root folder
    private final Object ROOT_FOLDER_EMPTY_VIEW_TAG = new Object();

    /** A lock object available to subclasses. */
    protected final Object lock = new Object();

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        // The app-wide controller is fetched before any filters are applied, because handleExtras
        // looks up labels, devices and services through it.
        this.controller = AppInitializer.i(getActivity()).getController();
        appCompatActivity = (AppCompatActivity) getActivity();
        // getActivity() can return null while the fragment is detached, and then the up arrow is
        // simply not set.
        if (appCompatActivity != null) {
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle inState) {
        View view = super.onCreateView(inflater, container, inState);
        // Filters are applied only after the base class has built the view, and each of them goes
        // to the view controller.
        handleExtras();
        return view;
    }

    /**
     * Maps each argument key that is present to one filter call, so several filters can be
     * combined. With no arguments nothing happens. For favorite, shared and local-only, only a
     * true value adds a filter and false adds nothing. Search text is applied last.
     */
    private void handleExtras() {
        // Handle the extras if any
        Bundle extras = getArguments();
        if(extras != null) {
            // If the label is being passed add it as filter
            if (extras.containsKey(EXTRA_FILTER_BY_LABEL)) {
                // The stored long is a label id, resolved through the app controller's labels, and
                // the result is passed to filter unchanged. Device and service ids below are
                // strings resolved the same way.
                getController().filter(this.controller.getLabels().getLabel(extras.getLong(EXTRA_FILTER_BY_LABEL)));
            }
            // If the device is being passed add it as filter
            if (extras.containsKey(EXTRA_FILTER_BY_DEVICE)) {
                getController().filter(this.controller.getDevices().getDevice(extras.getString(EXTRA_FILTER_BY_DEVICE)));
            }
            // If the service is being passed add it as filter
            if (extras.containsKey(EXTRA_FILTER_BY_SERVICE)) {
                getController().filter(this.controller.getExternalServices().getService(extras.getString(EXTRA_FILTER_BY_SERVICE)));
            }
            // If the mediaType is being passed add it as filter
            if (extras.containsKey(EXTRA_FILTER_BY_MEDIA_TYPE)) {
                getController().filterByMediaType(extras.getString(EXTRA_FILTER_BY_MEDIA_TYPE));
            }
            // If the media extension is being passed add it as filter
            if (extras.containsKey(FILTER_BY_EXTENSION)) {
                // The extension filter arrives as a Serializable and must be an ExtensionsFilter
                // for this cast to succeed.
                getController().filter((ExtensionsFilter)extras.getSerializable(FILTER_BY_EXTENSION));
            }
            // If the "Favorite" attribute flag is being passed add it as filter
            if (extras.containsKey(EXTRA_FILTER_BY_FAVORITE)) {
                boolean isFilteredByFavorite = extras.getBoolean(EXTRA_FILTER_BY_FAVORITE);
                if (isFilteredByFavorite) {
                    getController().filterByFavorite(true);
                }
            }
            // If the "Shared" attribute flag is being passed add it as filter
            if (extras.containsKey(EXTRA_FILTER_BY_SHARED)) {
                boolean isFilteredByShare = extras.getBoolean(EXTRA_FILTER_BY_SHARED);
                if (isFilteredByShare) {
                    getController().filterByShared(true);
                }
            }
            // If the Artist string is being passed, add it as filter
            if (extras.containsKey(EXTRA_FILTER_BY_ARTIST)) {
                getController().filterByArtist(extras.getString(EXTRA_FILTER_BY_ARTIST));
            }
            // If the local only filter is being passed, add it as filter
            if (extras.containsKey(EXTRA_FILTER_BY_LOCAL_ONLY)) {
                boolean isFilteredByLocalOnly = extras.getBoolean(EXTRA_FILTER_BY_LOCAL_ONLY);
                if (isFilteredByLocalOnly) {
                    getController().filterByLocalOnly(true);
                }
            }
            // If the search string is being passed add it as filter
            if (extras.containsKey(EXTRA_FILTER_BY_SEARCH)) {
                getController().filter(extras.getString(EXTRA_FILTER_BY_SEARCH));
            }
        }
    }

    @Override
    public void reportSessionToMonitor() {
        // Session reporting goes to the main screen reached through the static Controller
        // instance, not through this view's controller.
        Controller.getInstance().getMainScreenController().getMainScreen().reportSessionToMonitor();
    }

    @Override
    public void reportToMonitor(String tag, HashMap<String,String> extras){
        // The controller is fetched lazily here in case onCreate has not yet set it.
        if(this.controller == null) {
            this.controller = AppInitializer.i(getActivity().getApplicationContext()).getController();
        }
        // An event is sent only when the controller exists and reports that monitoring is enabled
        // and allowed by the user.
        if (this.controller != null && this.controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            getMonitor().sendEvent(tag, extras);
        }
    }

    @Override
    public void reportToMonitor(String tag){
        // Adds an ITEM extra holding the localized name for this plugin's tag, then delegates to
        // the two-argument overload, which performs the permission check.
        HashMap<String,String> extras = new HashMap<String,String>();
        if(this.controller == null) {
            this.controller = AppInitializer.i(getActivity().getApplicationContext()).getController();
        }
        extras.put(MonitorReporterUtils.Extra.ITEM.toString(),
                localization.getLanguageWithSource("monitor_tag_name", refreshablePlugin.getTag()));
        reportToMonitor(tag, extras);
    }
    
    /**
     * Returns the media adapter alone, not the wrapper that also holds folders.
     */
    public RecyclerView.Adapter getMetadataAdapter() {
        return metadataRVAdapter;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if(getController() != null){
            // First of all set the selective upload availability
            boolean multiselectAvailable = !getController().isFilteredByLabel() &&
                    !getController().isFilteredByFolder() &&
                    !getController().isFilteredByRootFolder() &&
                    !getController().isFilteredByDevice() &&
                    !getController().isFilteredByService();

            // Hide the upload option if selective upload is not available
            MenuItem uploadMenuItem = menu.findItem(R.id.menuid_fullsource_upload);
            // Upload is hidden when any label, folder, root-folder, device or service filter is
            // active. This method never makes it visible again.
            if(uploadMenuItem != null) {
                if(!multiselectAvailable) {
                    uploadMenuItem.setVisible(false);
                }
            }
            // Multiselect is not available in the root folder (unless filtered by device)
            // or when there are no items yet
            boolean searchMultiselectAvailable =
                    !getController().isFilteredByRootFolder() || (getController().isFilteredByRootFolder() && getController().isFilteredByDevice());
            // Multiselect is hidden, disabled and greyed in the root folder unless a device filter
            // is also active, and whenever the controller reports no metadata. For example, in the
            // root folder with no device filter, searchMultiselectAvailable is false and the item
            // is hidden.
            MenuItem multiselect = menu.findItem(R.id.menuid_enter_multiselect);
            if (multiselect != null) {
                SpannableString mmTitle = new SpannableString(multiselect.getTitle());
                if (!searchMultiselectAvailable || (getController().getMetadataSize() == 0)) {
                    multiselect.setEnabled(false);
                    multiselect.setVisible(false);
                    mmTitle.setSpan(new ForegroundColorSpan(Color.GRAY), 0, mmTitle.length(), 0);
                }
                // The title is always reassigned, and it carries the grey span only when the item
                // was disabled just above.
                multiselect.setTitle(mmTitle);
            }
            MenuItem viewConnection = menu.findItem(R.id.menuid_viewconnection);
            if (viewConnection != null) {
                // Hide the view connection menu option in the root folder and in any service different than the external one
                if (getController().isFilteredByRootFolder() || !getController().isFilteredByService()) {
                    // The connection item is shown only when a service filter is active and the
                    // root folder filter is not.
                    viewConnection.setVisible(false);
                } else viewConnection.setVisible(true);
            }
            MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item_chromecast);
            // The cast route item follows whether the plugin supports casting items.
            if (mediaRouteMenuItem != null) {
                mediaRouteMenuItem.setVisible(refreshablePlugin.supportsItemCast());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, " Selected menu item " + item.getTitle());
        }
        // The home button always counts as handled, whatever the controller's back handling
        // returns. Unknown ids go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            case R.id.menuid_enter_multiselect: {
                getController().setMultiSelectEnabled(true);
                handled = true;
                break;
            }
            case R.id.menuid_viewconnection: {
                getController().viewConnectionServiceMenuOptionSelected();
                handled = true;
                break;
            }
            default :
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected RecyclerView.Adapter createRVAdapter() {
        // equals is called on the enum constant, so a null layout type falls through to the list
        // adapter, as does any type other than Mosaic or Grid.
        if (ThumbnailsGridView.LayoutType.Mosaic.equals(getLayoutType())) {
            metadataRVAdapter = new MosaicMediaMetadataRVAdapter(
                    MediaTypePluginManager.createThumbnailViewFactoryProvider((Screen)getContainerUiScreen()),
                    getController(), createMetadataSectionFactory(), refreshablePlugin.getUseAsyncMetadataAdapter(),
                    2);
        } else if (ThumbnailsGridView.LayoutType.Grid.equals(getLayoutType())) {
            metadataRVAdapter = new GridMediaMetadataRVAdapter(
                    MediaTypePluginManager.createThumbnailViewFactoryProvider((Screen)getContainerUiScreen()),
                    getController(), createMetadataSectionFactory(), refreshablePlugin.getUseAsyncMetadataAdapter());
        } else {
            metadataRVAdapter = new ListMediaMetadataRVAdapter(
                    MediaTypePluginManager.createThumbnailViewFactoryProvider((Screen)getContainerUiScreen()),
                    getController(), createMetadataSectionFactory(), refreshablePlugin.getUseAsyncMetadataAdapter());
        }
        ((MediaMetadataRVAdapter)metadataRVAdapter).setMetadataTable(getController().getDataTable());
        // The view controller is passed twice to the folders adapter constructor, which builds the
        // adapter over the folders plugin's table.
        foldersRVAdapter = new FoldersRVAdapter(getController(), getController(), foldersPlugin.getFoldersTable());
        fulldataAdapter = new MultipleRVAdapterWrapper();
        fulldataAdapter.addAdapter(foldersRVAdapter);
        fulldataAdapter.addAdapter(metadataRVAdapter);
        // Both sections start inactive, so a newly created list shows nothing until the controller
        // calls setFoldersActive or setMetadataActive.
        fulldataAdapter.setActive(foldersRVAdapter, false);
        fulldataAdapter.setActive(metadataRVAdapter, false);
        return fulldataAdapter;
    }
    
    /**
     * Returns a MetadataSectionFactory based on the ordering criterion used in
     * the metadataTable, or null if there is no ordering criterion.
     */
    protected MediaMetadataRVAdapter.MetadataSectionFactory createMetadataSectionFactory() {
        MediaMetadataRVAdapter.MetadataSectionFactory sectionFactory = null;
        MediaOrderedView orderedView = getController().createMediaOrderedView();
        // Without an ordering criterion the factory stays null and the adapter gets no sections.
        if (orderedView.getMediaOrderingCriterion() != null) {
            String orderColumn = orderedView.getMediaOrderingCriterion().getOrderColumn();
            sectionFactory = createMetadataSectionFactory(orderColumn);
        }
        return sectionFactory;
    }
    
    /**
     * The returned factory reads the order column of each tuple as a long. A null value gives no
     * section, and any other value gives a TimelineSection built from that long.
     * getColIndexOrThrow throws if the column is missing from the tuple.
     */
    private MediaMetadataRVAdapter.MetadataSectionFactory createMetadataSectionFactory(final String columnName) {
        return new MediaMetadataRVAdapter.MetadataSectionFactory() {
            @Override
            public SectionItem.Section createSectionForItem(Tuple item) {
                Long itemDate =
                        item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow(columnName));
                return itemDate != null ? new TimelineSection(localization, itemDate) : null;
            }
        };
    }

    @Override
    public void onDestroy() {
        // Nulling the adapters makes later update and activation runnables skip their work instead
        // of touching released adapters.
        super.onDestroy();
        metadataRVAdapter = null;
        foldersRVAdapter = null;
        fulldataAdapter = null;
    }

    @Override
    public boolean onBackPressed() {
        return getController().backPressed();
    }

    @Override
    public FullSourceViewController getController() {
        // Narrows the base class controller to the full source view controller, which is separate
        // from the app-wide controller field.
        return (FullSourceViewController)super.getController();
    }

    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    @Override
    public void runOnUIThread(Runnable runnable) {
        // Without a container activity the runnable is dropped and never run.
        final Activity activity = getContainerActivity();
        if (activity != null) {
            getContainerActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Looks up the plugin by id and the folders source from the same manager. Subclasses must call
     * this before createRVAdapter, menu preparation or placeholder inflation.
     */
    protected void setRefreshablePlugin(int refreshablePluginId) {
        AppInitializer appInitializer = AppInitializer.i(getContainerActivity());
        RefreshablePluginManager refreshablePluginManager = appInitializer.getRefreshablePluginManager();
        refreshablePlugin = refreshablePluginManager.getRefreshablePlugin(refreshablePluginId);
        foldersPlugin = refreshablePluginManager.getFoldersSource();
    }

    @Override
    protected Object getExpectedEmptyViewTag() {
        // The precedence is search, then root folder, then the active view filter's tag, then the
        // normal tag. For example, a search inside the root folder expects the search tag. A
        // filter with no active view filter keeps the normal tag, which matches the default tag
        // that inflateEmptyView sets.
        Object expectedEmptyViewTag = NORMAL_EMPTY_VIEW_TAG;
        if (getController().isFilteredBySearch()) {
            expectedEmptyViewTag = SEARCH_EMPTY_VIEW_TAG;
        } else if (getController().isFilteredByRootFolder()) {
            expectedEmptyViewTag = ROOT_FOLDER_EMPTY_VIEW_TAG;
        } else if (getController().isFiltered()) {
            final ViewFilter viewFilter = getController().getActiveViewFilter();
            if (viewFilter != null) {
                expectedEmptyViewTag = viewFilter.getViewTag();
            }
        }
        return expectedEmptyViewTag;
    }

    @Override
    protected void inflateEmptyView(ViewGroup container) {
        // Search takes priority over all other filters, as it does in getExpectedEmptyViewTag.
        if (getController().isFilteredBySearch()) {
            inflateSearchEmptyView(container);
        } else {
            String label = getDefaultEmptyViewTitle();
            String text = getDefaultDescription();
            Object emptyViewTag = getDefaultEmptyTag();
            boolean inflateLoadingEmptyView = false;
            int icon = getDefaultResourceId();
            if (getController().isFiltered()) {
                if (getController().isFilteredByRootFolder()) {
                    label = localization.getLanguage("source_placeholder_fullview_device_title");
                    text = localization.getLanguage("source_placeholder_fullview_device_text");
                    // The ${PORTAL_URL} placeholder is replaced with the value that
                    // StringUtil.extractAddressFromUrl derives from the customization's portal URL
                    // and that URL's protocol.
                    text = StringUtil.replaceAll(text, "${PORTAL_URL}", StringUtil.extractAddressFromUrl(
                            customization.getPortalURL(), StringUtil.getProtocolFromUrl(customization.getPortalURL())));
                    emptyViewTag = ROOT_FOLDER_EMPTY_VIEW_TAG;
                } else {
                    final ViewFilter viewFilter = getController().getActiveViewFilter();
                    // With no active view filter, the default title, text, icon and normal tag are
                    // kept.
                    if (viewFilter != null) {
                        label = viewFilter.getTitle(localization);
                        text = viewFilter.getDescription(localization);
                        icon = viewFilter.getResource();
                        emptyViewTag = viewFilter.getViewTag();
                    }
                }
            } else if (controller.getRefreshTrigger().isRefreshInProgress()) {
                label = localization.getLanguage("loading_string");
                inflateLoadingEmptyView = true;
            }
            // The loading placeholder uses only the label and icon, and it leaves the container
            // tag unchanged.
            if (inflateLoadingEmptyView) {
                inflateLoadingEmptyView(label, icon, container);
            } else {
                container.setTag(emptyViewTag);
                inflateSimpleEmptyView(label, text, icon, container);
            }
        }
    }

    protected int getDefaultResourceId() {
        // The customization content for this plugin id is cast to Integer and unboxed, so it must
        // be a non-null Integer resource id.
        int defaultResource = (Integer)customization.getSourcePlaceHolderIcon(refreshablePlugin.getId()).getContent();
        return defaultResource;
    }

    protected String getDefaultEmptyViewTitle() {
        return localization.getLanguageWithSource("source_placeholder_fullview_title", refreshablePlugin.getTag());
    }

    protected String getDefaultDescription() {
        return localization.getLanguageWithSource("source_placeholder_fullview_text", refreshablePlugin.getTag());
    }

    private Object getDefaultEmptyTag() {
        return NORMAL_EMPTY_VIEW_TAG;
    }

    protected void inflateSimpleEmptyView(String label, String text, int icon, ViewGroup container) {
        // The layout is inflated into the container itself, so the lookups below search the newly
        // added views.
        View.inflate(getContainerActivity(), R.layout.vwsourceviewplaceholderbig, container);
        ((TextView) container.findViewById(R.id.sourceviewplaceholder_lblTitle)).setText(label);
        ((TextView) container.findViewById(R.id.sourceviewplaceholder_lblPlaceholder)).setText(text);
        ((ImageView) container.findViewById(R.id.sourceviewplaceholder_imgPlaceholder)).setImageResource(icon);
    }

    protected void inflateLoadingEmptyView(String label, int icon, ViewGroup container) {
        // Unlike the simple placeholder, this one checks each view for null before setting it.
        View.inflate(getContainerActivity(), R.layout.vwsourceviewloadingplaceholder, container);

        TextView txtLabel = ((TextView) container.findViewById(R.id.sourceviewloadingplaceholder_lblTitle));
        if (txtLabel != null) {
            txtLabel.setText(label);
        }
        ImageView imgIcon = ((ImageView) container.findViewById(R.id.sourceviewloadingplaceholder_imgPlaceholder));
        if (imgIcon != null) {
            imgIcon.setImageResource(icon);
        }
    }
    
    //-------------------------------------- FullSourceView methods
    @Override
    public void updateMetadata(Object metadata) {
        // null fails the instanceof test too, so only non-null cursors reach the private overload.
        // Anything else is logged and dropped.
        if(!(metadata instanceof Cursor)) {
            Log.error(TAG_LOG,"Invalid metadata: " + metadata);
        } else {
            updateMetadata((Cursor)metadata);
        }
    }
    
    private void updateMetadata(final Cursor metadata) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateMetadata");
        }
        // A closed cursor is rejected before any work is posted, while other cursors are swapped
        // in on the UI thread.
        if (metadata != null && metadata.isClosed()) {
            Log.error(TAG_LOG, "Metadata cursor is closed, view will not be updated");
        } else {
            runOnUIThread(new Runnable() {
                public void run() {
                    if (metadataRVAdapter != null) {
                        try {
                            // Change the cursor only if it differs, otherwise just refresh
                            boolean shouldChangeCursor = metadataRVAdapter.getCursor() != metadata;
                            if (shouldChangeCursor) {
                                metadataRVAdapter.changeCursor(metadata);
                            } else {
                                metadataRVAdapter.notifyDataSetChanged();
                            }
                        } catch (Throwable t) {
                            // Throwable is caught so that an adapter failure inside the posted
                            // runnable is logged instead of propagating on the UI thread.
                            Log.error(TAG_LOG, "Error while updating metadata", t);
                        }
                    }
                }
            });
        }
    }
    
    @Override
    public void updateFolders(Object folders_) {
        if(!(folders_ instanceof Cursor)) {
            Log.error(TAG_LOG,"Invalid folders: " + folders_);
        } else {
            updateFolders((Cursor)folders_);
        }
    }

    private void updateFolders(final Cursor folders) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateFolders");
        }
        if (folders != null && folders.isClosed()) {
            Log.error(TAG_LOG, "Folders data cursor is closed, view will not be updated");
        } else {
            runOnUIThread(new Runnable() {
                public void run() {
                    if(foldersRVAdapter != null) {
                        try {
                            // The folders cursor is always swapped, but a full refresh is sent
                            // only while the folders section is active.
                            foldersRVAdapter.changeCursor(folders);
                            if (fulldataAdapter.isActive(foldersRVAdapter)) {
                                foldersRVAdapter.notifyDataSetChanged();
                            }
                        } catch (Throwable t) {
                            Log.error(TAG_LOG, "Error while updating folders", t);
                        }
                    }
                }
            });
        }
    }
    
    @Override
    public void setMetadataActive(final boolean active){
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setMetadataActive: " + active);
        }
        // Unlike setFoldersActive, the state is set without comparing it to the current one. The
        // null check covers runnables that run after onDestroy.
        runOnUIThread(new Runnable() {
            public void run() {
                if(fulldataAdapter != null) {
                    fulldataAdapter.setActive(metadataRVAdapter, active);
                }
            }
        });
    }
    
    @Override
    public void setFoldersActive(final boolean active){
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setFoldersActive: " + active);
        }
        // The active state is compared on the UI thread, so nothing is changed when the
        // folders section already has the requested state. The runnable checks for null again
        // because onDestroy may clear the adapters before it runs.
        if(fulldataAdapter != null){
            runOnUIThread(new Runnable() {
                public void run() {
                    if(fulldataAdapter != null && fulldataAdapter.isActive(foldersRVAdapter) != active) {
                        fulldataAdapter.setActive(foldersRVAdapter, active);
                    }
                }
            });
        }
    }
}
