/*
 * Android-side controller for a full-source media view. It builds the item and folder cursors
 * through ordered views that are closed after each query, and it runs multiselect as a support
 * ActionMode whose menu visibility follows the inherited selectedItemsIds. MultiselectCallback
 * stores the menu and mode in this controller when the mode is created and clears the mode when it
 * is destroyed; updateActionBarActions and updateActionBarTitle read those fields. Action-item
 * clicks first pass a connectivity gate. They are then dispatched to share, link, family post,
 * play, save, delete, label and picture-confirm handlers. Ids that break out of that dispatch
 * reach a share-option lookup that also sends per-origin monitor events.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import com.gallavio.android.ShareSubmenuHelper;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.activities.BasicFragmentActivity;
import com.gallavio.android.fragments.AndroidEditPictureAccountScreen;
import com.gallavio.android.source.filters.AndroidViewFilterFactory;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DeleteDialogController;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Previewer;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.controller.ShareDialogOption;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.MediaSetView;
import com.gallavio.client.source.filters.ViewFilterFactory;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.order.FoldersOrderedView;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Abstract Android layer over FullSourceViewController; the view passed in is cast to
 * AndroidFullSourceView in several methods, so those paths expect that view type.
 */
public abstract class AndroidFullSourceViewController extends FullSourceViewController  {
    private static final String TAG_LOG = AndroidFullSourceViewController.class.getSimpleName();

    /**
     * Selection cap for "share via" and "share via email"; the same value replaces ${N} in the
     * too-many-items message, so a selection of 251 items is refused.
     */
    private static final int MAX_NUMBER_ITEMS = 250;

    /**
     * Intent extra key under which the edit-picture confirmation returns the thumbnail path of the
     * single selected item.
     */
    public static final String PICTURE_SELECTED_EXTRA = "picture_selected_ok";

    /**
     * Set from MultiselectCallback.onCreateActionMode; it stays null until an action mode has been
     * created, and the multiselect branch of updateActionBarActions checks it for null first.
     */
    protected Menu menu;

    /**
     * Current multiselect action mode. It is null outside multiselect, and updateActionBarTitle
     * uses it to choose between the mode title and the action bar title.
     */
    protected ActionMode mode = null;
    /**
     * Filled each time the share submenu is opened; later clicks are matched against it by menu id
     * in the lookup after the second switch.
     */
    protected ShareDialogOption[] shareOptions = null;

    public AndroidFullSourceViewController(FullSourceView view, Controller controller) {
        super(view, controller);
    }

    @Override
    protected ViewFilterFactory createViewFilterFactory() {
        // The filter factory receives this controller, the refreshable plugin, the customization
        // and the controller singleton.
        return new AndroidViewFilterFactory(this, getRefreshablePlugin(),
                Controller.getInstance().getCustomization(), Controller.getInstance());
    }

    @Override
    public void onThumbnailClicked(final ThumbnailView tv) {
        // On selective upload screens a plain tap is routed to the long-click handler while
        // multiselect is off, and to the normal click handler once multiselect is on.
        if (this instanceof SelectiveUploadViewController) {
            if (isMultiSelectEnabled()) {
                super.onThumbnailClicked(tv);
            } else {
                onThumbnailLongClicked(tv);
            }
        } else {
            super.onThumbnailClicked(tv);
        }
    }

