/*
 * Shows the items of a shared label and offers "remove from label" only when every selected item
 * belongs to the current user. After each load, a background count of items owned by other users
 * is taken. The custom selection handler keeps a running count of selected items from other users,
 * raising or lowering it per item and jumping to the precomputed total on select-all.
 * updateActionBarActions reads that count to show or hide the remove action. The click handler
 * checks the network, turns selected positions into ids and passes them to RemoveFromLabelHandler.
 */
package com.gallavio.android.activities;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.gallavio.androidsync.R;
import com.gallavio.client.collection.Collection;
import com.gallavio.client.collection.CollectionItemPreviewer;
import com.gallavio.client.collection.CollectionItemsSelectionHandler;
import com.gallavio.client.collection.LabelCollection;
import com.gallavio.client.collection.LoadCollectionResult;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ICollectionViewController;
import com.gallavio.client.controller.LabelCollectionViewController;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.controller.RemoveFromLabelHandler;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.CollaborativeLabelsManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Vector;

public class AndroidSharedLabelCollectionView extends AndroidCollectionView {

    private static final String TAG_LOG = AndroidSharedLabelCollectionView.class.getSimpleName();

    /**
     * Cached menu title, set only when the source-specific lookup succeeds; while it stays null,
     * each call tries the lookup again.
     */
    private String removeFromLabelMenuItemTitle;
    /**
     * Selected items whose owner id differs from the current user's, kept in step by the inner
     * selection handler; any value above zero hides the remove action.
     */
    private int numOfNotMyItemsSelected = 0;
    /**
     * Total items owned by other users, written on the main thread when the count started in
     * onLoadCompleted finishes; it stays 0 until the first count arrives.
     */
    private int countOtherUsersItems = 0;
    private Labels labels = new Labels();
    private RefreshablePluginManager refreshablePluginManager = Controller.getInstance().getRefreshablePluginManager();
    private Localization localization = Controller.getInstance().getLocalization();
    /**
     * Read once at construction and compared with each item's owner id to tell own items from
     * other users'.
     */
    private String userIdCurrentUser;

    public AndroidSharedLabelCollectionView() {
        super();

        ProfileHelper profileHelper = new ProfileHelper(Controller.getInstance());

        userIdCurrentUser = profileHelper.getProfileModel().getUserid();
    }

    public static AndroidCollectionView createNew() {
        return new AndroidSharedLabelCollectionView();
    }

    @Override
    protected ICollectionViewController getCollectionViewController() {
        return LabelCollectionViewController.createNew();
    }

    @Override
    protected void inflateMenuForActionMode(MenuInflater inflater, Menu menu) {
        super.inflateMenuForActionMode(inflater, menu);
        inflater.inflate(R.menu.menu_shared_label_collection_multiselect, menu);
    }

    @Override
    protected void updateActionBarActions(Menu menu, int selectedItemsCount) {
        super.updateActionBarActions(menu, selectedItemsCount);

        // The "RemoveFromLabel" option is available when at least one item is selected and ALL items selected are mine.
        boolean removeFromLabelOptionVisible = selectedItemsCount > 0 && numOfNotMyItemsSelected <= 0;

        // When collaborative labels are disabled, the item's visibility and title are left as
        // inflated.
        if (CollaborativeLabelsManager.isCollaborativeLabelEnabled()) {
            MenuItem removeFromLabel = menu.findItem(R.id.menuid_multiselect_sharedlabel_removefromlabel);
            if (removeFromLabel != null) {
                removeFromLabel.setVisible(removeFromLabelOptionVisible);
                removeFromLabel.setTitle(getRemoveFromLabelTitle());
            }
        }
    }

    /**
     * Resolves the label's source plugin and asks localization for the source-specific string. On
     * any exception it logs and returns the generic string without caching it.
     */
    private String getRemoveFromLabelTitle() {
        if (removeFromLabelMenuItemTitle != null) {
            return removeFromLabelMenuItemTitle;
        }

        String removeFromLabelMessage;

        try {
            SourcePlugin sourcePlugin = labels.getSourcePluginForLabel(refreshablePluginManager, getLabel());
            removeFromLabelMenuItemTitle = localization.getLanguageWithSource("multiselect_btnRemoveFromLabel", sourcePlugin.getTag());
            removeFromLabelMessage = removeFromLabelMenuItemTitle;
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Cannot get the title for removeFromAlbum menu item", ex);
            removeFromLabelMessage = localization.getLanguage("multiselect_btnRemoveFromLabel");
        }
        return removeFromLabelMessage;
    }

