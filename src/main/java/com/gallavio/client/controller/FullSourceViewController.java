package com.gallavio.client.controller;

import android.database.Cursor;

import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.ServiceImportStatusChangedMessage;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.FoldersBusMessage;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.MediaSetView;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.client.source.filters.ViewFilterFactory;
import com.gallavio.client.source.filters.ViewFilterManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FolderViewBinder;
import com.gallavio.client.ui.view.FolderViewFactory;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.OnClickListener;
import com.gallavio.client.ui.view.RefreshablePluginViewContainer;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Abstract controller for the views that show the full content of a refreshable plugin
 */
public abstract class FullSourceViewController extends ThumbnailsGridViewController
        implements FolderViewBinder, FolderViewFactory, BusMessageHandler {

    private static final String TAG_LOG = FullSourceViewController.class.getSimpleName();

    protected static final String LABEL_PICKER_INFO_ITEM_IDS = "label_picker_info_ids";

    /**
     * Narrowed to FullSourceView from the widget given to the constructor, and replaced with the
     * resumed widget in onResume; the refresh methods check it for null before use.
     */
    protected FullSourceView view;

    /**
     * Read from the view in the constructor; every handler, the thumbnails provider and
     * getDataTable depend on it.
     */
    protected RefreshablePlugin refreshablePlugin;

    protected final Vector<Long> selectedCopyrightedItems = new Vector<Long>();

    // Local database of metadata stuff (the items)
    private Cursor metadata;

    // Local database of folders stuff (the folders)
    private Cursor foldersData;

    /**
     * Receives metadata bus messages for the plugin's table and passes them to metadataUpdater,
     * whose runnable calls reloadMetadata; both are created once in registerBusListenerIfNeeded
     * and released in onDestroy.
     */
    private MetadataTableEventHandler metadataTableEventHandler;
    private MetadataTableBasicUpdater metadataUpdater;
    
    /**
     * Receives folder bus messages; foldersUpdater then runs reloadFoldersData.
     */
    private FoldersTableEventHandler foldersTableEventHandler;
    private MetadataTableBasicUpdater foldersUpdater;
    
    /**
     * Receives label membership messages; labelMembershipUpdater reloads only while a label filter
     * is set.
     */
    private LabelMembershipTableEventHandler labelMembershipTableEventHandler;
    private MetadataTableBasicUpdater labelMembershipUpdater;

    /**
     * Refreshes the metadata view when the item player reports a status change for this
     * controller's plugin; it is not registered for SelectiveUploadViewController.
     */
    private ItemPlayerStatusChangeMessageListener itemPlayerStatusChangeListener;

    private final AddToLabelHandler addToLabelHandler;

    private final RemoveFromLabelHandler removeFromLabelHandler;

    private final FamilyHubActionHandler familyHubActionHandler;

    private final SaveItemsHandler saveItemsHandler;

    /**
     * Keeps registerBusListenerIfNeeded idempotent across the constructor and repeated onResume
     * calls; onDestroy resets it.
     */
    private boolean registeredOnBus = false;

    private final Devices devices;

    /**
     * Resolves remote thumbnail and preview paths using the plugin's remote retriever and
     * thumbnail name provider.
     */
    private final ThumbnailsProvider thumbnailsProvider;
    
    /**
     * Holds the current filters by id; createActiveFilter clears the active flags of stored
     * filters before each new active filter is built.
     */
    private ViewFilterManager mViewFilterManager;

    /**
     * Supplied by the subclass through createViewFilterFactory and used by every createFilter
     * call.
     */
    private ViewFilterFactory mViewFilterFactory;
    
    public FullSourceViewController(ThumbnailsGridView view, final Controller controller) {

        super(view, controller);

        // The constructor requires a FullSourceView; any other ThumbnailsGridView fails this cast
        // with ClassCastException.
        this.view = (FullSourceView)view;
        this.controller = controller;

        this.localization = controller.getLocalization();
        this.customization = controller.getCustomization();

        // Must be set before the handlers below, which all receive it, and before bus
        // registration, which reads the plugin's metadata table.
        this.refreshablePlugin = this.view.getRefreshablePlugin();

        this.addToLabelHandler = new AddToLabelHandler(refreshablePlugin, controller);

        this.removeFromLabelHandler = new RemoveFromLabelHandler(refreshablePlugin);

        this.familyHubActionHandler = new FamilyHubActionHandler(controller);

        this.saveItemsHandler = new SaveItemsHandler(refreshablePlugin, controller);

        this.devices = controller.getDevices();

        // The provider is fixed to this plugin's retriever and name provider for the controller's
        // lifetime.
        this.thumbnailsProvider = new ThumbnailsProvider(
                refreshablePlugin.getSapiRemoteItemsRetriever(),
                refreshablePlugin.getThumbnailsNameProvider(), controller);

        setDisplayManager(controller.getDisplayManager());

        // Runs before the filter manager below is assigned; the updater runnables that read
        // filters only run later, when messages arrive.
        registerBusListenerIfNeeded();
        
        mViewFilterManager = new ViewFilterManager();
        // createViewFilterFactory is abstract and called from this constructor, so overrides run
        // before the subclass's own fields are assigned and must not rely on them.
        mViewFilterFactory = createViewFilterFactory();
    }

    public void setDisplayManager(DisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    @Override
    public void initView() {
        view.setMetadataActive(true);
        view.setFoldersActive(false);
        updateView();
    }

    public MediaOrderedView createMediaOrderedView() {
        // An album or highlight label filter selects the label-items variant of the ordered view;
        // any other state uses the plain detailed view.
        return isFilteredByAlbumOrHighlight() ?
            refreshablePlugin.createDetailedMediaOrderedViewForLabelItems(getDataTable()) :
            refreshablePlugin.createDetailedMediaOrderedView(getDataTable());
    }

    @Override
    protected void enterMultiSelectMode() {
        // Folder views are rebound so bindFolderView can disable them while multi-select is on.
        super.enterMultiSelectMode();
        refreshFoldersDataView();
    }

    public Table getDataTable() {
        // The plugin's metadata table, shared by tuple lookups, thumbnail resolution and the
        // metadata bus handler.
        return refreshablePlugin.getMetadataTable();
    }

    @Override
    protected void openItem(Long itemId) {
        // Builds a query that carries every current filter and starts at itemId, so the previewer
        // pages through the same item set the grid shows.
        Previewer previewer = new Previewer(refreshablePlugin, controller);

        // Get the filter 
        ExtensionsFilter extensionsFilter = getFileExtensionFilter();
        
        // Stays null when no extension filter is set, so the query applies no extension
        // restriction.
        String extensionsFilterString = null;
        if (extensionsFilter != null) {
            extensionsFilterString = extensionsFilter.getExtensionsString();
        }
        
        QueryResultProvider qrp = getQueryResultProvider()
            .withFolderFilter(getFolderFilter())
            .withLabelFilter(getLabelFilter())
            .withServiceFilter(getServiceFilter())
            .withMediaTypeFilter(getMediaTypeFilter())
            .withFileExtensionFilter(extensionsFilterString)
            .withFavoriteSelectionNeeded(isFavoriteSelectionNeeded())
            .withSearchByShared(isFilteredByShared())
            .withSearchStringFilter(getSearchFilter(), getFilterFromSearch())
            .atItemId(itemId)
            .withArtist(getArtistFilter());

        // Source view passed to the previewer: -1 not set, 1 main, 2 labels, 3 folders
        int extra_source_view = -1;

        // Order decides the code: an unfiltered view gives 1, a label filter gives 2 even if a
        // folder is also set, a folder filter gives 3, and other filters such as service or media
        // type leave -1.
        if (!isFiltered()) {
            extra_source_view = 1;
        } else if (isFilteredByLabel()) {
            extra_source_view = 2;
        } else if (isFilteredByFolder()) {
            extra_source_view = 3;
        }

        previewer.open(qrp, extra_source_view, view);
    }

    public boolean areAllItemsSelected() {
        // Compares counts only; with nothing shown and nothing selected, 0 equals 0 and the result
        // is true.
        return (getSelectedItemsCount() == getMetadataSize());
    }

    public void onFolderClicked(FolderView fv) {     
        if(Log.isLoggable(Log.TRACE)) {
        Log.trace(TAG_LOG, "onFolderClicked: " + fv.getFolder() + " current device is " + getDeviceFilter());
        }
        // Folder clicks are ignored in multi-select mode, which matches the disabled folder views.
        if(!isMultiSelectEnabled()) {
            Folder f = fv.getFolder();
            // A magic folder is tagged with the current device id, so backPressed and
            // filterOnFirstAvailableParent can later go back up to that device through
            // getDeviceName.
            if (f.getType() == Folders.FOLDER_TYPE_MAGIC && getDeviceFilter() != null) {
                if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "this is a magic folder, setting device name:  " + getDeviceFilter());
                }
                f.setDeviceName(getDeviceFilter().getDeviceId());
            }    
            // filter(Folder) makes the folder the active filter, rebuilds the FolderTree from it
            // and reloads both cursors.
            filter(f);

        }
    }

    @Override
    protected void checkAndSelectItem(ThumbnailView tv) {
        // After the base selection logic runs, the content resolver refreshes the item's remote
        // status; this is skipped when the plugin or its resolver is null.
        super.checkAndSelectItem(tv);

        if (refreshablePlugin != null) {
            ContentResolver contentResolver = refreshablePlugin.getContentResolver();
            if (contentResolver != null) {
                contentResolver.updateRemoteStatus(tv.getItem(), getDataTable());
            }
        }
    }

    protected String computeActionBarTitle() {
        String title = "";

        // Three cases:
        // 1) The user navigated to a folder
        // 2) Any other kind of filtering applies and it's not search (meaning that actual search hasn't started yet)
        // 3) There's a active search and user started to use it
        if (isFilteredByRootFolder()) {
            // Root folder means a root folder filter with no device filter; see
            // isFilteredByRootFolder.
            title = computeFilteredByFolderActionBarTitle();
        } else if (isFiltered() && !isFilteredBySearch()) {
            title = computeFilteredActionBarTitle();
        } else { // Not filtered, or filtered by search
            if (isMultiSelectEnabled()) {
                Log.debug(TAG_LOG, "We are in multi-select mode");
                title = getActionBarTitleStringWithMultiSelectEnabled();
            } else {
                title = getDefaultTitle();
            }
        }
        return title;
    }

    private String computeFilteredByFolderActionBarTitle() {
        // With no device, the title is the folders label, or the selection count in multi-select;
        // with a device, it is the device description even in multi-select.
        String title;
        if(getDeviceFilter() == null) {
            Log.debug(TAG_LOG, "We are in folder mode with the root folder , no device selected");
            title = localization.getLanguage("actionbar_action_folders");
            if (isMultiSelectEnabled()) {
                Log.debug(TAG_LOG, "We are in multi-select mode into folder mode");
                title = getActionBarTitleStringWithMultiSelectEnabled();
            } 
        } else {
            title= getDeviceFilter().getDeviceDescription();
        }
        return title;
    }

    private String computeFilteredActionBarTitle() {
        // The active filter provides its own localized title; when no filter is active, the app
        // name is used.
        ViewFilter viewFilter = getActiveViewFilter();
        String title;
        if (viewFilter != null) {
            title = viewFilter.getActionBarTitle(localization);
            if (isMultiSelectEnabled()) {
                title = getActionBarTitleStringWithMultiSelectEnabled();
            } 
        } else {
            title = getDefaultTitle();
        }
        return title;
    }

    private String getDefaultTitle() {
        return localization.getLanguage("app_name");
    }
    
    protected String getActionBarTitleStringWithMultiSelectEnabled() {
        String titleMultiSelect;
        // For example, with 3 selected, ${N} in the localized text becomes "3"; with 0 selected,
        // the "select items" prompt is shown.
        int count = getSelectedItemsCount();

        if(count > 0) {
            titleMultiSelect = localization.getLanguage("actionbar_items_selected");
            titleMultiSelect = StringUtil.replaceAll(titleMultiSelect, "${N}", String.valueOf(count));
        } else {
            titleMultiSelect = localization.getLanguage("actionbar_select_items");
        }
        return titleMultiSelect;
    }

    @Override
    public void unselectAllItems() {
        selectedCopyrightedItems.clear();
        super.unselectAllItems();
    }

    @Override
    public void selectAllItems() {
        // Rebuilds both sets from scratch, so an earlier partial selection does not leave stale
        // ids.
        selectedItemsIds.clear();
        selectedCopyrightedItems.clear();

        MediaSetView mediaSetView = getMetadataMediaSetView();

        for (int i=0; i < mediaSetView.getCount(); i++) {
            Long itemId = mediaSetView.getItemAt(i);
            // An item is taken only when isItemSelectable returns null; any non-null result leaves
            // it out.
            if (isItemSelectable(itemId) == null) {
                selectedItemsIds.add(itemId);
                if (isCopyrighted(getTupleForItemId(itemId))) {
                    selectedCopyrightedItems.add(itemId);
                }
            }
        }

        // For example, 10 items with 8 selectable shows one message naming the plugin's maximum
        // item size.
        if (mediaSetView.getCount() != selectedItemsIds.size()) {
            String errorMsg = localization.getLanguageWithSource(
                    "multiselect_all_cannot_select_for_size",
                    refreshablePlugin.getTag());
            // The configured maximum size is formatted with the localized MB and GB unit labels
            // before it replaces ${MAX_SIZE}.
            String maxSizeFormatted = StringUtil.getFormattedSize(
                    refreshablePlugin.getConfig().getMaxItemSize(),
                    localization.getLanguage("accountsettings_unitsMB"),
                    localization.getLanguage("accountsettings_unitsGB"));
            errorMsg = StringUtil.replaceAll(errorMsg, "${MAX_SIZE}", maxSizeFormatted);
            displayManager.showMessage((Screen)view.getContainerUiScreen(), errorMsg);
        }

        // Listeners are notified before the grid is repainted with the new selection.
        selectedItemsChanged();

        // Refresh the view
        refreshMetadataView();
    }

    @Override
    protected void selectItem(Long itemId) {
        Tuple tupleItem = getTupleForItemId(itemId);

        if (isCopyrighted(tupleItem)) {
            selectedCopyrightedItems.add(itemId);
        }

        super.selectItem(itemId);
    }
    
    @Override
    protected void unselectItem(Long itemId) {
        // The argument is a Long, so Vector.remove(Object) removes by value rather than by index;
        // an id not in the subset is a no-op.
        selectedCopyrightedItems.remove(itemId);
        super.unselectItem(itemId);
    }

    public int getSelectedCopyrightedItemsCount() {
        return selectedCopyrightedItems.size();
    }

    @Override
    public boolean backPressed() {
        Log.debug(TAG_LOG, "Back Pressed");

         boolean result = true;
         boolean handled = false;
              
        if(isMultiSelectEnabled()) {
            setMultiSelectEnabled(false);
            handled = true;
        } else { 
            if (isFiltered() || isSearchActive()) { // Folder mode
                // A non-empty search string is cleared and reported as handled without changing
                // the other filters.
                if (StringUtil.isNotNullNorEmpty(getSearchFilter())) {
                    cancelFilterBySearch();
                    return result;
                } else {
                    // At a device's root folder there is no level left to go up, so false is
                    // returned and the title is not recomputed.
                    if(isFilteredByDevice() &&  getFolderFilter() != null && getFolderFilter().equals(Folders.createOrRetrieveFolderRoot())) { // filtered by device root folder
                        return false;                    
                    } else if (getFolderFilter() != null && getFolderFilter().isMagicFolder()) { // we are inside a magic folder
                        if (StringUtil.isNotNullNorEmpty(getFolderFilter().getDeviceName())) {
                            Log.debug(TAG_LOG, "We are inside magic folder, let's go up one level to the device it belongs");
                            // An unknown device id gets a placeholder Device with an empty
                            // description and 0, so the device view can still be filtered.
                            Device device =  devices.getDevice(getFolderFilter().getDeviceName());
                            
                            if(device == null) {
                                device = new Device(getFolderFilter().getDeviceName(), "", 0L); 
                            }
                            filter(device);
                        } else { // the folder has no device name, use the device filter
                            if (getDeviceFilter() != null) {
                                filter(getDeviceFilter());
                            } else { // we don't know which device we are connected to
                                Log.debug(TAG_LOG,  "We are inside magic folder, but we don't have a device.  we don't know where to go");
                                return false;                            
                            }
                        }
                        // Each filter(Device) call above reloads the data, which also refreshes
                        // the title, so returning early is enough here.
                        return result;
                    } else { 
                        if (isFilteredByDevice() && Folders.createOrRetrieveFolderRoot().equals(getFolderFilter())) {
                            Log.debug(TAG_LOG, "Filtered by device, let's filter from root folder");
                            filterFromRootFolder();
                            return result;
                        } else if (isFilteredByFolder()) {
                            Log.debug(TAG_LOG, "Filtered by folder, let's filter from first available folder");
                            // filter by next available folder
                            Folder folderFilter = getFolderFilter();
                            // Reports true only when a FolderTree parent was found; the helper may
                            // still have moved to a device or the root and reported false.
                            handled = filterOnFirstAvailableParent(folderFilter);

                        } else { 
                            // We are not inside a bucket, default behavior to send user to previous activity
                            handled = false; 
                        }
                    } 
                }
            }
        }
        // Reached only on paths that did not return early, such as leaving multi-select or walking
        // to a parent folder.
        updateActionBarTitle();
        result = handled;
        return result;
    }

    @Override
    public boolean bindMetadataAndLocalThumbnail(ThumbnailView view, Tuple item, ThumbnailView.BindToken token) {
        // Returns true when the caller should fetch a remote thumbnail: no local thumbnail was
        // set, there is no local preview or it is big enough, and the item has a remote thumbnail.
        // For example, found=false, an empty previewPath and remote available give true;
        // found=true always gives false.
        super.bindMetadataAndLocalThumbnail(view, item, token);

        // Items scheduled in the download monitor are marked as downloading, and only for plugins
        // with a sync source.
        if(refreshablePlugin.getSyncSource() != null && controller.getDownloadMonitor().isItemScheduleToPreformOperation(refreshablePlugin.getId(), view.getItemId())) {
            view.setItemDownloading();
        }

        ThumbnailsProvider.ThumbnailInfo thumbnailInfo = ThumbnailsProvider.getLocalThumbnails(item);

        boolean found = setBestLocalThumbnail(view, token, thumbnailInfo);

        return !found && (StringUtil.isNullOrEmpty(thumbnailInfo.previewPath) || view.isThumbnailBigEnough(thumbnailInfo.previewPath))
               ? thumbnailInfo.remoteThumbnailAvailable : false;
    }

    /**
     * Returns the refreshable plugin
     */
    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    @Override
    public void bindRemoteThumbnail(ThumbnailView view, Tuple item, ThumbnailView.BindToken token) {
        // An empty or null remote path leaves the view unchanged; a thumbnail too small for the
        // view is replaced by the remote preview.
        String path = thumbnailsProvider.getRemoteThumbnail(item, getDataTable());
        if (StringUtil.isNotNullNorEmpty(path)) {
            view.setThumbnailPath(path, token);
            // If the thumbnail is not big enough, try the preview
            if (!view.isThumbnailBigEnough(path)) {
                path = thumbnailsProvider.getRemotePreview(item, getDataTable());
                view.setThumbnailPath(path, token);
            }
        }

    }

    @Override
    public void bindFolderView(final FolderView view, Tuple item) {
        view.setFolder(Folders.createFolderFromTuple(item));
        // Folder views are disabled in multi-select, and a click is routed to onFolderClicked with
        // the view being bound.
        view.setViewEnabled(!this.isMultiSelectEnabled());
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick() {
                onFolderClicked(view);
            }
        });
    }

    @Override
    public boolean runOnSeparateThread() {
        // Reports false for this controller's own handler, while
        // ItemPlayerStatusChangeMessageListener reports true.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistration mirrors registerBusListenerIfNeeded, including the
        // SelectiveUploadViewController exception for the player listener.
        BusService.unregisterMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
        BusService.unregisterMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);
        BusService.unregisterMessageHandler(FoldersBusMessage.class, foldersTableEventHandler);
        BusService.unregisterMessageHandler(LabelMembershipBusMessage.class, labelMembershipTableEventHandler);
        BusService.unregisterMessageHandler(ServiceImportStatusChangedMessage.class, this);
        BusService.unregisterMessageHandler(RefreshMessage.class, this);
        if (!(this instanceof SelectiveUploadViewController)) {
            BusService.unregisterMessageHandler(
                    ItemPlayer.ItemPlayerStatusChangeMessage.class,
                    itemPlayerStatusChangeListener);
        }
        // Resetting the flag lets a later registerBusListenerIfNeeded register again; that call
        // recreates the handlers, which are nulled below.
        registeredOnBus = false;
        metadataTableEventHandler.setListener(null);
        metadataTableEventHandler = null;
        metadataUpdater.onDestroy();
        metadataUpdater = null;
        foldersTableEventHandler.setListener(null);
        foldersTableEventHandler = null;
        labelMembershipTableEventHandler.setListener(null);
        labelMembershipTableEventHandler = null;
        foldersUpdater.onDestroy();
        foldersUpdater = null;
        labelMembershipUpdater.onDestroy();
        labelMembershipUpdater = null;
        
        // Close the cursors
        if (metadata != null) {
            metadata.close();
            metadata = null;
        }
        if (foldersData != null) {
            foldersData.close();
            foldersData = null;
        }
    }

    @Override
    public void onResume(Widget widget) {
        super.onResume(widget);
        // The resumed widget becomes the view, and registration is skipped if this controller is
        // already on the bus.
        this.view = (FullSourceView)widget;
        registerBusListenerIfNeeded();
    }

    protected FoldersPlugin getFoldersPlugin() {
        // The folders plugin comes from the controller's plugin manager, and getFolders reads its
        // folder store for tree walks and folder reloads.
        return controller.getRefreshablePluginManager().getFoldersSource();
    }

    protected Folders getFolders() {
        return getFoldersPlugin().getFolders();
    }

    protected void registerBusListenerIfNeeded() {
        // Handlers and updaters are created only on the first registration and reused on later
        // ones; the bus registrations themselves are repeated each time registeredOnBus is false.
        if(!registeredOnBus) {
            // Once initialized the controller listens for changes in the data
            if (metadataTableEventHandler == null) {
                metadataTableEventHandler = new MetadataTableEventHandler(getDataTable(), refreshablePlugin);
                // After a metadata reload, an artist filter with no items left tells the container
                // screen, if it is a RefreshablePluginViewContainer, that the artist has no items.
                metadataUpdater = new MetadataTableBasicUpdater(new Runnable() {
                    @Override
                    public void run() {
                        reloadMetadata();

                        if (isFilteredByArtist() && getMetadataSize() == 0) {
                            if (view != null &&
                                view.getContainerUiScreen() instanceof RefreshablePluginViewContainer) {
                                ((RefreshablePluginViewContainer)view.getContainerUiScreen()).onAllItemsRemovedFromArtist();
                            }
                        }
                    }
                });
                metadataTableEventHandler.setListener(metadataUpdater);
            }
            BusService.registerMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
            BusService.registerMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);
            
            if (foldersTableEventHandler == null) {
                foldersTableEventHandler = new FoldersTableEventHandler();
                // Folder changes reload the folder cursor and recheck the current folder filter.
                foldersUpdater = new MetadataTableBasicUpdater(new Runnable() {
                    @Override
                    public void run() {
                        reloadFoldersData();
                    }
                });
                foldersTableEventHandler.setListener(foldersUpdater);
            }
            BusService.registerMessageHandler(FoldersBusMessage.class, foldersTableEventHandler);

            if (labelMembershipTableEventHandler == null) {
                labelMembershipTableEventHandler = new LabelMembershipTableEventHandler();
                labelMembershipUpdater = new MetadataTableBasicUpdater(new Runnable() {
                    @Override
                    public void run() {
                        // Membership changes matter only while a label filter is set; when the
                        // label becomes empty, the container is told so it can show the no-items
                        // message.
                        if (isFilteredByLabel()) {
                            reloadMetadata();
                            if (getMetadataSize() == 0) {
                                // Show the no item in label message
                                if (view != null &&
                                         view.getContainerUiScreen() instanceof RefreshablePluginViewContainer) {
                                    ((RefreshablePluginViewContainer)view.getContainerUiScreen()).onAllItemsRemovedFromLabel();
                                }
                            }
                        }
                    }
                });

                labelMembershipTableEventHandler.setListener(labelMembershipUpdater);
            }
            BusService.registerMessageHandler(LabelMembershipBusMessage.class, labelMembershipTableEventHandler);

            // Created even for SelectiveUploadViewController so onDestroy has a non-null instance,
            // but it is only registered for other subclasses.
            if (itemPlayerStatusChangeListener == null) {
                itemPlayerStatusChangeListener = new ItemPlayerStatusChangeMessageListener();
            }
            if (!(this instanceof SelectiveUploadViewController)) {
                BusService.registerMessageHandler(
                        ItemPlayer.ItemPlayerStatusChangeMessage.class,
                        itemPlayerStatusChangeListener);
            }

            BusService.registerMessageHandler(ServiceImportStatusChangedMessage.class, this);
            BusService.registerMessageHandler(RefreshMessage.class, this);

            registeredOnBus = true;
        }

    }

    public void reloadMetadata() {

        // Drops the cached cursor; refreshMetadataView then calls getMetadata, which computes a
        // new one through computeMetadata.
        invalidateMetadata();

        refreshMetadataView();
    }

    public void reloadFoldersData() {
        // The stored folder object may be stale after a folder change, so it is looked up again by
        // id before the folder cursor is rebuilt.
        Folder currentFolder = getFolderFilter();
        if (currentFolder != null) {
        	//check if we clicked the root folder
            ViewFilter<Folder> viewFilter = mViewFilterManager.getViewFilterById(ViewFilter.ID.FOLDER);
            // The root is recognized by FOLDER_ID_NONE with an empty device name and is kept as
            // the shared root instance; any other folder is reloaded from the folder store.
            if(currentFolder.getId() == Folders.FOLDER_ID_NONE && currentFolder.getDeviceName().isEmpty()) {
                viewFilter.updateFilter(Folders.createOrRetrieveFolderRoot());
            } else {
            	//any other folder, reload it from the folders
                viewFilter.updateFilter(getFolders().retrieveFolder(currentFolder.getId()));
            }

            // A null result means the folder no longer exists. The helper returns true only when
            // it moved to a FolderTree parent; otherwise the folder filter is cancelled and
            // everything is reloaded. The early return skips the cursor refresh below because
            // those paths reload on their own.
            if (viewFilter.getFilter() == null) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Unable to find folder with id " + currentFolder.getId() + ", search first parent");
                }
                // The current filtered folder has been removed
                if(!filterOnFirstAvailableParent(currentFolder)) {
                    Log.debug(TAG_LOG, "Unable to find a parent for this folder, cancelling filter ");
                    this.cancelFilterByFolder();
                    reloadDataSetAndUpdateView();
                }
                return;
            }

            // update FolderTree
            filter(createFilter(ViewFilter.ID.FOLDER_TREE, new FolderTree(viewFilter.getFilter())));
        }

        // Reached for both a valid folder filter and no folder filter; the folder cursor is
        // recomputed and pushed to the view.
        invalidateFoldersData();
        refreshFoldersDataView();
    }

	/**
	 * Returns true only when FolderTree supplied a surviving parent. For example, with tree {7:5,
	 * 5:NONE} and folder 7 removed, parent 5 is filtered and true is returned; if 5 is gone too,
	 * the walk reaches the root and goes to the folder's device or to the root folder. The
	 * magic-folder and no-parent paths re-filter but return false.
	 */
	private boolean filterOnFirstAvailableParent(Folder folder) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Filtering on first parent of folder " + folder.getName() + " with device " + folder.getDeviceName());
        }
        // A magic folder with a device name goes back to that device's view. The device is looked
        // up by the given folder's device name, and a placeholder Device is built when it
        // is not known.
        if(folder.isMagicFolder() && StringUtil.isNotNullNorEmpty(folder.getDeviceName())) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Magic Folder, filtering by device " + folder.getDeviceName());
            }
            Device device =  devices.getDevice(folder.getDeviceName());
            if(device == null) {
                device = new Device(folder.getDeviceName(), "", 0L); 
            }
            filter(device);
        } else if(isFilterNonNull(ViewFilter.ID.FOLDER_TREE) && folder != null) {  
            Folder parent = ((FolderTree)getFilter(ViewFilter.ID.FOLDER_TREE)).getFirstAvailableParent(folder.getId());
            if(Log.isLoggable(Log.DEBUG)) {
               Log.debug(TAG_LOG, "Found parent of of folder " + folder.getName() + ": parent is " + (parent == null ? " null" : parent.getName()));
            }
            if (parent != null) {
                // A parent that is the root sends a device-tagged folder back to its device's view
                // rather than to the global root.
                if(parent.equals(Folders.createOrRetrieveFolderRoot())) {
                    if(StringUtil.isNotNullNorEmpty(folder.getDeviceName())) {
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Filtering by device " + folder.getDeviceName());
                        }
                        Device device =  devices.getDevice(folder.getDeviceName());
                        if(device == null) {
                            device = new Device(folder.getDeviceName(), "", 0L); 
                        }
                        filter(device);
                    } else {
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Filtering by root folder " + parent.getName());
                        }
                        filter(parent);
                    }
                } else {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Filtering by folder " + parent.getName());
                    }
                    filter(parent);
                }
                return true;
            } else {
                // With no surviving parent, the view goes to the folder's device if it has one,
                // otherwise to the magic folder or root through filterFromRootFolder.
                if(StringUtil.isNotNullNorEmpty(folder.getDeviceName())) {
                    Device device =  devices.getDevice(folder.getDeviceName());
                    if(device == null) {
                        device = new Device(folder.getDeviceName(), "", 0L); 
                    }
                    filter(device);
                } else {
                    filterFromRootFolder();
                }
            }
        } 
        return false;
    }

    @Override
    public void reloadDataSetAndUpdateView() {

        // The subclass updates which pane is active first, then metadata is reloaded, then
        // folders. The folder reload can itself cancel the folder filter and start a nested full
        // reload.
        updateMetadataActiveState();

        reloadMetadata();

        reloadFoldersData();
    }

    public void refreshMetadataView() {
        // The view may be null, but the title is still recomputed.
        if (view != null) {
            view.updateMetadata(getMetadata());
        }
        updateActionBarTitle();
    }

    public void refreshFoldersDataView() {
        if (view != null) {
            view.updateFolders(getFoldersData());
        }
        updateActionBarTitle();
    }

    @Override
    protected void updateView() {
        // Pushes both cursors, building each on demand, then recomputes the title once.
        if (view != null) {
            view.updateMetadata(getMetadata());
            view.updateFolders(getFoldersData());
        }
        updateActionBarTitle();
    }

    public Object getMetadata() {
        // Lazily computed, so computeMetadata runs only after invalidateMetadata or onDestroy has
        // cleared the cache.
        if (metadata == null) {
            metadata = computeMetadata();
        }
        return metadata;
    }

    protected abstract void updateMetadataActiveState();

    /**
     * Used by selectAllItems to walk the item ids in display order.
     */
    protected abstract MediaSetView getMetadataMediaSetView();

    /**
     * Compared with the selection count in areAllItemsSelected, and checked for zero by the artist
     * and label updaters.
     */
    public abstract int getMetadataSize();

    public Object getFoldersData() {
        // Same lazy pattern as getMetadata, backed by computeFoldersData.
        if (foldersData == null) {
            foldersData = computeFoldersData();
        }
        return foldersData;
    }

    protected void invalidateMetadata() {
        // Only clears the cache; the next getMetadata call builds a new cursor.
        metadata = null;
    }

    protected void invalidateFoldersData() {
        foldersData = null;
    }

    protected void setMetadataActive(boolean active) {
        view.setMetadataActive(active);
    }

    protected void setFoldersActive(boolean active) {
        view.setFoldersActive(active);
    }

    protected void saveItems(Vector<Long> ids) {
        Screen screen = (Screen) view.getContainerUiScreen();
        // The second argument is true when the plugin does not force the user to choose a download
        // location.
        saveItemsHandler.saveItems(ids, !refreshablePlugin.getForceSelectionOfDownloadLocation(), screen);
    }

    protected void addToLabelsSelected() {
        if (getSelectedItemsCount() > 0) {
            // The selected ids are copied into a new Vector, so later selection changes do not
            // alter the list passed to the label picker.
            Vector<Long> selectedItemsIds = new Vector<Long>();
            selectedItemsIds.addAll(getSelectedItemsIds());

            addToLabelHandler.handlePromptLabelPickerForItems(selectedItemsIds, (Screen) view.getContainerUiScreen());
        }
    }
    
    protected void sendTo() {
        // The share event is reported per cloud before the native share opens without link mode.
        reportToMonitorByCloud(MonitorReporterUtils.Event.SHARE);
        sendToAndGetLinkSharedCode(false);
    }

    /**
     * Sends one monitor event for each distinct origin among the selected items. For example,
     * origins A, A and B give two reports; a null origin counts as one distinct value.
     * getColIndexOrThrow fails if the tuple has no origin column.
     */
    private void reportToMonitorByCloud(MonitorReporterUtils.Event event) {
        // collect the distinct clouds of the selected items
        List<String> cloudsList = new LinkedList<>();

        for (Long itemId : getSelectedItemsIds()) {
            Tuple tuple = getTupleForItemId(itemId);
            String cloud = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("origin"));
            if (!cloudsList.contains(cloud)) {
                cloudsList.add(cloud);
            }
        }

        // report it to monitor
        for (String cloud : cloudsList) {
            HashMap<String, String> params = new HashMap<>();
            params.put(MonitorReporterUtils.Extra.ITEM.toString(), localization.getLanguageWithSource("monitor_tag_name", refreshablePlugin.getTag()));
            params.put(MonitorReporterUtils.Extra.CLOUD.toString(), MonitorReporterUtils.normalizeCloudValue(cloud));

            displayManager.reportToMonitor(event.toString(), params);
        }
    }

    protected void getLink() {
        sendToAndGetLinkSharedCode(true);
    }

    protected void sendToAndGetLinkSharedCode(boolean isGetLink) {
        // Nothing happens with an empty selection; without a connection, the no-connection toast
        // is shown and sharing stops.
        if (getSelectedItemsCount() > 0) {

            // Checks if connection is available
            Screen screen = (Screen) view.getContainerUiScreen();
            if (!displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
                return;
            }
            
            Vector<Long> items = new Vector<Long>();
            items.addAll(getSelectedItemsIds());

            displayManager.nativeShare(items, refreshablePlugin, controller, isGetLink);
        }
    }

    protected void removeFromLabelsSelected() {
        // Needs both a selection and a label filter, since the label being removed from is the
        // current filter.
        if (getSelectedItemsCount() > 0 && isFilteredByLabel()) {
            Vector<Long> selectedItemsIds = new Vector<Long>();
            selectedItemsIds.addAll(getSelectedItemsIds());

            removeFromLabelHandler.handleRemoveItemsFromLabel(selectedItemsIds, getLabelFilter(), (Screen) view.getContainerUiScreen());
        }
    }

    protected void postToFamilyHubSelected() {
        if (getSelectedItemsCount() > 0) {
            // Like the other actions, the handler gets a copy of the selected ids.
            Vector<Long> selectedItemsIds = new Vector<Long>();
            selectedItemsIds.addAll(getSelectedItemsIds());

            familyHubActionHandler.postItemsToFamilyHub(selectedItemsIds, refreshablePlugin, (Screen) view.getContainerUiScreen());
        }
    }

    public SaveToResultReceiver getSaveToResultReceiver() {
        // The save handler also receives the result of the "save to" location picker.
        return saveItemsHandler;
    }

    protected ShareDialogOption[] shareItemsDropdown(Collection<Long> ids, boolean hasCopyrightedItems) {
        // Builds the share dialog controller only to read its dropdown options;
        // hasCopyrightedItems is passed through so the controller can adjust them.
        Screen screen = (Screen) view.getContainerUiScreen();
        Vector<Long> items = new Vector<Long>();
        items.addAll(ids);
        OpenItemDialogController dc = new ShareDialogController(items, refreshablePlugin, screen, controller, hasCopyrightedItems);
        return dc.getDropdownShareOptions();
    }

    protected Tuple getTupleForItemId(Long itemId) {
        // Looks up the item's row in the plugin's metadata table.
        return MediaMetadataUtils.retrieveItemTuple(itemId, getDataTable());
    }

    private boolean isCopyrighted(Tuple item) {
        return MediaMetadataUtils.isCopyrighted(item);
    }

    public void filter(Label label) {
        // Makes the label the only active filter, then reloads both cursors.
        filter(createActiveFilter(ViewFilter.ID.LABEL, label));        
        reloadDataSetAndUpdateView();
    }

    public void filter(Folder folder) {
        // The folder becomes the active filter, and the FolderTree is rebuilt by walking up from
        // it so back navigation can find surviving parents.
        filter(createActiveFilter(ViewFilter.ID.FOLDER, folder));
        filter(createFilter(ViewFilter.ID.FOLDER_TREE, new FolderTree(folder)));
        reloadDataSetAndUpdateView();
    }

    public void filter(Device device) {
        // The device becomes active, and the folder and tree are reset to the root without being
        // made active, so the title shows the device description.
        filter(createActiveFilter(ViewFilter.ID.DEVICE, device));
        filter(createFilter(ViewFilter.ID.FOLDER, Folders.createOrRetrieveFolderRoot()));
        filter(createFilter(ViewFilter.ID.FOLDER_TREE, new FolderTree(Folders.createOrRetrieveFolderRoot())));
        reloadDataSetAndUpdateView();
    }

    public void filter(Service service) {
        filter(createActiveFilter(ViewFilter.ID.SERVICE, service));     
        reloadDataSetAndUpdateView();
    }

    public void filterByMediaType(String mediaType) {
        filter(createActiveFilter(ViewFilter.ID.MEDIA_TYPE, mediaType));
        reloadDataSetAndUpdateView();
    }

    public void filter(ExtensionsFilter  fileExtensionFilter) {
        // Like every public filter method, it replaces the active flag and triggers a full reload.
        filter(createActiveFilter(ViewFilter.ID.FILE_EXTENSION, fileExtensionFilter));
        reloadDataSetAndUpdateView();
    }

    public void filterByFavorite(boolean isFavorite) {
        // Stored as a Boolean; false keeps the filter but makes isFavoriteSelectionNeeded report
        // false.
        filter(createActiveFilter(ViewFilter.ID.FAVORITE, Boolean.valueOf(isFavorite)));
        reloadDataSetAndUpdateView();
    }

    public void filterByArtist(String artist) {
        filter(createActiveFilter(ViewFilter.ID.ARTISTS, artist));
        reloadDataSetAndUpdateView();
    }

    public void filterByLocalOnly(boolean isActive) {
        // Stored as a Boolean, so false is treated as unfiltered by isFiltered.
        filter(createActiveFilter(ViewFilter.ID.LOCAL_ONLY, Boolean.valueOf(isActive)));
        reloadDataSetAndUpdateView();
    }

    /**
     * Only stores the filter and reloads nothing; callers must reload, as the public filter
     * methods do.
     */
    private void filter(ViewFilter viewFilter) {
        mViewFilterManager.addFilter(viewFilter);
    }

    private ViewFilter createFilter(ViewFilter.ID filterId, Object filter) {
        return mViewFilterFactory.createFilter(filterId, filter);
    }
    
    private ViewFilter createActiveFilter(ViewFilter.ID filterId, Object filter) {
        // Existing filters lose their active flag before the new one is built and marked active.
        mViewFilterManager.resetFiltersActiveState();
        ViewFilter viewFilter = createFilter(filterId, filter);
        viewFilter.setActive(true);
        return viewFilter;
    }
    
    /**
     * @return the current active filter, null if all filters are inactive
     */
    public ViewFilter getActiveViewFilter() {
        // Feeds computeFilteredActionBarTitle; null makes the title fall back to the app name.
        return mViewFilterManager.getActiveFilter();
    }
    
    private Object getFilter(ViewFilter.ID filterId) {
        return mViewFilterManager.getFilterById(filterId);
    }
    
    private void removeViewFilter(ViewFilter.ID filterId) {
        mViewFilterManager.removeFilter(filterId);
    }
    
    public void cancelFilter(ViewFilter.ID filterId) {
        // Unlike the cancelFilterBy methods, this removes the filter without reloading data.
        removeViewFilter(filterId);
    }
    
    private boolean isFilterNonNull(ViewFilter.ID filterId) {
        return getFilter(filterId) != null;
    }
    
    public void filterFromMagicFolder() {
        Folder magicFolder = getFolders().retrieveMagicFolder();
        filter(magicFolder);
    }

    public void filterFromRootFolder() {
        // Device and service filters are dropped first, so the view returns to the global folder
        // level.
        removeViewFilter(ViewFilter.ID.DEVICE);
        removeViewFilter(ViewFilter.ID.SERVICE);

        // A magic folder, when the folder store has one, is preferred over the plain root.
        if(getFolders().retrieveMagicFolder() != null) {
            filterFromMagicFolder();
        } else {
            filter(Folders.createOrRetrieveFolderRoot());
        }
    }

    public boolean isFilteredByRootFolder() {
    	// Uses equals, so any folder equal to the root counts, and only while no device filter is
    	// set.
    	return getDeviceFilter() == null && Folders.createOrRetrieveFolderRoot().equals(getFolderFilter());
    }

    @Override
    protected void clearFilterInternal() {
        // The base class state is cleared first, then every stored view filter.
        super.clearFilterInternal();
        mViewFilterManager.clearFilters();
    }

    public void cancelFilterByLabel() {
        // Read before the removal, so a reload happens only when a label filter was actually set.
        boolean reloadData = isFilteredByLabel();
        removeViewFilter(ViewFilter.ID.LABEL);
        if (reloadData) {
            reloadDataSetAndUpdateView();
        }
    }
    
    public void cancelFilterByService() {
        boolean reloadData = isFilteredByService();
        removeViewFilter(ViewFilter.ID.SERVICE);
        if (reloadData) {
            reloadDataSetAndUpdateView();
        }
    }

    public void cancelFilterByFolder() {
        // The FolderTree is reset to the root even when no folder filter was set, but data is
        // reloaded only if one was.
        boolean reloadData = isFilteredByFolder();
        removeViewFilter(ViewFilter.ID.FOLDER);
        filter(createFilter(ViewFilter.ID.FOLDER_TREE, new FolderTree(Folders.createOrRetrieveFolderRoot())));
        if (reloadData) {
            reloadDataSetAndUpdateView();
        }
    }

    @Override
    public boolean isFiltered() {
        // True when any filter restricts the items; the favorite, shared and local-only filters
        // count only when their stored Boolean is true.
        return super.isFiltered() || isFilteredByLabel() || isFilteredByFolder()
                || isFilteredByService() || isFilteredByFileExtension() || isFavoriteSelectionNeeded()
                || isFilteredByShared() || isFilteredByDevice() || isFilteredByArtist()
                || isFilteredByMediaType() || isFilteredByAlbum() || isFilteredByLocalOnly();
    }

    public boolean isFilteredByFileExtension() {
        return getFileExtensionFilter() != null;
    }

    public boolean isFilteredByAlbum() {
        Label label = getLabelFilter();
        // An album is a label whose origin equals the DEFAULT origin name.
        return label != null && label.getOrigin().equals(Labels.Origin.DEFAULT.toString());
    }

    public boolean isFilteredByHighlight() {
        Label label = getLabelFilter();
        return label != null && Labels.isHighlightOrigin(label.getOrigin());
    }

    public boolean isFilteredByLabel() {
        return getLabelFilter() != null;
    }

    public boolean isFilteredByAlbumOrHighlight() {
        return isFilteredByAlbum() || isFilteredByHighlight();
    }

    public Label getLabelFilter() {
        return (Label)getFilter(ViewFilter.ID.LABEL);
    }
    
    public boolean isFilteredByFolder() {
        // Compares by reference, so only the exact instance returned by createOrRetrieveFolderRoot
        // is excluded; any other folder counts as a folder filter.
        return getFolderFilter() != null && getFolderFilter() != Folders.createOrRetrieveFolderRoot();
    }

    public boolean isFilteredByMediaType() {
        return getMediaTypeFilter() != null;
    }

    public boolean isFilteredByService(){
        return getServiceFilter() != null;
    }

    public boolean isFilteredByDevice(){
        return getDeviceFilter() != null;
    }

    public boolean isFilteredByArtist() {
        return getArtistFilter() != null;
    }

    public Folder getFolderFilter() {
        return (Folder)getFilter(ViewFilter.ID.FOLDER);
    }

    @Override
    public Service getServiceFilter() {
        return (Service)getFilter(ViewFilter.ID.SERVICE);
    }

    @Override
    public String getMediaTypeFilter() {
        return (String)getFilter(ViewFilter.ID.MEDIA_TYPE);
    }
    
    public boolean isFavoriteSelectionNeeded() {
        // The null check comes first so unboxing the stored Boolean never sees null.
        return isFilterNonNull(ViewFilter.ID.FAVORITE) && (Boolean)getFilter(ViewFilter.ID.FAVORITE);
    }

    public Device getDeviceFilter() {
        return (Device)getFilter(ViewFilter.ID.DEVICE);
    }

    public String getArtistFilter() {
        return (String)getFilter(ViewFilter.ID.ARTISTS);
    }

    public boolean getLocalOnlyFilter() {
        // Same test as isFilteredByLocalOnly.
        return isFilterNonNull(ViewFilter.ID.LOCAL_ONLY) && (Boolean)getFilter(ViewFilter.ID.LOCAL_ONLY);
    }

    public void viewConnectionServiceMenuOptionSelected(){
        // Only when a service filter is set, its connection screen is opened with the home screen
        // as parent.
        if ( getServiceFilter() != null ){
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("SERVICE_NAME_PARAM", getServiceFilter().getServiceName());
            params.put("PARENT_VIEW_PARAM", Controller.ScreenID.HOME_SCREEN_ID.ordinal() );
            displayManager.showScreenFromParent(Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID, (Screen) view.getContainerUiScreen(), params);
        }    
    }

    @Override
    public List<String> filtersAvailable(Service service) {
        List<String> filters = new ArrayList<String>();

        // Available filters come from an ordered view built for the current label state, and the
        // NONE entry is dropped; List.remove removes its first occurrence only.
        MediaOrderedView mediaOrderedView = createMediaOrderedView();
        filters.addAll(mediaOrderedView.getAvailableFilters(service));

        if (filters.contains("NONE")) {
            filters.remove("NONE");
        }

        return filters;
    }

    @Override
    public List<String> getLocalizedFilters(Service service) {
        List<String> localizedFilters = new ArrayList<String>();

        List<String> filtersAvailable = filtersAvailable(service);

        // Each key is "search_by_" plus the lowercased name, for example "DATE" becomes
        // "search_by_date"; LABEL is also localized with the plugin's tag.
        for (String filter : filtersAvailable) {
            if (!filter.equals("LABEL")) {
                localizedFilters.add(localization.getLanguage("search_by_" + filter.toLowerCase()));
            } else {
                localizedFilters.add(localization.getLanguageWithSource("search_by_" + filter.toLowerCase(), this.refreshablePlugin.getTag()));
            }
        }

        return localizedFilters;
    }

    public ExtensionsFilter getFileExtensionFilter() {
    	return (ExtensionsFilter)getFilter(ViewFilter.ID.FILE_EXTENSION);
    }

    public void filterByShared(boolean isShared) {
        // The boolean is autoboxed to the Boolean that isFilteredByShared reads back.
        filter(createActiveFilter(ViewFilter.ID.SHARED, isShared));
        reloadDataSetAndUpdateView();
    }

    public boolean isFilteredByShared() {
    	return isFilterNonNull(ViewFilter.ID.SHARED) && (Boolean)getFilter(ViewFilter.ID.SHARED);
    }

    public boolean isFilteredByLocalOnly() {
        return isFilterNonNull(ViewFilter.ID.LOCAL_ONLY) && (Boolean)getFilter(ViewFilter.ID.LOCAL_ONLY);
    }

    //
    // Local classes, listeners and interfaces
    //
    /**
     * Listener of messages coming from the ItemPlayer
     */
    private class ItemPlayerStatusChangeMessageListener implements BusMessageHandler {

        @Override
        public void receiveMessage(BusMessage message) {
            // Other message types are only logged.
            if(message instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "ItemPlayerStatusChangeMessage - Full source view got item player status change message");
                }
                // If the change status is about a refreshablePlugin associated
                // with this view the view has to be updated
                ItemPlayer.ItemPlayerStatusChangeMessage statusChangeMessage = ((ItemPlayer.ItemPlayerStatusChangeMessage)message);
                // Compared by identity, so only messages about this exact plugin instance refresh
                // the grid.
                if (refreshablePlugin == statusChangeMessage.getRefreshablePlugin()) {
                    refreshMetadataView();
                }
            } else {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "ItemPlayerStatusChangeMessage - Full source view got message, but is not an item player status change message!");
                }
            }
        }

        @Override
        public boolean runOnSeparateThread() {
            // This listener asks to run on a separate thread, unlike the controller's own handler.
            return true;
        }
    }

    /**
     * Maps each folder id to its parent id for the chain from one folder up to the top, so parents
     * can still be found after a folder is deleted. For example, folder 7 with parent 5, whose
     * parent is FOLDER_ID_NONE, gives {7:5, 5:NONE} when the lookup of NONE returns null.
     */
    public class FolderTree {

        Map<Long, Long> map = new HashMap<Long, Long>();

        public FolderTree(Folder folder) {
            long folderId;
            long parentId;
            // The walk stops only when retrieveFolder returns null, so the stored parent chain
            // must end.
            while (folder != null) {
                folderId = folder.getId();
                parentId = folder.getParentId();
                map.put(folderId, parentId);
                folder = getFolders().retrieveFolder(parentId);
            }
        }

        /**
         * Follows stored parent links from folderId and returns the first one that still exists,
         * with FOLDER_ID_NONE mapped to the shared root. For example, in {7:5, 5:NONE} with 5
         * deleted, starting at 7 goes 5 (missing), then NONE, and returns the root. It returns
         * null when folderId is not in the map or the chain runs out.
         */
        public Folder getFirstAvailableParent(long folderId) {
            Folder folder;

            while (map.containsKey(folderId)) {
                folderId = map.get(folderId);
                if(folderId == Folders.FOLDER_ID_NONE) {
                    folder = Folders.createOrRetrieveFolderRoot();
                } else {
                    folder = getFolders().retrieveFolder(folderId);
                }
                if (folder != null) {
                    return folder;
                }
            }

            return null;
        }
        
        @Override
        public String toString() {
            // Prints the id-to-parent map, which the debug log messages use.
            return map.toString();
        }
    }

    /**
     * Builds the folder cursor that getFoldersData caches and onDestroy closes.
     */
    public abstract Cursor computeFoldersData();

    public abstract Cursor computeMetadata();

    /**
     * The starting query for openItem, onto which every current filter is chained.
     */
    protected abstract QueryResultProvider getQueryResultProvider();
    
    protected abstract ViewFilterFactory createViewFilterFactory();

    public abstract boolean supportsLabelFilter();

    public abstract boolean supportsFolderFilter();

    @Override
    public abstract Object getActionMode();

    @Override
    public void receiveMessage(BusMessage message) {
        super.receiveMessage(message);
        if (message instanceof ServiceImportStatusChangedMessage) {
            ServiceImportStatusChangedMessage serviceImportCompletedMessage =
                (ServiceImportStatusChangedMessage)message;
            if (refreshablePlugin.getSapiMediaTypes().contains(
                    serviceImportCompletedMessage.getMediaType())) {
                if (view != null) {
                    view.updateEmptyView(true);
                }
            }
        } else if (message instanceof RefreshMessage) {
            RefreshMessage refreshMessage = (RefreshMessage)message;

            // Only START and END matter here; other refresh codes are ignored.
            switch (refreshMessage.getCode()) {
                case RefreshMessage.START:
                case RefreshMessage.END: {
                    if (view != null) {
                        view.updateEmptyView(true);
                    }
                    break;
                }
                default: {
                    // Nothing to do here
                    break;
                }
            }
        }
    }

}
