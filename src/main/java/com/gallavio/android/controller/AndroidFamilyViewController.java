/*
 * Adapts the family grid screen to Android by feeding a lazily computed metadata Cursor to an
 * AndroidFamilyView and driving multi-selection through a support ActionMode.
 * reloadDataSetAndUpdateView drops the cached Cursor so that updateView computes it again via the
 * subclass's computeFamilyMetadata, then refreshes the action bar title and options menu. Entering
 * multi-select starts an ActionMode whose MultiselectCallback keeps the menu and mode in fields
 * and shows the import item only while items are selected. On destruction it clears the mode and
 * the multi-select state. The Bus listener is registered at construction and on resume, and on
 * destroy it is unregistered and the metadata handlers are released.
 */
package com.gallavio.android.controller;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.gallavio.android.activities.AndroidFamilyView;
import com.gallavio.android.activities.BasicFragmentActivity;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.FamilyViewController;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.RefreshablePluginView;
import com.gallavio.client.ui.view.RefreshablePluginViewContainer;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.List;
import java.util.Vector;

public abstract class AndroidFamilyViewController extends FamilyViewController {

    private static final String TAG_LOG = AndroidFamilyViewController.class.getSimpleName();

    /**
     * Must be an AndroidFamilyView, because getFamilyView casts it, and a Fragment, because
     * exitMultiSelectMode casts it.
     */
    private ThumbnailsGridView view;
    /**
     * Set by MultiselectCallback on creation and reset to null on destruction, so non-null means
     * an action mode is open.
     */
    private ActionMode mode = null;
    /**
     * Menu of the current action mode; null until the first onCreateActionMode.
     */
    private Menu menu;

    /**
     * Lazily computed cache; null means it is recomputed on the next updateView.
     */
    private Cursor familyMetadata;

    private FamilyHubActionHandler familyHubActionHandler;

    public AndroidFamilyViewController(ThumbnailsGridView view, Controller controller) {
        super(view, controller);
        familyHubActionHandler = new FamilyHubActionHandler(controller);
        this.view = view;
        setMarksLayerOverThumbnailsEnabled(false);
        registerBusListenerIfNeeded();
    }

    private AndroidFamilyView getFamilyView() {
        return (AndroidFamilyView) this.view;
    }

    @Override
    protected boolean updateActionBarActions() {
        if (isMultiSelectEnabled()) {
            // The import item is visible only while at least one item is selected: two selected
            // ids show it, zero hide it. This path expects menu to have been set by
            // onCreateActionMode.
            boolean multiselectActive = selectedItemsIds.size() > 0;

            MenuItem item = menu.findItem(R.id.menuid_multiselect_importToMyAccount);
            if (item != null) {
                item.setVisible(multiselectActive);
            }
        }
        return false;
    }

