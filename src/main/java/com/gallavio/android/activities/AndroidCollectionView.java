/*
 * Abstract fragment that shows one collection, chosen by an id stored in its arguments, as a grid
 * of thumbnails and lets the user open items or select several for download. createRVAdapter looks
 * up the collection, builds a selection handler and creates a CollectionRVAdapter that reports
 * loading back through onLoadStarted and onLoadCompleted. Selection lives in
 * CustomItemsSelectionHandler: turning multi-select on starts a support action mode whose callback
 * inflates the multi-select menu, and each selection change refreshes that mode's title and menu
 * items. The grid controller from createController is reduced to no-op hooks so selection and
 * action bar work stay here, while the subclass supplies the collection view controller
 * initialised in onCreateView.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.activities.adapter.CollectionRVAdapter;
import com.gallavio.android.controller.BusNotifiedActionModeCallback;
import com.gallavio.androidsync.R;
import com.gallavio.client.collection.Collection;
import com.gallavio.client.collection.CollectionItemPreviewer;
import com.gallavio.client.collection.CollectionItemsDownloader;
import com.gallavio.client.collection.CollectionItemsSelectionHandler;
import com.gallavio.client.collection.CollectionLoadObserver;
import com.gallavio.client.collection.CollectionProvider;
import com.gallavio.client.collection.LoadCollectionResult;
import com.gallavio.client.collection.ViewTypes;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ICollectionViewController;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.CollectionView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own item previewer and load observer: the selection handler receives it as previewer
 * and the adapter receives it as load observer.
 */
public abstract class AndroidCollectionView extends AndroidThumbnailsGridView implements CollectionItemPreviewer, CollectionLoadObserver, CollectionView {

    private static final String TAG_LOG = AndroidCollectionView.class.getSimpleName();

    /**
     * Argument keys shared by the with... builders and the getters; the layout type is stored as
     * an enum ordinal and the collection id as a long.
     */
    public static String EXTRA_PARAM_COLLECTION_ID = "EXTRA_PARAM_COLLECTION_ID";
    public static String EXTRA_PARAM_LAYOUT_TYPE = "EXTRA_PARAM_LAYOUT_TYPE";

    /**
     * Set by createRVAdapter from CollectionProvider; it is null until the adapter has been
     * created.
     */
    private Collection collection;
    private ICollectionViewController viewController;

    protected CollectionItemsSelectionHandler collectionItemsSelectionHandler;
    /**
     * Non-null only while the multi-select action mode is shown; it decides whether
     * updateActionBarTitle writes to the action mode or to the regular action bar.
     */
    private ActionMode multiselectActionMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        View view = super.onCreateView(inflater, container, inState);

        setMenuCastVisibility(false);

        // The subclass supplies the controller; it is initialised with this fragment after the
        // base view exists and destroyed in onDestroy.
        viewController = getCollectionViewController();
        viewController.init(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // viewController is only assigned in onCreateView, so it is null if the view was never
        // created.
        if (viewController != null) {
            viewController.destroy();
        }
    }

    protected Collection getInnerCollection() {
        return collection;
    }

    protected ICollectionViewController getViewController() {
        return viewController;
    }

    /**
     * Builder-style setter that reuses any existing arguments, so the layout type and the
     * collection id can be set in either order; withCollectionId(7).withLayoutType(Grid) keeps
     * both keys.
     */
    public AndroidCollectionView withLayoutType(ThumbnailsGridView.LayoutType layoutType) {
        Bundle extras = ensureArguments();
        extras.putInt(EXTRA_PARAM_LAYOUT_TYPE, layoutType.ordinal());
        this.setArguments(extras);
        return this;
    }
    public AndroidCollectionView withCollectionId(long collectionId) {
        Bundle extras = ensureArguments();
        extras.putLong(EXTRA_PARAM_COLLECTION_ID, collectionId);
        this.setArguments(extras);
        return this;
    }

    /**
     * Returns the current arguments or a new Bundle; callers store it back with setArguments.
     */
    private Bundle ensureArguments() {
        Bundle extras = getArguments();
        if (extras == null) {
            extras = new Bundle();
        }
        return extras;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        // Falls back to Grid when no layout type was given; otherwise the stored ordinal is turned
        // back into the enum value.
        return getArguments().containsKey(EXTRA_PARAM_LAYOUT_TYPE) ?
                ThumbnailsGridView.LayoutType.fromOrdinal(getArguments().getInt(EXTRA_PARAM_LAYOUT_TYPE)) :
                ThumbnailsGridView.LayoutType.Grid;
    }