    @Override
    protected boolean onActionItemClicked(ActionMode mode, MenuItem item, CollectionItemsSelectionHandler collectionItemsSelectionHandler) {
        if (item.getItemId() == R.id.menuid_multiselect_sharedlabel_removefromlabel) {
            // Offline, it shows a toast, closes multiselect and returns false without removing
            // anything.
            if (!PlatformFactory.createNetworkStatus().isConnected()) {
                Screen screen = (Screen) getContainerUiScreen();
                Controller.getInstance().getDisplayManager().showMessage(screen, localization.getLanguage("no_connection_toast"));
                mode.finish(); // Close the multiselection mode
                return false;
            }

            List<Integer> selectedItems = collectionItemsSelectionHandler.getSelectedItems();
            // An empty selection falls through to the superclass handling.
            if (selectedItems.size() > 0) {
                Label label = getLabel();
                // Positions are mapped to item ids, because the removal handler works on ids
                // rather than on positions in the view.
                List<String> itemsGuid = getItemsGuid(selectedItems);
                RemoveFromLabelHandler removeFromLabelHandler = new RemoveFromLabelHandler(labels.getSourcePluginForLabel(refreshablePluginManager, label));
                removeFromLabelHandler.handleRemoveItemsFromJoinedLabel(itemsGuid, label, (Screen) getContainerUiScreen());
                mode.finish();
                return true;
            }
        }
        return super.onActionItemClicked(mode, item, collectionItemsSelectionHandler);
    }

    @Override
    protected void createCollectionItemsSelectionHandler() {
        collectionItemsSelectionHandler = new SharedLabelCustomItemsSelectionHandler(getInnerCollection(), this);
    }

    @Override
    public void onLoadCompleted(LoadCollectionResult loadResult) {
        super.onLoadCompleted(loadResult);

        // The count walks every item, so it runs on the computation scheduler. The result is
        // stored on the main thread, where the selection handler reads it. On error it is only
        // logged and the old count stays.
        Observable.fromCallable(() -> getCountOfOtherUsersItems())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> countOtherUsersItems = count, throwable -> {
                    Log.error(TAG_LOG, "error on load completed", throwable);
                });
    }

    @Override
    public void updateView() {
        super.updateView();
    }

    /**
     * Example: 5 items, 2 with an owner id other than userIdCurrentUser, returns 2.
     */
    final Integer getCountOfOtherUsersItems() {
        int count = 0;
        for (int pos = 0; pos < getLabelCollection().getItemsCount(); pos++) {
            if (!getLabelCollection().getMetadataOwnerId(pos).equals(userIdCurrentUser)) {
                count++;
            }
        }
        return count;
    }

    private List<String> getItemsGuid(List<Integer> selectedItems) {
        List<String> guids = new Vector<String>();
        for( int pos : selectedItems){
            // Each id is taken from the item's metadata and turned into a string.
            String guid = String.valueOf(getLabelCollection().getMetadataId(pos).getSapiId());
            guids.add(guid);
        }
        return guids;
    }

    /**
     * Wraps the base selection handler so numOfNotMyItemsSelected follows every change in the
     * selection.
     */
    private class SharedLabelCustomItemsSelectionHandler extends CustomItemsSelectionHandler {

        SharedLabelCustomItemsSelectionHandler(Collection collection, CollectionItemPreviewer collectionItemPreviewer) {
            super(collection, collectionItemPreviewer);
        }

        @Override
        public void deselectAll() {
            numOfNotMyItemsSelected = 0;
            super.deselectAll();
        }

        @Override
        public void selectAll() {
            // Uses the precomputed total instead of checking each item's owner on select-all.
            numOfNotMyItemsSelected = countOtherUsersItems;
            super.selectAll();
        }

        @Override
        protected void setItemSelected(int position, ThumbnailView tv, boolean setSelected) {
            // Only items owned by other users move the counter: selecting adds one and deselecting
            // takes one away.
            if (!getLabelCollection().getMetadataOwnerId(position).equals(userIdCurrentUser)) {

                if (setSelected) {
                    numOfNotMyItemsSelected += 1;
                } else {
                    numOfNotMyItemsSelected -= 1;
                }
            }
            super.setItemSelected(position, tv, setSelected);
        }
    }

    private Label getLabel() {
        // The label is looked up again on each call from the guid held by the collection.
        return labels.getLabelByGuid(getLabelCollection().getLabelGuid());
    }

    private LabelCollection getLabelCollection() {
        // The cast assumes the inner collection is a LabelCollection.
        return (LabelCollection)getInnerCollection();
    }
}