    @Override
    public void onFolderClicked(FolderView fv) {
        super.onFolderClicked(fv);
        ((AndroidFullSourceView)view).getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public Cursor computeMetadata() {
        // The plugin's projection and projection map decide which columns the returned cursor
        // carries.
        String[] dataProjection = refreshablePlugin.createDataProjection();
        Map<String, String> projectionMap = refreshablePlugin.createDataProjectionMap();

        // A new ordered view is created on every call and closed in the finally block, whether or
        // not the query succeeds.
        MediaOrderedView mediaOrderedView = createMediaOrderedView();
        Cursor c = null;
        try {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Computing metadata with label filter " +
                        (getLabelFilter() == null ? " null " : getLabelFilter().getName()) +
                        ", folder filter " + (getFolderFilter() == null ? " null " :
                        getFolderFilter().getName()) +
                        ", search filter " + (getSearchFilter() == null ? " null " :
                        getSearchFilter()));
            }
            // The "NONE" default is replaced by the search-derived filter only when the view is an
            // AndroidFullSourceView and the search text is non-null and non-empty.
            String searchFilter = "NONE";
            String searchConstrain = getSearchFilter();

            if (view instanceof AndroidFullSourceView
                    && searchConstrain != null && !searchConstrain.isEmpty()) {
                searchFilter = getFilterFromSearch();
            }
            // Stays null when no file extension filter is set, so getItems then gets no extension
            // restriction string.
            String extensionsFilterString = null;
            if (getFileExtensionFilter() != null) {
                extensionsFilterString = getFileExtensionFilter().getExtensionsString();
            }
            // The result is cast to CursorQueryResult, so the ordered view must return that type;
            // a null result leaves the returned cursor null.
            CursorQueryResult queryResult = (CursorQueryResult) mediaOrderedView.getItems(dataProjection,
                        projectionMap, null, getLabelFilter(), getFolderFilter(),
                        getServiceFilter(), searchConstrain, searchFilter,
                        getMediaTypeFilter(), isFavoriteSelectionNeeded(), extensionsFilterString,
                        isFilteredByShared(), getArtistFilter(), getLocalOnlyFilter());
            if (queryResult != null) {
                c = queryResult.getCursor();
            }
        } catch (IOException ex) {
            // On IOException the error is logged and the method returns null, so callers must
            // accept a null cursor.
            Log.error(TAG_LOG, "Failed to compute current dataSet", ex);
        } finally {
            try {
                // Failures while closing the ordered view are swallowed, so they can neither
                // replace the cursor result nor hide the IOException logged above.
                mediaOrderedView.close();
            } catch (Exception ex) {
            }
        }
        return c;
    }

    @Override
    public boolean backPressed() {
        // The options menu is invalidated only when the superclass reports that it consumed the
        // back press.
        boolean returnValue = super.backPressed();
        if ( returnValue ) {
            AndroidFullSourceView v = (AndroidFullSourceView)view;
            v.getActivity().supportInvalidateOptionsMenu();
        }
        return returnValue;
    }

    @Override
    public Cursor computeFoldersData() {
        FoldersOrderedView foldersOrderedView = getFoldersPlugin().createFoldersOrderedView();
        Cursor c = null;
        try {
            CursorQueryResult queryResult;
            // The device filter is applied only when the current folder filter equals the folder
            // root; every other folder, and the null filter, uses the two-argument query.
            if (getFolderFilter() != null && getFolderFilter().equals(Folders.createOrRetrieveFolderRoot())) {
                queryResult = (CursorQueryResult) foldersOrderedView.getFolders(getFolderFilter(),getSearchFilter(), getDeviceFilter());
            } else {
                queryResult = (CursorQueryResult) foldersOrderedView.getFolders(getFolderFilter(),getSearchFilter());
            }
            c = queryResult.getCursor();
        } catch (IOException ex) {
            // As in computeMetadata, a query IOException is logged and a null cursor is returned.
            Log.error(TAG_LOG, "Failed to compute current dataSet", ex);
        } finally {
            try {
                foldersOrderedView.close();
            } catch (Exception ex) {
            }
        }
        return c;
    }

    @Override
    public int getMetadataSize() {
        // Any failure, including a null metadata object that makes getCount throw, is logged and
        // reported as size 0.
        try {
            Cursor c = (Cursor) getMetadata();
            return c.getCount();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Exception in computing data size", e);
        }
        return 0;
    }

    @Override
    protected MediaSetView getMetadataMediaSetView() {
        // The view's RecyclerView adapter is wrapped in an AdapterMediaSetView so the superclass
        // can address metadata through the adapter.
        RecyclerView.Adapter dataAdapter = ((AndroidFullSourceView)view).getMetadataAdapter();
        MediaSetView msv = new AdapterMediaSetView(dataAdapter);
        return msv;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public void setActionMode(ActionMode mode) {
        this.mode = mode;
    }

    public ActionMode getActionMode() {
        return mode;
    }

    @Override
    protected void updateMetadataActiveState() {
        // Metadata is active in both branches; only the folders state changes, being active only
        // while a folder filter is set.
        if (getFolderFilter() != null) {
            setFoldersActive(true);
            setMetadataActive(true);
        } else {
            setFoldersActive(false);
            setMetadataActive(true);
        }
    }

    private void finishCurrentActionMode() {
        // This is a no-op when no action mode is open.
        ActionMode mode = getActionMode();
        if ( mode != null) {
            mode.finish();
        }
    }

    private void reportPostToFamilyToMonitor() {
        // One monitor report is sent per distinct source tag. For example, four selected items
        // belonging to two media types produce two reports, each with localized item and action
        // keys.
        List<String> sources = getSelectedItemsSource();
        for (String source : sources) {
            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put(localization.getLanguage("monitor_tag_item"), source);
            extras.put(localization.getLanguage("monitor_tag_action"), localization.getLanguage("monitor_tag_family_post"));
            displayManager.reportToMonitor(localization.getLanguage("monitor_tag_family_hub"), extras);
        }
    }

    private List<String> getSelectedItemsSource() {
        // The selected ids are mapped to their media type plugin's tag. Null tags are skipped and
        // duplicates are dropped, so first-seen order is kept.
        List<String> sources = new ArrayList<String>();
        for (Long id : getSelectedItemsIds()) {
            Tuple currentItemTuple = MediaMetadataUtils.retrieveItemTuple(id, refreshablePlugin.getMetadataTable());
            // The metadata tuple must contain a media_type column, otherwise getColIndexOrThrow
            // throws.
            String mediaType = currentItemTuple.getStringField(currentItemTuple.getColIndexOrThrow("media_type"));
            MediaTypePlugin mediaPlugin = MediaTypePluginManager.getMediaTypePlugin(mediaType);
            String sourceName = mediaPlugin.getTag();
            if (sourceName != null) {
                if (!sources.contains(sourceName)) {
                    sources.add(sourceName);
                }
            }
        }
        return sources;
    }

    private boolean isFamilyEnabled() {
        // Both conditions must hold: the family plugin is enabled and the family helper reports an
        // existing family.
        return controller.getRefreshablePluginManager().getFamilyPlugin().isEnabled() && FamilyHelper.getInstance().familyExists();
    }

    private void menuAppendPostToFamily(SubMenu menu) {
        // The post-to-family entry is added to the share submenu only when family support is
        // enabled, so otherwise the submenu has no such item.
        if (isFamilyEnabled()) {
            menu.add(0, R.id.menuid_post_to_family, 0, getPostToFamilyHubMenuItemTitle()).setIcon(R.drawable.ic_action_menu_pin);
        }
    }

    private void showTooManyItemsSelectedMessage() {
        String message = localization.getLanguage("error_to_many_items_selected");
        // The ${N} placeholder in the localized text is replaced with the cap of 250.
        message = StringUtil.replaceAll(message, "${N}", String.valueOf(MAX_NUMBER_ITEMS));
        displayManager.showMessage(controller.getMainScreenController().getMainScreen(),
                message);
    }

    private void showLocalOnlyItemsMessage(int itemsCount) {
        // The count goes to the number-aware localization lookup, so the text can reflect how many
        // items were selected.
        String message = localization.getLanguageWithNumber("native_share_local_only_items", itemsCount);
        displayManager.showMessage((Screen) view.getContainerUiScreen(), message);
    }

    @Override
    protected QueryResultProvider getQueryResultProvider() {
        boolean useProviderForLabelItems = isFilteredByAlbumOrHighlight();
        // A new provider is built on every call; the label flag is true when the view is filtered
        // by an album or highlight.
        return new AndroidFullSourceQueryResultProvider(refreshablePlugin.getId(), useProviderForLabelItems);
    }

    @Override
    protected boolean updateActionBarActions() {
        // Returns true only when the multiselect menu branch below updated the menu; the
        // single-item and delegated paths return false.
        boolean result = false;
        // In single-item selection only the select-all and select-none entries are hidden; no
        // other menu item is touched.
        if (getSingleItemSelected()) {
            MenuItem item = menu.findItem(R.id.menuid_multiselect_selectall);
            if (item != null) {
                item.setVisible(false);
            }
            item = menu.findItem(R.id.menuid_multiselect_selectnone);
            if (item != null) {
                item.setVisible(false);
            }
        } else {
            // This branch requires a stored menu and multiselect on, and it skips selective upload
            // controllers, which manage their own screen actions.
            if (menu != null && isMultiSelectEnabled() && !(this instanceof SelectiveUploadViewController)) {
                // True as soon as at least one id is selected; the save and delete entries are
                // shown or hidden on this alone.
                boolean itemsSelected = (selectedItemsIds.size() > 0) ? true : false;
                boolean allItemsSelected = areAllItemsSelected();
                MenuItem item = menu.findItem(R.id.menuid_multiselect_fullsource_download);
                if (item != null) {
                    item.setTitle(getSaveMenuItemTitle());
                    item.setVisible(itemsSelected);
                }
                item = menu.findItem(R.id.menuid_multiselect_delete);
                if (item != null) {
                    item.setVisible(itemsSelected);
                }
                item = menu.findItem(R.id.menuid_multiselect_addtolabel);
                if (item != null) {
                    item.setTitle(getAddToLabelMenuItemTitle());
                    // Add-to-label is also hidden while the view is filtered by an album.
                    item.setVisible(itemsSelected && !isFilteredByAlbum());
                }
                item = menu.findItem(R.id.menuid_multiselect_removefromlabel);
                if (item != null) {
                    // Remove-from-label needs a selection, a label filter and a label that
                    // supports DELETE_LABEL. When hidden, its title is blanked, which also avoids
                    // calling getRemoveFromLabelMenuItemTitle with a null label filter.
                    boolean isShowRemoveFromLabel = (itemsSelected && getLabelFilter() != null && getLabelFilter().isSupported(Label.Capability.DELETE_LABEL)) ? true : false;
                    item.setTitle(isShowRemoveFromLabel ? getRemoveFromLabelMenuItemTitle() : "");
                    item.setVisible(isShowRemoveFromLabel);
                }

                MenuItem selectAllItem = menu.findItem(R.id.menuid_multiselect_selectall);
                MenuItem selectNoneItem = menu.findItem(R.id.menuid_multiselect_selectnone);
                if (selectAllItem != null && selectNoneItem != null) {
                    // Exactly one of select-all and select-none is visible: select-none once every
                    // item is selected, select-all otherwise.
                    if (allItemsSelected) {
                        selectAllItem.setVisible(false);
                        selectNoneItem.setVisible(true);
                    } else {
                        selectAllItem.setVisible(true);
                        selectNoneItem.setVisible(false);
                    }

                }
                result = true;
            } else {
                // Selective upload screens receive the update themselves when multiselect is on.
                if (isMultiSelectEnabled() && view.getContainerUiScreen() instanceof AndroidSelectiveUploadScreen) {
                    AndroidSelectiveUploadScreen aSUS = (AndroidSelectiveUploadScreen)view.getContainerUiScreen();
                    aSUS.updateActionBarActions();
                }
            }
        }
        return result;
    }

    /**
     * Update the action bar title
     */
    public void updateActionBarTitle() {
        // The activity comes from the view; with no activity the update is skipped and only
        // logged.
        final AppCompatActivity activity = (AppCompatActivity)((AndroidFullSourceView)view).getActivity();
        if (activity == null) {
            Log.info(TAG_LOG, "No AppCompatActivity: updateActionBarTitle aborted");
            return;
        }
        final ActionBar bar = activity.getSupportActionBar();
        // Selective upload controllers send the title to their screen's own title method instead
        // of to the action bar or mode.
        if (this instanceof SelectiveUploadViewController) {
            view.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // The title is computed inside the UI-thread runnable, so it reflects the
                    // selection at the time the runnable runs, not when it was posted.
                    String title = computeActionBarTitle();
                    if (view != null && view.getContainerUiScreen() != null) {
                        AndroidSelectiveUploadScreen selectiveUploadScreen = (AndroidSelectiveUploadScreen) view.getContainerUiScreen();
                        selectiveUploadScreen.updateActionBarTitle(title);
                    }
                }
            });
        } else {
            view.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    String title = computeActionBarTitle();
                    // A null title leaves the current title unchanged.
                    if (title != null) {
                        // The mode field is read when the runnable runs. An open action mode takes
                        // the title; otherwise the support action bar does.
                        if (mode != null) {
                            mode.setTitle(title);
                        } else {
                            bar.setTitle(title);
                        }
                    }
                }
            });
        }
    }

    protected String computeActionBarTitle() {
        if (view.getContainerUiScreen() instanceof AndroidEditPictureAccountScreen) {
            // On the edit-picture screen the title depends only on whether anything is selected;
            // every other screen uses the superclass title.
            return selectedItemsIds.isEmpty() ?
                    controller.getLocalization().getLanguage("accountsettings_edit_picture_title"):
                    controller.getLocalization().getLanguage("accountsettings_edit_picture_title_picture_selected");
        }
        return super.computeActionBarTitle();
    }

    protected void enterMultiSelectMode() {
        // The superclass state change runs before the Android hook that opens the action mode or
        // screen multiselect.
        super.enterMultiSelectMode();
        onEnterMultiSelectMode();
    }

    protected void onEnterMultiSelectMode() {
        if (!(this instanceof SelectiveUploadViewController)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "entering multi select mode for class " + view.getClass().getSimpleName()
                        + " it is contained into " + view.getContainerUiScreen().getClass().getSimpleName());
            }

             // An action mode is started only when the container is a BasicFragmentActivity; other
             // containers enter multiselect with no action mode.
             if (view.getContainerUiScreen() instanceof BasicFragmentActivity) {
                 BasicFragmentActivity fragmentActivity = (BasicFragmentActivity) view.getContainerUiScreen();
                 fragmentActivity.startSupportActionMode(new MultiselectCallback());
             }
        } else {
            // Selective upload screens show multiselect through their own flag instead of an
            // action mode.
            Log.debug(TAG_LOG, "entering multi select mode");
            ((AndroidSelectiveUploadScreen)(view.getContainerUiScreen())).enableMultiselectMode(true);
        }
    }

    protected void exitMultiSelectMode() {
        if (!(this instanceof SelectiveUploadViewController)) {
            // Finishing the mode after the superclass exit leads to
            // MultiselectCallback.onDestroyActionMode, which clears the stored mode and the
            // multiselect flag. The selective upload branch does not call the superclass exit; it
            // only clears the screen flag.
            super.exitMultiSelectMode();

            if (getActionMode() != null) {
                getActionMode().finish();
            }
        } else {
            ((AndroidSelectiveUploadScreen)(view.getContainerUiScreen())).enableMultiselectMode(false);
        }
        onExitMultiSelectMode();
    }

    /**
     * Empty hook run after every exit, on either branch.
     */
    protected void onExitMultiSelectMode() {}

    protected String getAddToLabelMenuItemTitle() {
        // The label for the add-to-label entry is localized with the plugin tag as its source.
        return localization.getLanguageWithSource("multiselect_btnAddToLabel", refreshablePlugin.getTag());
    }

    protected String getRemoveFromLabelMenuItemTitle() {
        String pluginTag = refreshablePlugin.getTag();
        // This requires a non-null label filter; updateActionBarActions calls it only when one
        // exists.
        String origin = getLabelFilter().getOrigin();
        return localization.getLanguageWithSuffixes("multiselect_btnRemoveFromLabel", pluginTag, origin);
    }

    protected String getPostToFamilyHubMenuItemTitle() {
        return localization.getLanguage("family_btnPostToFamilyHub");
    }

    protected String getSaveMenuItemTitle() {
        // The label for the save entry is localized with the plugin tag as its source.
        return localization.getLanguageWithSource("multiselect_btnSave", refreshablePlugin.getTag());
    }

    /**
     * Check if the item is selectable
     * @param item the item to be checked.
     * @param sourceMaxFileSize some sync sources have a maximum size allowed to single file. A value
     * equal or lower then 0 means no size check.
     * @return an error localized message in case the item is not selectable or null if the item
     * is fine.
     */
    protected String getItemNotSelectableErrorMessage(Tuple item, long sourceMaxFileSize) {
        // The size check is skipped when the limit is zero or negative, or when the item has no
        // size value. For example, a 150 MB item against a 100 MB limit returns the message with
        // ${MAX_SIZE} replaced by the formatted 100 MB.
        if (sourceMaxFileSize > 0) {
            Long itemSize = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("size"));
            if (itemSize != null) {
                if (itemSize > sourceMaxFileSize) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "The item is not selectable because it exceeds its max size");
                    }
                    String errorMsg = localization.getLanguageWithSource("multiselect_cannot_select_for_size", refreshablePlugin.getTag());
                    // The limit is formatted with the localized MB and GB unit strings.
                    String maxSizeFormatted = StringUtil.getFormattedSize(sourceMaxFileSize,
                            localization.getLanguage("accountsettings_unitsMB"),
                            localization.getLanguage("accountsettings_unitsGB"));
                    return StringUtil.replaceAll(errorMsg, "${MAX_SIZE}", maxSizeFormatted);
                }
            }
        }
        return null;
    }

    public void cancelFilter() {
        // Delegates to the superclass without adding Android behavior.
        super.cancelFilter();
    }

    /**
     * Action mode callback for multiselect. It ties the mode's life cycle to this controller's
     * menu, mode and multiselect state, and it calls through to its superclass on create and
     * destroy.
     */
    protected class MultiselectCallback extends BusNotifiedActionModeCallback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The menu and mode are stored before inflating, so later updates of menu visibility
            // and titles can find them.
            setMenu(menu);
            setActionMode(mode);
            MenuInflater inflater = mode.getMenuInflater();
            final boolean isEditPictureScreen = view.getContainerUiScreen() instanceof AndroidEditPictureAccountScreen;
            // The edit-picture menu is inflated before the shared multiselect menu, so its items
            // come first; that screen also sends no multiselect monitor report.
            if (isEditPictureScreen) {
                inflater.inflate(R.menu.menu_actionmode_edit_picture_account, menu);
            }
            inflater.inflate(R.menu.menu_multiselect_fullsource, menu);
            mode.setTitle(computeActionBarTitle());
            if (view instanceof AndroidFullSourceView && !isEditPictureScreen) {
                String tag = localization.getLanguage("monitor_tag_generic_actions_multiselect");
                view.reportToMonitor(tag);
            }
            super.onCreateActionMode(mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed on prepare; visibility
            // is updated through updateActionBarActions instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // Check if there is connectivity
            switch (item.getItemId()) {
                // First pass: a connectivity gate. Select-all, select-none and play never need a
                // connection.
                case R.id.menuid_multiselect_selectall:
                case R.id.menuid_multiselect_selectnone:
                case R.id.menuid_multiselect_play:
                    break;

                case R.id.menuid_multiselect_delete:
                    // Offline delete is blocked only when at least one selected item is remote; a
                    // selection of local-only items can still be deleted offline.
                    if (!PlatformFactory.createNetworkStatus().isConnected()) {
                        for (Long selectedItemId: getSelectedItemsIds()) {
                            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(selectedItemId, getDataTable());
                            if (MediaMetadataUtils.isRemoteItem(itemTuple)) {
                                Screen screen = (Screen)view.getContainerUiScreen();
                                displayManager.showMessage(screen, localization.getLanguage("no_connection_toast"));
                                mode.finish();
                                return false;
                            }
                        }
                    }
                    break;

                case R.id.menuid_share_via_mms:
                case R.id.menuid_share_via_email:
                case R.id.menuid_share:
                default:
                    // Every other id, the share ids included, needs a connection; offline, a
                    // message is shown, the mode is finished and false is returned.
                    if (!PlatformFactory.createNetworkStatus().isConnected()) {
                        Screen screen = (Screen)view.getContainerUiScreen();
                        displayManager.showMessage(screen, localization.getLanguage("no_connection_toast"));
                        mode.finish();
                        return false;
                    }
                    break;
            }

            // Second pass: handled ids return from here. Only ids that break out (share via email
            // under the cap, the sent-to services, MMS) reach the share-option lookup below; any
            // other unlisted id finishes the mode and returns false.
            switch (item.getItemId()) {
                case R.id.menuid_share_via:
                    // Share via refuses more than 250 items and any selection with local-only
                    // items; otherwise it sends the items and closes the mode.
                    if (getSelectedItemsCount() > MAX_NUMBER_ITEMS) {
                        showTooManyItemsSelectedMessage();
                        return false;
                    } else {
                        if (MediaMetadataUtils.containsLocalOnlyItems(getSelectedItemsIds(),
                                refreshablePlugin.getMetadataTable())) {
                            showLocalOnlyItemsMessage(getSelectedItemsCount());
                            return false;
                        }
                        sendTo();
                        mode.finish();
                    }
                    return true;
                case R.id.menuid_share_via_email:
                    if (getSelectedItemsCount() > MAX_NUMBER_ITEMS) {
                        showTooManyItemsSelectedMessage();
                        return false;
                    }
                    break;
                case R.id.menuid_sent_to_facebook:
                case R.id.menuid_sent_to_flickr:
                case R.id.menuid_sent_to_picasa:
                case R.id.menuid_sent_to_twitter:
                case R.id.menuid_sent_to_youtube:
                case R.id.menuid_share_via_mms:
                    break;
                case R.id.menuid_share:

                    MenuItem item1 = menu.findItem(R.id.menuid_share);
                    item1.getSubMenu().clear();
                    menuAppendPostToFamily(item1.getSubMenu());
                    shareOptions = shareItemsDropdown(getSelectedItemsIds(), getSelectedCopyrightedItemsCount() > 0);
                    Context context = ((AndroidFullSourceView)view).getActivity();
                    ShareSubmenuHelper.setupShareMenu(item1, shareOptions, context);
                    return true;
                case R.id.menuid_get_link:
                    if (MediaMetadataUtils.containsLocalOnlyItems(getSelectedItemsIds(),
                            refreshablePlugin.getMetadataTable())) {
                        showLocalOnlyItemsMessage(getSelectedItemsCount());
                        return false;
                    }
                    getLink();
                    return true;
                case R.id.menuid_post_to_family:
                    reportPostToFamilyToMonitor();
                    postToFamilyHubSelected();
                    mode.finish();
                    return true;
                case R.id.menuid_multiselect_play:
                    // The selection is copied so the previewer's id list does not follow later
                    // selection changes. Playback starts at the first selected id, so at least one
                    // item must be selected.
                    Vector<Long> selectedItemsShallowCopy = new Vector<Long>(selectedItemsIds);
                    ItemIdArrayQueryResultProvider provider = new ItemIdArrayQueryResultProvider(selectedItemsShallowCopy);
                    provider.atItemId(selectedItemsShallowCopy.get(0));
                    Previewer p = new Previewer(refreshablePlugin, controller);
                    p.open(provider, -1, null);
                    mode.finish();
                    return true;
                case R.id.menuid_multiselect_selectall:
                    selectAllItems();
                    return true;
                case R.id.menuid_multiselect_selectnone:
                    unselectAllItems();
                    return true;
                // The thumbnail path goes back to the caller with result code 11; the path is null
                // unless exactly one item is selected.
                case R.id.menuid_selectpicture_confirm:
                    {
                        AndroidEditPictureAccountScreen activity = (AndroidEditPictureAccountScreen)view.getContainerUiScreen();
                        Intent data = new Intent();
                        data.putExtra(PICTURE_SELECTED_EXTRA, getSelectedItemThumbnailUrl());
                        activity.setResult(11, data);
                        activity.finish();
                    }
                    return true;
                case R.id.menuid_multiselect_addtolabel:
                    addToLabelsSelected();
                    return true;
                case R.id.menuid_multiselect_removefromlabel:
                    removeFromLabelsSelected();
                    mode.finish();
                    return true;
                case R.id.menuid_multiselect_fullsource_download:
                    if (view instanceof AndroidFullSourceView) {
                        String tag = controller.getLocalization().getLanguage("monitor_tag_generic_actions_save_to_device");
                        view.reportToMonitor(tag);
                    }
                    // With an empty selection only a message is shown and the mode stays open;
                    // otherwise a copy of the ids is saved and the mode is finished.
                    if (getSelectedItemsCount() > 0) {
                        final Vector<Long> allSelectedItems = new Vector<Long>();
                        allSelectedItems.addAll(getSelectedItemsIds());
                        saveItems(allSelectedItems);
                        mode.finish();
                    } else {
                        displayManager.showMessage(controller.getMainScreenController().getMainScreen(),
                                localization.getLanguage("option_download_selected_with_no_item"));
                    }
                    return true;
                case R.id.menuid_multiselect_delete:
                    // Delete returns whatever deleteSelectedItems reports; the mode is finished
                    // later by the dialog's confirmation callback.
                    return deleteSelectedItems();
                default:
                    mode.finish();
                    return false;
            }

            // The matched option performs the share, and monitor events follow; when no option
            // matches, the click is still consumed.
            ShareDialogOption shareOption = ShareSubmenuHelper.findShareOptionFromMenuId(shareOptions, item.getItemId());
            if (shareOption != null) {
                shareOption.onClick();
                GallavioMediaSyncSource syncSource = (GallavioMediaSyncSource) refreshablePlugin.getSyncSource();
                Vector<String> supportedOrigins = syncSource.getSupportedOrigins();
                // The face-hint flag is computed once for the whole selection and added to every
                // event sent below.
                boolean faceHintDisplayed = PlatformFactory.createMediaUtils()
                        .isFaceHintHasBeenDisplayedForAnyOf(new Vector<Long>(getSelectedItemsIds()));
                // Report a share event once for each supported origin found among the selected items
                for (Long itemId : getSelectedItemsIds()) {
                    // Each reported origin is removed from the supported list, so one event is
                    // sent per origin. For example, origins A, A and B with {A, B} supported give
                    // two events; once the list is empty the loop stops.
                    if (supportedOrigins.isEmpty()) {
                        break;
                    }
                    Tuple tuple = getTupleForItemId(itemId);
                    String serviceName = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("origin"));
                    if (supportedOrigins.contains(serviceName)) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put(MonitorReporterUtils.Extra.ITEM.toString(),
                                localization.getLanguageWithSource("monitor_tag_name", refreshablePlugin.getTag()));
                        params.put(MonitorReporterUtils.Extra.CLOUD.toString(),
                                MonitorReporterUtils.normalizeCloudValue(serviceName));
                        if (faceHintDisplayed) {
                            params.put(MonitorReporterUtils.Extra.FACE_DETECTED_HINT_DISPLAYED.toString(),
                                    Boolean.TRUE.toString());
                        }
                        displayManager.reportToMonitor(MonitorReporterUtils.Event.SHARE.toString(), params);
                        supportedOrigins.remove(serviceName);
                    }
                }
            }
            return true;
        }

        private String getSelectedItemThumbnailUrl() {
            // Returns null unless exactly one item is selected and its tuple can be retrieved.
            if (selectedItemsIds.size() == 1 ) {
                Tuple item = MediaMetadataUtils.retrieveItemTuple(selectedItemsIds.firstElement(), getDataTable());
                if (item != null) {
                    return item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("thumbnail_path"));
                }
            }
            return null;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The stored mode is cleared and multiselect turned off before the superclass callback
            // runs, so updateActionBarTitle falls back to the action bar.
            setActionMode(null);
            setMultiSelectEnabled(false);
            super.onDestroyActionMode(mode);
        }

        private boolean deleteSelectedItems() {
            // While the player is playing or preparing, deleting a selection that contains the
            // current item is refused with a message, and false is returned without opening a
            // dialog.
            if (view instanceof AndroidFullSourceView) {
                String tag = controller.getLocalization().getLanguage("monitor_tag_generic_actions_delete");
                view.reportToMonitor(tag);
            }
            // Retrieve the itemPlayer and check its status
            ItemPlayer itemPlayer = refreshablePlugin.getItemPlayer();
            int playerStatus = itemPlayer.getStatus();

            if ((playerStatus == ItemPlayer.STATUS_PLAYING) || (playerStatus == ItemPlayer.STATUS_PREPARING)) {
                // Get the current item id
                Long currentPlayingItemId = itemPlayer.getCurrentItem().getId();

                // And if you try to delete the current item, the operation aborts and a message is shown
                if (selectedItemsIds.contains(currentPlayingItemId)) {
                    displayManager.showMessage((Screen)view.getContainerUiScreen(), controller
                            .getLocalization().getLanguage("open_item_cannot_delete_track_being_played"));
                    return false;
                }
            }

            // With an empty selection no dialog opens, yet true is still returned; the copied list
            // stays fixed while the dialog is open.
            if (!selectedItemsIds.isEmpty()) {
                // We need to get a copy of the selected items in order to avoid a concurrent
                // modification.
                final Vector<Long> allSelectedItems = new Vector<Long>();
                allSelectedItems.addAll(selectedItemsIds);
                DeleteDialogController deleteDialog = new DeleteDialogController(allSelectedItems,
                        refreshablePlugin, (Screen) view.getContainerUiScreen(), controller);
                // On confirmation the mode is finished on the UI thread, and a configuration
                // change message of type 4 carrying the plugin is posted on the bus.
                deleteDialog.promptItemDeletion(new Runnable() {
                    @Override
                    public void run() {
                        view.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                mode.finish();
                            }
                        });
                        Configuration.ConfigurationChangeMessage msg = new Configuration.ConfigurationChangeMessage();
                        msg.setType(4);
                        msg.setRefreshablePlugin(refreshablePlugin);
                        BusService.sendMessage(msg);
                    }
                });
            }
            return true;
        }
    }
}