    private Collection bindCollection() {
        return CollectionProvider.getCollection(getCollectionId());
    }
    private long getCollectionId() {
        // Yields -1 when no id was supplied; that value is passed on unchanged to
        // CollectionProvider and to the preview screens.
        return getArguments().getLong(EXTRA_PARAM_COLLECTION_ID, -1);
    }

    @Override
    protected RecyclerView.Adapter createRVAdapter() {
        // The collection must be bound before the selection handler is created, since the handler
        // is built from it; both are then handed to the adapter together with the current span
        // count.
        this.collection = bindCollection();
        createCollectionItemsSelectionHandler();
        return new CollectionRVAdapter(
                (Screen)getContainerUiScreen(),
                getLayoutType(),
                collection,
                getRecyclerViewSpansCount())
                .withCollectionItemsSelectionHandler(collectionItemsSelectionHandler)
                .withCollectionLoadObserver(this);
    }

    @Override
    public void updateView() {
        try {
            // Only reloads once an adapter exists; any failure during the reload is logged instead
            // of propagated.
            if (recyclerGridView != null && recyclerGridView.getAdapter() != null) {
                CollectionRVAdapter collectionRVAdapter = (CollectionRVAdapter)recyclerGridView.getAdapter();
                if (collectionRVAdapter != null) {
                    collectionRVAdapter.reloadCollection();
                }
            }
        }
        catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Cannot update the view", ex);
        }
    }

    @Override
    public void onLoadStarted() {
        // Shows the empty view with a progress layout inflated into it while the collection loads;
        // onLoadCompleted removes those views again.
        emptyView.setVisibility(View.VISIBLE);
        View.inflate(getContainerActivity(), R.layout.vwprogress, emptyView);
    }

    @Override
    public void onLoadCompleted(LoadCollectionResult loadResult) {
        // Make the empty view disappeared to let the collection views show up. For this reason remove
        // all the views inside the layout
        emptyView.removeAllViews();
        emptyView.setVisibility(View.GONE);

        // show an error if there is something wrong
        if (loadResult.getStatus() == LoadCollectionResult.Status.Error) {
            // The error text is looked up in the localization table by the key carried in the
            // result.
            Controller.getInstance().getDisplayManager().showMessage(
                    localization.getLanguage(loadResult.getErrorMessageKey()));
        }
    }

    @Override
    public void openCollectionItem(int position) {
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        // The preview screen gets the same collection id and the clicked position, so it can bind
        // the same collection and start at that item.
        Bundle extras = new Bundle();
        extras.putLong(AndroidCollectionItemPreview.EXTRA_PARAM_COLLECTION_ID, getCollectionId());
        extras.putInt(AndroidCollectionItemPreview.EXTRA_PARAM_COLLECTION_POSITION, position);

        // File items open the file preview screen; every other view type goes to the media preview
        // screen.
        if (ViewTypes.ViewType.FILE.equals(collection.getItemViewType(position))) {
            displayManager.showScreen(Controller.ScreenID.COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID,  extras);
        }
        else {
            displayManager.showScreen(Controller.ScreenID.COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID, extras);
        }
    }

    @Override
    protected void updateRecyclerViewSpansCount(boolean invalidate) {
        super.updateRecyclerViewSpansCount(invalidate);

        // The adapter and the layout manager each keep their own span count; both are set to the
        // new value so item sizing and column layout agree, then every item is rebound.
        CollectionRVAdapter adapter = (CollectionRVAdapter)recyclerGridView.getAdapter();
        adapter.setSpanCount(getRecyclerViewSpansCount());

        RecyclerView.LayoutManager layoutManager = recyclerGridView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(getRecyclerViewSpansCount());
        }
        else if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).setSpanCount(getRecyclerViewSpansCount());
        }
        recyclerGridView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Home goes back through onBackPressed, and the enter-multiselect item turns selection on,
        // which starts the action mode in CustomItemsSelectionHandler; other items go to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuid_enter_multiselect:
                collectionItemsSelectionHandler.setMultiSelectEnabled(true);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void updateActionBarTitle() {
        // getActivity is null once the fragment is detached, and then nothing is updated.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if(appCompatActivity != null){
            final ActionBar actionBar = appCompatActivity.getSupportActionBar();

            // make sure we run it on the uiThread in any case
            runOnUIThread(() -> {
                // During multi-select the title goes to the action mode, otherwise to the regular
                // action bar.
                if (multiselectActionMode != null) {
                    multiselectActionMode.setTitle(computeActionBarTitle(true));
                }
                else if (actionBar != null) {
                    actionBar.setTitle(computeActionBarTitle(false));
                }
            });
        }
    }

    protected String computeActionBarTitle(boolean multiselect) {
        String title;
        if (multiselect) {
            int selectedItemsCount = collectionItemsSelectionHandler.getSelectedItemsCount();
            if (selectedItemsCount > 0) {
                // The ${N} placeholder in the localized text is replaced by the count, so 3
                // selected items puts 3 in its place; with none selected a prompt text is shown
                // instead.
                title = StringUtil.replaceAll(localization.getLanguage("actionbar_items_selected"), "${N}", String.valueOf(selectedItemsCount));
            } else {
                title = localization.getLanguage("actionbar_select_items");
            }
        } else {
            title = localization.getLanguage("app_name");
        }
        return title;
    }

    @Override
    public void updateEmptyView(boolean forced) {
        // Nothing to do
    }

    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void reportSessionToMonitor() {
        // Nothing to do
    }

    protected void updateActionBarActions(Menu menu, int selectedItemsCount) {
        // Download shows only when something is selected, and select all and select none swap
        // visibility. With 10 items and 10 selected only select none shows; with 4 selected select
        // all shows. For an empty collection 0 equals 0, so select none shows and download is
        // hidden.
        boolean itemsSelected = selectedItemsCount > 0;
        boolean allItemsSelected = selectedItemsCount == collection.getItemsCount();

        MenuItem downloadOption = menu.findItem(R.id.menuid_multiselect_download);
        if (downloadOption != null) {
            downloadOption.setVisible(itemsSelected);
        }
        MenuItem selectAllOption = menu.findItem(R.id.menuid_multiselect_selectall);
        MenuItem selectNoneOption = menu.findItem(R.id.menuid_multiselect_selectnone);

        // Both items are needed to toggle; a menu lacking either one is left as it is.
        if (selectAllOption != null && selectNoneOption != null) {
            if (allItemsSelected) {
                selectAllOption.setVisible(false);
                selectNoneOption.setVisible(true);
            }
            else {
                selectAllOption.setVisible(true);
                selectNoneOption.setVisible(false);
            }
        }
    }

    protected void inflateMenuForActionMode(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.menu_collection_multiselect, menu);
    }

    protected void createCollectionItemsSelectionHandler() {
        collectionItemsSelectionHandler = new CustomItemsSelectionHandler(collection, this);
    }

    /**
     * Select all and select none work offline. Any other item first lands in default: without a
     * network connection a message is shown, the mode ends and handled stays false; with a
     * connection it falls through to the inner switch, where download hands a copy of the selected
     * positions to CollectionItemsDownloader and ends the mode, and any unknown item just ends the
     * mode.
     */
    protected boolean onActionItemClicked(ActionMode mode, MenuItem item, CollectionItemsSelectionHandler collectionItemsSelectionHandler) {
        boolean handled = false;
        switch (item.getItemId()) {
            default:
                // Actions other than selection need a connection; when connected, fall through
                if (!PlatformFactory.createNetworkStatus().isConnected()) {
                    Screen screen = (Screen)getContainerUiScreen();
                    Controller.getInstance().getDisplayManager().showMessage(screen, localization.getLanguage("no_connection_toast"));
                    mode.finish();
                    break;
                }
            case R.id.menuid_multiselect_selectall:
            case R.id.menuid_multiselect_selectnone:
                switch (item.getItemId()) {
                    case R.id.menuid_multiselect_selectall:
                        collectionItemsSelectionHandler.selectAll();
                        handled = true;
                        break;
                    case R.id.menuid_multiselect_selectnone:
                        collectionItemsSelectionHandler.deselectAll();
                        handled = true;
                        break;
                    // Reached only by falling through from the outer default, since the outer
                    // switch has no download case.
                    case R.id.menuid_multiselect_download:
                        List<Integer> selectedItems = collectionItemsSelectionHandler.getSelectedItems();
                        CollectionItemsDownloader downloader = new CollectionItemsDownloader();
                        downloader.download(new ArrayList<>(selectedItems), collection, (Screen) getContainerUiScreen());
                        mode.finish();
                        handled = true;
                        break;
                    default:
                        mode.finish();
                        break;
                }
                break;
        }
        return handled;
    }

    @Override
    protected ThumbnailsGridViewController createController() {

        // Override selection-related hooks, everything regarding selection is managed by
        // controller so in order to avoid conflicts will do nothing, the part related with action
        // bar is managed by the fragment (this class)
        // and it will be overridden separately
        return new ThumbnailsGridViewController (this, Controller.getInstance()) {

            @Override
            protected void openItem(Long itemId) {
                // Items are opened by openCollectionItem
            }

            @Override
            public RefreshablePlugin getRefreshablePlugin() {
                return null;
            }

            @Override
            public void updateActionBarTitle() {
                // Nothing to do
            }

            @Override
            public void reloadDataSetAndUpdateView() {
                // Nothing to do
            }

            @Override
            protected void updateView() {
                // Nothing to do
            }

            // Collections expose no service or media filters, so the filter queries return null.
            @Override
            public List<String> filtersAvailable(Service service) {
                return null;
            }

            @Override
            public List<String> getLocalizedFilters(Service service) {
                return null;
            }

            @Override
            public void selectAllItems() {
                // Delegated
            }

            @Override
            public Service getServiceFilter() {
                return null;
            }
            @Override
            public String getMediaTypeFilter() {
                return null;
            }

            @Override
            public Object getActionMode() {
                return null; // delegated to CollectionItemsSelectionHandler
            }

            @Override
            protected boolean updateActionBarActions() {
                return false;
            }
            @Override
            public boolean supportsSearchFilter() {
                return false;
            }
            @Override
            public void bindRemoteThumbnail(ThumbnailView thumbnailView, Tuple item, final ThumbnailView.BindToken bindToken) {
                // Nothing to do
            }
        };
    }

    /**
     * Supplied by each subclass; called on every onCreateView, and the result is initialised with
     * this fragment.
     */
    protected abstract ICollectionViewController getCollectionViewController();

    /**
     * Action mode callback that keeps the created menu so later selection changes can update its
     * items.
     */
    private class MultiSelectActionModeCallback extends BusNotifiedActionModeCallback {

        private Menu multiSelectMenu;

        public Menu getMenu() {
            return multiSelectMenu;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            multiSelectMenu = menu;
            // The mode is stored before the title update so updateActionBarTitle writes the
            // multi-select title into the mode rather than into the action bar.
            multiselectActionMode = mode;
            MenuInflater inflater = mode.getMenuInflater();
            inflateMenuForActionMode(inflater, menu);
            updateActionBarTitle();
            super.onCreateActionMode(mode, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delegates to the fragment's overridable handler, passing the fragment's selection
            // handler.
            return AndroidCollectionView.this.onActionItemClicked(mode, item, collectionItemsSelectionHandler);
        }
    }

    /**
     * Ties selection state to the action mode: it starts the mode when multi-select turns on, ends
     * it when multi-select turns off, and refreshes the grid, title and menu items on changes.
     */
    protected class CustomItemsSelectionHandler extends CollectionItemsSelectionHandler {

        /**
         * Null until multi-select is first enabled; its menu is the one
         * internalUpdateActionBarActions updates.
         */
        MultiSelectActionModeCallback multiSelectCallback;
        CustomItemsSelectionHandler(Collection collection, CollectionItemPreviewer collectionItemsPreviewer) {
            super(collection, collectionItemsPreviewer);
        }

        // Refresh the action mode title and actions on every selection change
        @Override
        protected void selectedItemsChanged() {
            super.selectedItemsChanged();
            updateActionBarTitle();
            internalUpdateActionBarActions();
        }
        // Update collection items if select no is pressed
        @Override
        public void deselectAll() {
            super.deselectAll();
            // A bulk change can affect every cell, so the whole grid is rebound.
            notifyDataSetChanged();
        }

        @Override
        public void selectAll() {
            super.selectAll();
            notifyDataSetChanged();
        }
        private void notifyDataSetChanged() {
            recyclerGridView.getAdapter().notifyDataSetChanged();
        }
        @Override
        public void setMultiSelectEnabled(boolean multiSelect) {
            super.setMultiSelectEnabled(multiSelect);
            if(multiSelect) {
                // When the user closes the mode, the override first clears multiselectActionMode
                // and then turns multi-select off; with the mode already null, that nested call
                // skips finish and only deselects.
                multiSelectCallback = new MultiSelectActionModeCallback() {
                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        multiselectActionMode = null;
                        CustomItemsSelectionHandler.this.setMultiSelectEnabled(false);
                        super.onDestroyActionMode(mode);
                    }
                };
                // The container screen is cast to BasicFragmentActivity, which starts the support
                // action mode with this callback.
                BasicFragmentActivity activity = ((BasicFragmentActivity)getContainerUiScreen());
                activity.startSupportActionMode(multiSelectCallback);
            } else {
                // Turning multi-select off from code ends any open mode; all items are then
                // deselected and the grid is rebound.
                if(multiselectActionMode != null) {
                    multiselectActionMode.finish();
                    multiSelectCallback = null;
                }
                deselectAll();
            }
        }

        // Update action item buttons instead of updating action bar
        private void internalUpdateActionBarActions() {
            // Does nothing until the action mode has created its menu.
            if(multiSelectCallback != null && multiSelectCallback.getMenu() != null) {
                Menu menu = multiSelectCallback.getMenu();
                int selectedItemsCount = collectionItemsSelectionHandler.getSelectedItemsCount();
                updateActionBarActions(menu, selectedItemsCount);
            }
        }
    }
}