    @Override
    /**
     * Overriding updateActionBarTitle to avoid showing the title when the tab is not visible
     */
    public void updateActionBarTitle() {
        // The activity is null when the fragment is not attached, in which case nothing is
        // updated.
        AppCompatActivity activity = (AppCompatActivity) getFamilyView().getActivity();

        if (activity == null) {
            Log.info(TAG_LOG, "No AppCompatActivity: updateActionBarTitle aborted");
            return;
        }

        // To avoid showing the titles also when is not in the currently visible tab
        if (!isCurrentRefreshablePluginView()) {
            return;
        }

        // The action bar is fetched on the calling thread, while setTitle is posted to the UI
        // thread.
        final ActionBar bar = activity.getSupportActionBar();
        view.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                String actionBarTitle = computeActionBarTitle();
                if (actionBarTitle != null) {
                    bar.setTitle(actionBarTitle);
                }
            }
        });
    }

    /**
     * Returns if the view of this AndroidFamilyViewController is the current visible RefreshablePluginView
     */
    protected boolean isCurrentRefreshablePluginView() {
        boolean isCurrent = false;

        Object o = view.getContainerUiScreen();

        // A container that is not a RefreshablePluginViewContainer counts as not current, so no
        // title is set.
        if (!(o instanceof RefreshablePluginViewContainer)) {
            return isCurrent;
        }

        RefreshablePluginViewContainer container = (RefreshablePluginViewContainer) o;
        RefreshablePluginView currentRefreshablePluginView = container.getCurrentRefreshableView();

        // Identity comparison: true only if this exact view is the container's current one.
        if (currentRefreshablePluginView == view) {
            isCurrent = true;
        }

        return isCurrent;
    }

    public void selectedItemsChanged() {
        super.selectedItemsChanged();
        // The mode title tracks the selection count only while an action mode is open.
        if (getActionMode() != null) {
            getActionMode().setTitle(computeTitle());
        }
    }

    private String computeActionBarTitle() {
        String title = localization.getLanguage("app_name");
        return title;
    }

    private String computeTitle() {
        String title;

        int selectedItems = getSelectedItemsIds().size();
        if (selectedItems > 0) {
            String pattern = localization.getLanguage("actionbar_items_selected");
            // Puts the count into the localized pattern; for example, with three items selected,
            // ${N} is replaced by "3". With none, the plain prompt is used instead.
            title = StringUtil.replaceAll(pattern, "${N}", String.valueOf(selectedItems));
        } else {
            title = localization.getLanguage("actionbar_select_items");
        }
        return title;
    }

    protected void enterMultiSelectMode() {
        super.enterMultiSelectMode();
        // The action mode is started only when the container screen is a BasicFragmentActivity.
        if (view.getContainerUiScreen() instanceof BasicFragmentActivity) {
            BasicFragmentActivity activity = (BasicFragmentActivity) view.getContainerUiScreen();
            activity.startSupportActionMode(new MultiselectCallback());
        }
    }

    protected void exitMultiSelectMode() {
        super.exitMultiSelectMode();
        // Finishing the mode triggers onDestroyActionMode, which clears the mode field and the
        // multi-select state before the options menu is invalidated.
        if (getActionMode() != null) {
            getActionMode().finish();
        }
        ((Fragment)view).getActivity().supportInvalidateOptionsMenu();
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public void setActionMode(ActionMode mode) {
        this.mode = mode;
    }

    public ActionMode getActionMode() {
        return this.mode;
    }

    private boolean isConnectionAvailableOrDisplayMessage() {
        return displayManager.isConnectionAvailableOrDisplayMessage(getScreen(),
                localization.getLanguage("no_connection_toast"));
    }

    private Cursor getOrComputeFamilyMetadata() {
        // Computed at most once between invalidations; repeated updateView calls reuse the same
        // Cursor.
        if (familyMetadata == null) {
            familyMetadata = computeFamilyMetadata();
        }
        return familyMetadata;
    }

    abstract protected Cursor computeFamilyMetadata();

    private void invalidateFamilyMetadata() {
        familyMetadata = null;
    }

    private Screen getScreen() {
        return view != null ? (Screen) view.getContainerUiScreen() : null;
    }


    @Override
    public void reloadDataSetAndUpdateView() {
        // Dropping the cache first makes the following updateView compute fresh metadata.
        invalidateFamilyMetadata();
        updateView();
    }

    @Override
    protected void updateView() {
        if(getFamilyView() != null) {
            // Passes the cached or newly computed Cursor to the view before the title and options
            // menu are refreshed.
            getFamilyView().updateMetadata(getOrComputeFamilyMetadata());
        }
        updateActionBarTitle();
        if(getFamilyView().getContainerActivity()!= null) {
            getFamilyView().getContainerActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    abstract protected QueryResultProvider getQueryResultProvider();

    //-----------------------------------------------------------------------------//

    @Override
    public List<String> filtersAvailable(Service service) {
        // Filtering is not offered here: filter lists, the service filter and the media type
        // filter are all null.
        return  null;
    }

    @Override
    public List<String> getLocalizedFilters(Service service) {
        return null;
    }

    @Override
    public Service getServiceFilter() {
        return null;
    }

    @Override
    public String getMediaTypeFilter() {
        return null;
    }

    //-----------------------------------------------------------------------------//
    // Life cycle
    //-----------------------------------------------------------------------------//
    //overriding this to register the bus listener
    @Override
    public void onResume(Widget widget) {
        super.onResume(widget);
        // The constructor also registers the listener, so registration here goes through the
        // IfNeeded variant.
        registerBusListenerIfNeeded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, metadataTableEventHandler and metadataUpdater are null, so no method using
        // them may run after destroy.
        unregisterBusListener();
        this.metadataTableEventHandler.setListener(null);
        this.metadataTableEventHandler = null;
        metadataUpdater.onDestroy();
        metadataUpdater = null;
    }


    //-----------------------------------------------------------------------------//

    private class MultiselectCallback extends BusNotifiedActionModeCallback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Stores the menu and the mode first, so updateActionBarActions and
            // selectedItemsChanged can reach them.
            setMenu(menu);
            setActionMode(mode);

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_multiselect_family, menu);
            // The import item starts hidden; updateActionBarActions shows it once items are
            // selected.
            menu.findItem(R.id.menuid_multiselect_importToMyAccount).setVisible(false);
            mode.setTitle(computeTitle());

            super.onCreateActionMode(mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch(item.getItemId()) {
                case R.id.menuid_multiselect_importToMyAccount:
                    // Without a connection the mode stays open and nothing is imported.
                    if(!isConnectionAvailableOrDisplayMessage()) {
                        break;
                    }
                    // The selected ids are copied into a new Vector and passed with the family
                    // metadata table and the screen.
                    familyHubActionHandler.importItemsToMyAccount(new Vector<Long>(getSelectedItemsIds()),
                                    getFamilyMetadataTable(),
                                    getScreen());
                    if (getActionMode() != null) {
                        // Ending the mode after an import leads to onDestroyActionMode, which
                        // leaves multi-select.
                        getActionMode().finish();
                    }
                    break;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the stored mode so later calls do not touch a finished ActionMode, then turns
            // multi-select off and restores the normal title.
            setActionMode(null);
            setMultiSelectEnabled(false);
            updateActionBarTitle();
            super.onDestroyActionMode(mode);
        }
    }

}
