package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.OnClickListener;
import com.gallavio.client.ui.view.OnLongClickListener;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This controller manages a list of items visualized in an
 * {@link ThumbnailsGridView}.
 */
public abstract class ThumbnailsGridViewController implements ControllerSavedState,
        FilterController, WidgetController, ThumbnailViewBinder, BusMessageHandler {

    protected ThumbnailsGridView view;
    protected Controller controller;
    protected Localization localization;
    protected Customization customization;
    protected DisplayManager displayManager;
    /**
     * Changed only inside the UI-thread runnable of setMultiSelectEnabled.
     */
    protected boolean multiSelectEnabled = false;
    /**
     * When true, at most one id is kept in selectedItemsIds, because selectItem(Long) clears it
     * before adding.
     */
    protected boolean isSingleItemSelected=false;
    /**
     * Bound thumbnails take their selected state from this set through isItemSelected.
     */
    protected final Vector<Long> selectedItemsIds = new Vector<>();
    
    private boolean marksLayerOverThumbnailsEnabled = true;
    protected String filterBySearch;
    private static final String TAG_LOG = ThumbnailsGridViewController.class.getSimpleName();

    public ThumbnailsGridViewController(ThumbnailsGridView view, Controller controller) {
        this.view = view;
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.customization = controller.getCustomization();
        this.displayManager = controller.getDisplayManager();
        // Registration happens at construction, so connectivity messages can arrive before
        // initView is called.
        BusService.registerMessageHandler(ConnectivityChangeMessage.class, this);
    }

    /**
     * Actually do load the data and update the view
     */
    public void initView() {
        reloadDataSetAndUpdateView();
    }

    //---------------------------------------------------------------- Life cycle (start)
    @Override
    public void saveState(Map<String, Object> bundle){}

    @Override
    public void restoreState(Map<String, Object> bundle){}

    @Override
    public void onDestroy() {
        BusService.unregisterMessageHandler(ConnectivityChangeMessage.class, this);
    }

    @Override
    public void onPause() {}

    @Override
    public void onResume(Widget widget) {
        // The widget must be a ThumbnailsGridView, otherwise the cast throws ClassCastException.
        view = (ThumbnailsGridView)widget;
    }
    //---------------------------------------------------------------- Life cycle (end)

    /**
     * Reload the data set and the update the view
     */
    public abstract void reloadDataSetAndUpdateView();

    /**
     * Returns the service used to filter the view
     */
    public abstract Service getServiceFilter();

    /**
     * Retrieves the filters available
     * If defined in children it should return the list of filters available for
     * the specific plugin this controller refers to
     * 
     * @param service
     * @return the list of filters available
     */
    public abstract List<String> filtersAvailable(Service service);

    /**
     * Retrieves the filters available based on screen language
     * If defined in children it should return the list of filter names based on current
     * screen language for the specific plugin this controller refers to
     * 
     * @param service
     * @return the list of filters in current language
     */
    public abstract List<String> getLocalizedFilters(Service service);

    /**
     * Gets the refreshable plugin associated to the collection
     */
    public abstract RefreshablePlugin getRefreshablePlugin();

    /**
    * Selects all items 
    */
    public abstract void selectAllItems();

    /**
     * Update the action bar title 
     */
    public abstract void updateActionBarTitle();

    /**
     * Update the action bar actions depending on the multi select mode
     * @return true if the menu has been modified
     * false otherwise
     */
    protected abstract boolean updateActionBarActions();

    /**
     * Action associated with the current mode 
     * @return
     */
    public abstract Object getActionMode();

    /**
     * Open the item 
     * @param itemId
     */
    protected abstract void openItem(Long itemId);
    
    protected abstract void updateView();
    
    public abstract boolean supportsSearchFilter();

    public abstract String getMediaTypeFilter();
    
    /**
     * Enable/disable the multi select mode of the List view.</br>
     * When the multi select mode is enabled the user can select multiple items on a list
     * </p>
     * @param value if true the multi select mode is enable else the it's disabled
     */
    public void setMultiSelectEnabled(final boolean value) {
        // The flag changes inside the posted runnable, not in the caller's frame.
        view.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Setting the current value again does nothing, so enter and exit run only on a
                // real change.
                if (multiSelectEnabled != value) {
                    multiSelectEnabled = value;

                    if (isMultiSelectEnabled()) {
                        enterMultiSelectMode();
                    } else {
                        exitMultiSelectMode();
                    }
                }
            }
        });      
    }

    public boolean isMultiSelectEnabled() {
        return multiSelectEnabled;
    }

    protected void enterMultiSelectMode() {}

    /**
     * Leaving multi-select always drops the whole selection. Overrides should keep that behaviour
     * by calling super.
     */
    protected void exitMultiSelectMode() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "exitMultiSelectMode");
        }
        unselectAllItems();
    }

    public void onThumbnailClicked(ThumbnailView tv) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onThumbnailClicked - id: " + tv.getItemId());
        }
        if (isMultiSelectEnabled()) {
            if (tv.isItemSelected()) {
                unselectItem(tv);
                // Removing the last selected item leaves multi-select only for controllers that
                // support the search filter. The title is refreshed in both cases.
                if (getSelectedItemsCount() == 0) {
                    if(supportsSearchFilter()) {
                        setMultiSelectEnabled(false);                        
                    }
                    updateActionBarTitle();                    
                }
            } else {
                checkAndSelectItem(tv);
            }
        } else {
            //If the single item is selected once that's the only selection mode
            if(getSingleItemSelected()){
                if(!isMultiSelectEnabled()){
                    setMultiSelectEnabled(true);
                }
                checkAndSelectItem(tv);
            }else{
                openItem(tv.getItemId());
            }
        }
    }

    /**
     * Configure all the listeners and the click functions for the thumbnail.
     * If multiple selection is enable then a click simple select the item
     * If multiple selection is not enable then a click open the item
     */
    public boolean bindMetadataAndLocalThumbnail(final ThumbnailView view, Tuple item, ThumbnailView.BindToken token) {
        // Setup marks layer
        view.setMarksEnabled(isMarksLayerOverThumbnailsEnabled());
        // Inside the listeners below, view is the thumbnail parameter, which shadows the grid
        // field.
        view.setItemMetadata(item, getRefreshablePlugin());

        //Restore the selection state of the item
        view.setItemSelected(isItemSelected(view));

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick() {
                onThumbnailClicked(view);
            }
        });

        view.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public void onLongClick() {
                onThumbnailLongClicked(view);
            }
        });

        return false;
    }

    /**
     * Choose the best size for the thumbnail and set it in the item.
     * Looks for thumbnailPath and then previewPath and uses the first one
     * which is big enough for the thumbnail.
     * Returns true if it found a thumb file which is good for the view (big enough).
     */
    protected boolean setBestLocalThumbnail(ThumbnailView view, ThumbnailView.BindToken token, ThumbnailsProvider.ThumbnailInfo thumbnailInfo) {
        String theFinalThumbnail = null;
        boolean goodEnough = false;
        
        // Candidates are tried in order, and the first one big enough wins. Example: thumbnailPath
        // is set but too small and previewPath is set. Then previewPath is used and true is
        // returned only if previewPath is big enough. If both are too small, the last non-empty
        // path is still applied and false is returned.
        String[] thumbnails = new String[]{thumbnailInfo.thumbnailPath, thumbnailInfo.previewPath};
        for (String thumb : thumbnails) {
            if (!goodEnough && !StringUtil.isNullOrEmpty(thumb)) {
                theFinalThumbnail = thumb;
                goodEnough = view.isThumbnailBigEnough(thumb);
            }
        }

        // If both paths are null or empty, the thumbnail is left unchanged.
        if (StringUtil.isNotNullNorEmpty(theFinalThumbnail)) {
            view.setThumbnailPath(theFinalThumbnail, token);
        }
        return goodEnough;
    }

    public void onThumbnailLongClicked(ThumbnailView tv) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onThumbnailLongClicked");
        }
        // Long click does nothing in single-item mode.
        if(!getSingleItemSelected()){
            if (!isMultiSelectEnabled()) {
                setMultiSelectEnabled(true);
            }
            if (!tv.isItemSelected()) {
                checkAndSelectItem(tv);
            }
        }
    }

    protected void checkAndSelectItem(ThumbnailView tv) {
        // Thumbnails without a bound item or id are silently ignored.
        if (tv.getItem()!= null && tv.getItemId() != null) {
            String errorMsg = isItemSelectable(tv.getItemId());
            if (errorMsg != null) {
                // The error is shown on the grid's container screen, and the item stays
                // unselected.
                displayManager.showMessage((Screen) view.getContainerUiScreen(), errorMsg);
            } else {
                selectItem(tv);
            }
        }
    }

    /**
     * Based on the type of item we determine if an item can be selectable or not.
     * If there is a check failed return the error message to be displayed.
     * By default there is not check so the item is always selectable.
     *
     * @param itemId
     * @return message if there is a check failed null otherwise.
     */
    protected String isItemSelectable(Long itemId) {
        return null;
    }

    private void selectItem(ThumbnailView tv) {
        // In single-item mode, clicking the already selected item clears the selection instead of
        // reselecting it.
        if (isSingleItemSelected && tv.isItemSelected()) {
            tv.setItemSelected(false);
            unselectAllItems();
        } else {
            tv.setItemSelected(true);
            Long itemId = tv.getItemId();
            selectItem(itemId);
        }
    }

    protected void selectItem(Long itemId) {
        //Reset all the currently selected items since this can work only for single selection 
        if (isSingleItemSelected) {
            // Clearing and refreshing first keeps at most one selected id in single-item mode.
            refreshViewAndData();
        }
        
        // The id is added without a duplicate check.
        selectedItemsIds.add(itemId);
        selectedItemsChanged();
    }
    
    protected void refreshViewAndData() {
        selectedItemsIds.clear();
        updateView();
    }

    private void unselectItem(ThumbnailView tv) {
        tv.setItemSelected(false);
        unselectItem(tv.getItemId());
    }

    protected void unselectItem(Long itemId) {
        selectedItemsIds.remove(itemId);
        selectedItemsChanged();
    }
    
    public void unselectAllItems() {
        selectedItemsIds.clear();
        selectedItemsChanged();
        // The view is refreshed so bound thumbnails pick up the empty selection.
        updateView();
    }
    
    public void selectedItemsChanged() {
        updateActionBarTitle();
        updateActionBarActions();
    }

    public boolean isItemSelected(ThumbnailView tv) {
        return isItemSelected(tv.getItemId());
    }

    public boolean isItemSelected(Long itemId) {
        return selectedItemsIds.contains(itemId);
    }
    
    public int getSelectedItemsCount() {
        return selectedItemsIds.size();
    }

    /**
     * Gets the ids of the selected items
     * @return a Collection of ids
     */
    public Collection<Long> getSelectedItemsIds() {
        // This returns the live set, not a copy. Callers see later changes, and any edit they make
        // alters the selection.
        return selectedItemsIds;
    }

    public boolean isMarksLayerOverThumbnailsEnabled() {
        return marksLayerOverThumbnailsEnabled;
    }

    public void setMarksLayerOverThumbnailsEnabled(boolean marksLayerOverThumbnailsEnabled) {
        this.marksLayerOverThumbnailsEnabled = marksLayerOverThumbnailsEnabled;
    }

    public boolean isFiltered() {
        return isFilteredBySearch();
    }

    public void cancelFilter() {
        if (isFiltered()) {
            clearFilterInternal();
            reloadDataSetAndUpdateView();
        }
    }

    protected void clearFilterInternal() {
        filterBySearch = null;
    }

    public void filter(String filter) {
        // Setting the same value, including null to null, does not reload. Note that "" and null
        // count as different values.
        if (!StringUtil.areEqualOrBothNull(filterBySearch, filter)) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "setting search filter to " + filter);
            }
            filterBySearch = filter;
            reloadDataSetAndUpdateView();
        }
    }

    public String getSearchFilter() {
        return filterBySearch;
    }

    public boolean isFilteredBySearch() {
        return StringUtil.isNotNullNorEmpty(getSearchFilter());
    }

    public void cancelFilterBySearch() {
        // This is captured before clearing, because afterwards isFilteredBySearch is always false.
        boolean reloadData = isFilteredBySearch();

        filterBySearch = null;

        if (reloadData) {
            reloadDataSetAndUpdateView();
        }
    }

    public boolean isSearchActive() {
        boolean active = false;
        // A search is reported active only when the subclass supports the search filter.
        if(supportsSearchFilter()){
            String constraint = filterBySearch;
            if (!StringUtil.isNullOrEmpty(constraint)) {
                active = true;
            }
        }
        return active;
    }
    
    private void reportAnalytics() {
        if (view instanceof FullSourceView) {
            String tag = localization.getLanguage("monitor_tag_generic_actions_search");
            String source = ((FullSourceView)view).getRefreshablePlugin().getTag();

            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put(localization.getLanguage("monitor_tag_item"), source);
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Monitor enabled: " + tag + ", parameters: " + extras.toString());
            }
            ((FullSourceView)view).reportToMonitor(tag, extras);
        }
    }

    /**
     * Take the back pressed action, this action could depend on the state of the
     * controller
     * @return true if the back pressure has been handled, false on the other hand
     */
    public boolean backPressed() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Back Pressed");
        }

        boolean handled = false;
        // Multi-select is dismissed before the search filter, so one press undoes one level.
        if (isMultiSelectEnabled()) {
            setMultiSelectEnabled(false);
            handled = true;
        } else if ((isFiltered() || isSearchActive()) && StringUtil.isNotNullNorEmpty(getSearchFilter())) {
            // The filter is set to "", not null, and the method returns before
            // updateActionBarTitle.
            filter("");
            return true;
        }
        
        updateActionBarTitle();
        
        return handled;
    }
    
    public void setSingleItemSelected(boolean value){
        isSingleItemSelected = value;
    }
    
    public boolean getSingleItemSelected(){
        return isSingleItemSelected;
    }
    
    public String getFilterFromSearch() {
        return view!= null ? view.getSearchFromFilter() : null;
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof ConnectivityChangeMessage) {
            // Status comes from the message itself. A null status is ignored.
            NetworkStatus networkStatus = ((ConnectivityChangeMessage) message).getNetworkStatus();
            if (networkStatus != null && networkStatus.isConnected()) {
                updateView();
            }
        }
    }

    /*
     * Returns true if this message should be dispatched on a separate
     * thread, false otherwise. It should be set to false if the handled
     * message changes the UI
     */
    public boolean runOnSeparateThread() {
        // This returns false because receiveMessage calls updateView, which changes the UI.
        return false;
    }
}
