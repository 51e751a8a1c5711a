/*
 * Shows one media item from the refreshable plugin named in the fragment arguments, and handles
 * the actions offered on it. The menus (options menu and bottom menu) are shown or hidden
 * according to the item's stored metadata: ownership, family membership, remote-only state and
 * favorite state. Menu selections go to `onOptionsItemSelected`, which passes work to the
 * controller, label, delete, share, save and family handlers and reports most actions to the
 * monitor. The displayed image comes from `resource`: `setResource` or the background
 * `RemoteVersionUpdater` sets it, and `drawBitmap` paints it into the zoomable view. A
 * subscription opened in `onAttach` and disposed in `onDetach` mirrors network operation progress
 * into a bar placed under the status bar.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.SubMenuBuilder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavio.android.ActivityResultUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.FavoriteHelper;
import com.gallavio.android.JITTipsController;
import com.gallavio.android.ShareSubmenuHelper;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.android.cast.MenuCastController;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AddToLabelHandler;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DeleteDialogController;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.NetworkOperationObserver;
import com.gallavio.client.controller.SaveItemsHandler;
import com.gallavio.client.controller.ShareDialogController;
import com.gallavio.client.controller.ShareDialogOption;
import com.gallavio.client.controller.SourceHolderFragmentController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.Monitor;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.LabelsItemInfoFactory;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.OpenItemStateHandler;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.FaceDetectionView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.SerializedExecutor;
import com.gallavio.util.StringUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Implements the share-menu callbacks used by the open-collection screen and the face-detection
 * tooltip callbacks, which show or remove a tooltip anchored on the share action.
 */
public class SourceHolderFragment extends BasicFragment implements BaseOpenCollectionScreen.ShareMenuHandler,
        FaceDetectionView {

    /**
     * `ITEM_ID` and `REFRESHABLE_PLUGIN_ID` are read on every metadata lookup, so a fragment used
     * without these arguments resolves item 0 and plugin 0.
     */
    public static final String ITEM_ID = "item_id";
    public static final String REFRESHABLE_PLUGIN_ID = "refreshable_plugin_id";
    public static final String LABEL_ID = "labelId";
    /**
     * Together with `LABEL_ID`, this flag decides whether the info panel adds a "shared by" row
     * naming the label item's owner.
     */
    public static final String ITEM_BELONG_TO_LABEL = "itemBelongToLabel";
    public static final String ITEM_MEDIA_TYPE = "item_media_type";
    /**
     * `parseArguments` reads these two keys from both the arguments and the saved state, and
     * `onSaveInstanceState` writes both of them back.
     */
    public static final String SET_ZOOMABLE = "setZoomable";
    public static final String SET_RESOURCE_NUMBER = "setResourceNumber";

    /**
     * Saved-state key for the current resource, written only when `resource` is an `Integer` or a
     * `String`.
     */
    public static final String RESOURCE = "resource";
    /**
     * Used when the resource-number argument is absent.
     */
    public static final int DEFAULT_RESOURCE_NUMBER = -1;
    public static final int EDIT_PICTURE_REQUEST_CODE = 4;

    private static final String TAG_LOG = SourceHolderFragment.class.getSimpleName();

    /**
     * True while the system UI is not in fullscreen; the network bar is shown only when this and
     * `networkProgressVisible` are both true.
     */
    private boolean isUiVisible;
    private boolean networkProgressVisible = false;
    private ProgressBar progressBar;
    private ProgressBar networkProgressBar;
    /**
     * Inflated lazily from a `ViewStub` on the first info action and reset to null in
     * `onDestroyView`, so the next view inflates its own panel.
     */
    protected View infoPanel;

    private RefreshablePlugin refreshablePlugin;

    /**
     * Whichever menu (top options or bottom bar) was last found to contain the favorites item;
     * `mIsBottomBarMenuActive` tells `FavoriteHelper` which set of item ids to look for.
     */
    protected Menu mMenu;
    protected boolean mIsBottomBarMenuActive;
    /**
     * Set when the share submenu is built, and cleared by any menu selection or when
     * `setShareMenuClosedIfNeeded` sees the share submenu close.
     */
    private boolean mIsShareMenuOpened;

    /**
     * Pending favorite-persistence task; `mIsTaskAlreadyPosted` stays true from posting until the
     * task has run, which keeps a second task from being queued.
     */
    private Runnable mUpdateTask;
    private boolean mIsTaskAlreadyPosted;
    private Handler mItemUpdateHandler;

    private Disposable networkProgressDisposable;

    protected SourceHolderFragmentController sourceHolderFragmentController;
    private AddToLabelHandler addToLabelHandler;
    /**
     * Static, so one flag is shared by every instance and is set and cleared by whichever
     * `RemoteVersionUpdater` runs.
     */
    private static boolean isNeaterVersionDownloading = false;
    /**
     * Created only on Honeycomb and later; `onViewCreated` uses it only on that same branch.
     */
    private static SerializedExecutor serializedExecutor;

    /**
     * Either a `Box` whose content is a drawable resource id, or a `String` file path;
     * `drawBitmap` ignores any other type.
     */
    private Object resource = null;

    /**
     * Stored by `setResource` and fetched in the background when `onViewCreated` runs.
     */
    private OpenItemRepresentation.RemoteNeaterVersion remoteNeaterVersion = null;
    private RemoteVersionUpdater remoteVersionUpdater;
    private GallavioSubsamplingScaleImageView zoomableImageView;

    /**
     * Rebuilt each time the share submenu opens; clicked social/share item ids are mapped back to
     * an option through this array.
     */
    private ShareDialogOption[] shareOptions;
    private boolean isZoomable;
    private int resourceNumber = DEFAULT_RESOURCE_NUMBER;

    protected JITTipsController jitTipsController;

    static {
        // `executeOnExecutor`, used with this executor, exists only from Honeycomb on, so older
        // devices fall back to `execute()` in `onViewCreated`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            serializedExecutor = new SerializedExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Sets up the favorite handler, empty share options and the tips controller; arguments are
     * parsed again in `setArguments` and `onCreate`.
     */
    public SourceHolderFragment() {
        Bundle fragmentArguments = getArguments();

        // A `Handler` built without a looper is bound to the looper of the thread that constructs
        // the fragment.
        mItemUpdateHandler = new Handler();
        if (fragmentArguments != null) {
            isZoomable = fragmentArguments.getBoolean(SET_ZOOMABLE);
            resourceNumber = fragmentArguments.getInt(SET_RESOURCE_NUMBER, DEFAULT_RESOURCE_NUMBER);
        }

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "New " + this + " with resourceNumber=" + resourceNumber);
        }

        // Starting with an empty array means a share click before any submenu build finds no
        // option rather than failing on null.
        shareOptions = new ShareDialogOption[0];

        jitTipsController = new JITTipsController();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores `isZoomable` and `resourceNumber` from saved state, which `onSaveInstanceState`
        // writes under the same keys as the arguments.
        parseArguments(savedInstanceState);

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "(Re)created " + this + " with resourceNumber=" + resourceNumber);
        }


        // Without this the host never calls `onCreateOptionsMenu` or `onPrepareOptionsMenu` for
        // this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreateView() " + this);
        }

        // Passing false for `attachToRoot` leaves attaching to the fragment manager; the layout
        // still gets the container's layout params.
        View v = inflater.inflate(getLayoutId(), container, false);

        return v;
    }

    @Override
    public void onStop() {
        // A favorite write still waiting on its 3000 ms delay is re-posted to run right away, so
        // it is not left waiting after the fragment stops.
        if (mIsTaskAlreadyPosted) {
            mItemUpdateHandler.removeCallbacks(mUpdateTask);
            mItemUpdateHandler.post(mUpdateTask);
        }
        super.onStop();
    }

    /**
     * Subclasses may return another layout, but it must provide the image, progress, network
     * progress and info-panel stub ids looked up in this class.
     */
    protected int getLayoutId() {
        return R.layout.view_page_open_item;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Family items get nothing from this inflate, so only the cast item handled below can
        // appear for them.
        if (!isFamily()) {
            inflater.inflate(R.menu.menu_singleitem_not_family, menu);
        }

        // Returns the media route item, or null when there is none in the menu.
        MenuItem mediaRouteMenuItem = MenuCastController.changeMenuVisibility(menu, getCastController());

        //hide if item is not owned by current user
        if (mediaRouteMenuItem != null) {
            // The cast item is shown only for the owner's own items and only when the plugin
            // supports casting; for example, an owner's item in a plugin without cast support
            // stays hidden.
            if (!isUserTheOwnerOfCurrentItem()) {
                mediaRouteMenuItem.setVisible(false);
            } else {
                mediaRouteMenuItem.setVisible(getRefreshablePlugin().supportsItemCast());
            }
        }

        MenuItem  favoritesMenu = menu.findItem(R.id.menuid_favorites);

        // This menu becomes the target for favorite icon updates only if it actually holds the
        // favorites item; a bottom menu can take that role later in `onCreateBottomOptionsMenu`.
        if (favoritesMenu != null) {
            mMenu = menu;
            mIsBottomBarMenuActive = false;
        }

    }

    /**
     * Compares the plugin id read from the arguments with the family plugin id.
     */
    public boolean isFamily() {
        return getRefreshablePlugin().getId() == RefreshablePluginManager.FAMILY_ID;
    }

    /**
     * Any item that `MediaMetadataUtils` does not classify as a hub item counts as such an item.
     */
    public boolean isXCloudItem(Tuple itemTuple) {
        return !MediaMetadataUtils.isOneMediaHubItem(itemTuple);
    }

    /**
     * Reads the item's tuple from the plugin's metadata table on every call, so the answer follows
     * the latest stored owner.
     */
    public boolean isUserTheOwnerOfCurrentItem() {
        Tuple item = MediaMetadataUtils.retrieveItemTuple(getItemId(), getRefreshablePlugin().getMetadataTable());
        return MediaMetadataUtils.isCurrentUserTheOwner(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Brings the favorite icons in line with the database before the other visibility rules in
        // `onPrepareMenu` run.
        setupFavoriteItemState();
        onPrepareMenu(menu);
    }

    private void onPrepareMenu(Menu menu) {
        // When the item's row has gone, for example right after deletion, the menu is left as it
        // is.
        if (!isItemStillThere()) {
            return;
        }

        // Save-to-gallery is offered only for items stored remotely that have neither a download
        // task nor a save task queued.
        if (isRemoteOnlyItem() && !isDowloadingOrPendingDownload()) {
            showMenuItem(menu, R.id.menuid_savetogallery);
        }

        // For family items exactly one of remove-from-hub and import is visible: remove when the
        // current user owns the item, import otherwise.
        if (isFamily()) {
            if (isMyFamilyItem()) {
                showMenuItem(menu, R.id.menuid_singleitem_removeFromFamilyHub);
                hideMenuItem(menu, R.id.menuid_singleitem_importToMyAccount);
            } else {
                showMenuItem(menu, R.id.menuid_singleitem_importToMyAccount);
                hideMenuItem(menu, R.id.menuid_singleitem_removeFromFamilyHub);
            }
        } else {
            setupFavoriteItemState();
        }

        // Add-to-album and delete are shown to the owner and hidden from everyone else, in every
        // plugin.
        boolean currentUserIsOwner = isUserTheOwnerOfCurrentItem();
        if (currentUserIsOwner) {
            showMenuItem(menu, R.id.menuid_fragment_add_to_album);
            showMenuItem(menu, R.id.menuid_delete);
        } else {
            hideMenuItem(menu, R.id.menuid_fragment_add_to_album);
            hideMenuItem(menu, R.id.menuid_delete);
        }
    }

    /**
     * Null means the metadata table no longer has a row for this item id.
     */
    private boolean isItemStillThere() {
        return MediaMetadataUtils.retrieveItemTuple(getItemId(), getRefreshablePlugin().getMetadataTable()) != null;
    }

    @Override
    public boolean isShareMenuOpened() {
        return mIsShareMenuOpened;
    }

    @Override
    public void openShareMenu() {
        // Asks the last claimed menu to run the share item, which opens its submenu; does nothing
        // before a menu with the favorites item has been created.
        if (mMenu != null) {
            mMenu.performIdentifierAction(R.id.menuid_fragment_share, 0);
        }
    }

    @Override
    public void closeShareMenu() {
        if (mMenu != null) {
            mMenu.close();
        }
    }

    @Override
    public void setShareMenuClosedIfNeeded(Menu menu) {
        // Only a submenu has a parent; the flag is cleared when the parent's first item is the
        // share item, which is how the share submenu is told apart from others.
        if (menu instanceof SubMenuBuilder) {
            Menu parentMenu = ((SubMenuBuilder) menu).getParentMenu();
            if (parentMenu.size() > 0) {
                int itemId = parentMenu.getItem(0).getItemId();
                if (R.id.menuid_fragment_share == itemId) {
                    mIsShareMenuOpened = false;
                }
            }
        }
    }

    /**
     * True when either a download task for the item or a save task for it is found in the network
     * task executor; `|=` combines the two lookups.
     */
    private boolean isDowloadingOrPendingDownload() {
        boolean isDowloading = Controller.getInstance().getNetworkTaskExecutor()
                .findItemDownloadTask(getItemId(), getRefreshablePlugin().getSyncSource()) != null;

        // A save-to-device request counts too, so save-to-gallery stays hidden while that request
        // is queued.
        isDowloading |= Controller.getInstance().getNetworkTaskExecutor()
                .findSaveItemsTask(getItemId(), getRefreshablePlugin()) != null;

        return isDowloading;
    }

    private boolean isRemoteOnlyItem() {
        Tuple tuple = MediaMetadataUtils.retrieveItemTuple(getItemId(), getRefreshablePlugin().getMetadataTable());
        return MediaMetadataUtils.isRemoteOnlyItem(tuple);
    }

    /**
     * Compares the family-hub owner of this item with the user id in the current profile.
     */
    protected boolean isMyFamilyItem() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        FamilyItemsMetadata familyItemsMetadata = new FamilyItemsMetadata();
        String me = configuration.getProfileModel().getUserid();
        return familyItemsMetadata.isOwnedBy(getItemId(), me);
    }

    protected void hideMenuItem(Menu menu, int menuId) {
        android.view.MenuItem item = menu.findItem(menuId);
        if (item != null) {
            item.setVisible(false);
        }
    }

    protected void showMenuItem(Menu menu, int menuId) {
        android.view.MenuItem item = menu.findItem(menuId);
        if (item != null) {
            item.setVisible(true);
        }
    }

    protected Localization getLocalization() {
        return getController().getLocalization();
    }

    protected Controller getController() {
        return Controller.getInstance();
    }

    /**
     * Cached after the first lookup; the plugin id comes from the arguments, and `getInt` gives 0
     * when the key is missing.
     */
    protected RefreshablePlugin getRefreshablePlugin() {
        if (refreshablePlugin == null) {
            refreshablePlugin = getController()
                    .getRefreshablePluginManager()
                    .getRefreshablePlugin(getArguments().getInt(REFRESHABLE_PLUGIN_ID));
        }
        return refreshablePlugin;
    }

    /**
     * `getLong` returns 0 when `ITEM_ID` is absent; the result is boxed into a `Long`.
     */
    protected Long getItemId() {
        return this.getArguments().getLong(ITEM_ID);
    }

    private boolean itemBelongToSharedLabel() {
        return this.getArguments().getBoolean(ITEM_BELONG_TO_LABEL, false);
    }

    private long getLabelId() {
        return this.getArguments().getLong(LABEL_ID, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection first marks the share menu as closed; the share branch below sets it
        // back to true.
        mIsShareMenuOpened = false;
        Long itemId; 
        itemId = getItemId();
        // Cases that end in `break` fall through to `return false`, so the host sees those
        // selections as not consumed even though they were acted on.
        switch (item.getItemId()) {
            case R.id.menuid_get_link:
                getSourceHolderFragmentController().getLinkButtonSelected();
                break;
            // Posting needs a connection; when offline the helper shows the no-connection message
            // and nothing is posted or reported.
            case R.id.menuid_post_to_family:
                if (null != itemId) {
                    if (isConnectionAvailableOrDisplayMessage()) {
                        FamilyHubActionHandler familyHubActionHandler = new FamilyHubActionHandler(getController());
                        Vector<Long> itemIds = new Vector<Long>();
                        itemIds.add(itemId);
                        familyHubActionHandler.postItemsToFamilyHub(itemIds, getRefreshablePlugin(), (Screen) getActivity());
                        reportPostToFamilyToMonitor();
                    }
                }
                return true;
            // Both share ids rebuild the submenu on every open, so the options reflect the item's
            // current state and the family hub's existence.
            case R.id.menuid_share:
            case R.id.menuid_fragment_share:
                setupShareSubmenu(item);
                mIsShareMenuOpened = true;
                jitTipsController.dismissJitTips(JITTipsController.Tip.SOURCEHOLDER_FRAGMENT_SHARE);
                return true;
            case R.id.menuid_savetogallery:
                handleSaveToGallery();
                break;
            case R.id.menuid_favorites:
            case R.id.menuid_non_favorites:
            case R.id.menuid_fragment_mark_favorite:
            case R.id.menuid_fragment_mark_non_favorite:
                onFavoritePressed();
                return true;
            case R.id.menuid_fragment_add_to_album:
                addToLabelButtonSelected();
                break;
            // The clicked id is matched against `shareOptions` from the last submenu build; an id
            // with no match yields null, which `handleShareOption` ignores.
            case R.id.menuid_sent_to_facebook:
            case R.id.menuid_sent_to_flickr:
            case R.id.menuid_sent_to_picasa:
            case R.id.menuid_sent_to_twitter:
            case R.id.menuid_sent_to_youtube:
            case R.id.menuid_share_via_email:
            case R.id.menuid_share_via_mms:
                ShareDialogOption shareOption = ShareSubmenuHelper.findShareOptionFromMenuId(shareOptions, item.getItemId());
                handleShareOption(shareOption);
                return true;
            // The info panel is inflated only once per view, then refilled with current metadata
            // each time before being toggled.
            case R.id.menuid_fragment_info:
                if (infoPanel == null) {
                    infoPanel = ((ViewStub) getView().findViewById(R.id.stub_infopanel)).inflate();
                }
                setDetailsOnView(infoPanel);
                toggleInfoPanel(infoPanel);
                return true;
            case R.id.menuid_delete:
                handleDeleteButton();
                return true;
            case R.id.menuid_share_via:
                // Native sharing is refused for items that exist only on the device: the message
                // is the localized text built with count 1, and no event is reported.
                Tuple itemTuple = sourceHolderFragmentController.getCurrentItem();
                if (MediaMetadataUtils.isLocalOnlyItem(itemTuple)) {
                    String message = getLocalization().getLanguageWithNumber("native_share_local_only_items", 1);
                    getController().getDisplayManager().showMessage(message);
                } else {
                    String action = MonitorReporterUtils.Event.SHARE.toString();
                    HashMap<String, String> extras = getHashmapWithItemSourceAndCloud();

                    MonitorReporterUtils.reportEvent(action, extras);

                    getSourceHolderFragmentController().sendToNativeApps();
                }
                break;
            // Import copies the item into the user's own account; like the other family actions it
            // requires a connection.
            case R.id.menuid_singleitem_importToMyAccount:
                if (null != itemId) {
                    if (isConnectionAvailableOrDisplayMessage()) {
                        Vector<Long> itemsIds = new Vector<Long>();
                        itemsIds.add(itemId);
                        FamilyHubActionHandler familyHubActionHandler = new FamilyHubActionHandler(getController());
                        familyHubActionHandler.importItemsToMyAccount(itemsIds, (Screen) getActivity());
                    }
                }
                return true;
            // Removal is reported to the monitor only after the handler has been asked to remove
            // the item.
            case R.id.menuid_singleitem_removeFromFamilyHub:
                if (null != itemId) {
                    if (isConnectionAvailableOrDisplayMessage()) {
                        FamilyHubActionHandler familyHubActionHandler = new FamilyHubActionHandler(getController());
                        familyHubActionHandler.removeFromFamilyHub(itemId, (Screen) getActivity());
                        reportRemoveFromFamilyToMonitor();
                    }
                }
                return true;
        }

        return false;
    }

    private void handleSaveToGallery() {
        // Once the save is triggered, the options menu is invalidated so that `onPrepareMenu`
        // hides save-to-gallery while the task is pending.
        handleDownloadWithCallbacks(() -> {
            supportInvalidateOptionsMenu();
        }, null);
    }

    /**
     * `onCompleted` may be null. The second argument lets the save run without asking for a
     * location unless the plugin forces the user to choose one.
     */
    protected void handleDownloadWithCallbacks(Runnable onTriggered, Runnable onCompleted) {
        if (isConnectionAvailableOrDisplayMessage()) {
            reportDownloadToMonitor();
            Vector<Long> items = new Vector<Long>();
            items.addElement(getItemId());
            SaveItemsHandler saveItemsHandler = new SaveItemsHandler(getRefreshablePlugin(), Controller.getInstance());
            saveItemsHandler.saveItems(
                    items,
                    !getRefreshablePlugin().getForceSelectionOfDownloadLocation(),
                    (Screen) getActivity(),
                    onTriggered,
                    onCompleted);
        }
    }

    /**
     * Toggles the controller's favorite state at once and updates the icons; the database write is
     * deferred by `postDelayedIsItemFavoriteCheck`.
     */
    private void onFavoritePressed() {
        getSourceHolderFragmentController().onFavoritePressed();

        invalidateFavoriteItem(getSourceHolderFragmentController().isItemMarkedAsFavorite());
        postDelayedIsItemFavoriteCheck(getItemId());
        jitTipsController.dismissJitTips(JITTipsController.Tip.SOURCEHOLDER_FRAGMENT_FAVORITE);
    }

    /**
     * Only one write is pending at a time, and it reads the controller state when it runs.
     * Example: pressing twice within 3000 ms toggles on and then off; the single task then writes
     * "off", and the second press posts nothing new.
     */
    private void postDelayedIsItemFavoriteCheck(final long itemId) {
        if (!mIsTaskAlreadyPosted) {
            mIsTaskAlreadyPosted = true;
            mUpdateTask = new Runnable() {
                @Override
                public void run() {
                    FavoriteHelper.markItemAsFavoriteIfNeeded(itemId, getRefreshablePlugin(),
                            getSourceHolderFragmentController().isItemMarkedAsFavorite());

                    // Clearing the flag lets the next press schedule a new write and lets
                    // `setupFavoriteItemState` trust the database again.
                    mIsTaskAlreadyPosted = false;
                }
            };

            mItemUpdateHandler.postDelayed(mUpdateTask, 3000L);
        }
    }

    /**
     * Does nothing until a menu holding the favorite items exists and the fragment is attached,
     * because the helper needs the container activity.
     */
    public void invalidateFavoriteItem(boolean isFavorite) {
        if (null != mMenu && isAdded()) {
            MenuItem favoriteItem = FavoriteHelper.getFavoriteMenuItem(mMenu, mIsBottomBarMenuActive);
            MenuItem nonFavoriteItem = FavoriteHelper.getNonFavoriteMenuItem(mMenu, mIsBottomBarMenuActive);

            FavoriteHelper.setFavoriteMenuItemsVisibility(getContainerActivity(), isFavorite, favoriteItem, nonFavoriteItem);
        }
    }

    /**
     * While no write is pending, the database value wins. Example: the database says favorite and
     * the controller says not, so `onFavoritePressed` flips the controller to match. While a write
     * is pending, the controller state is shown instead, since the database may not have it yet.
     * Family items are skipped.
     */
    private void setupFavoriteItemState() {
        if (getRefreshablePlugin().getId() != RefreshablePluginManager.FAMILY_ID) {
            if (!mIsTaskAlreadyPosted) {
                Tuple item = MediaMetadataUtils.retrieveItemTuple(getItemId(), getRefreshablePlugin().getMetadataTable());
                if (item != null) {
                    boolean isItemInDatabaseMarkedAsFavorite = MediaMetadataUtils.isFavorite(item);
                    if (isItemInDatabaseMarkedAsFavorite != getSourceHolderFragmentController().isItemMarkedAsFavorite()) {
                        getSourceHolderFragmentController().onFavoritePressed();
                    }
                    invalidateFavoriteItem(isItemInDatabaseMarkedAsFavorite);
                }
            } else {
                invalidateFavoriteItem(getSourceHolderFragmentController().isItemMarkedAsFavorite());
            }
        }
    }

    /**
     * The submenu is cleared and rebuilt: the post-to-family entry first (if a family exists),
     * then the share options, then click handlers for all entries.
     */
    private void setupShareSubmenu(MenuItem shareMenu) {
        shareMenu.getSubMenu().clear();
        menuAppendPostToFamily(shareMenu.getSubMenu());
        shareOptions = shareButtonDropdownOptions();

        ShareSubmenuHelper.setupShareMenu(shareMenu, shareOptions, getContext());
        setupShareSubmenuHandlers(shareMenu);
    }

    /**
     * Each submenu entry sends its click back through `onOptionsItemSelected`, so submenu items
     * are handled by the same switch as top-level items.
     */
    private void setupShareSubmenuHandlers(MenuItem shareMenu) {
        for (int i = 0; i < shareMenu.getSubMenu().size(); i++) {
            MenuItem menuItem = shareMenu.getSubMenu().getItem(i);
            android.view.MenuItem.OnMenuItemClickListener clickListener = new android.view.MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                    return onOptionsItemSelected(menuItem);
                }
            };

            menuItem.setOnMenuItemClickListener(clickListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful return from the label picker: the extras say whether an
        // existing label was chosen or a new one is to be created. Every result is still passed to
        // `super`.
        if (requestCode == AddToLabelHandler.PICK_LABEL_REQUEST_CODE &&
                resultCode == Activity.RESULT_OK) {

            if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                ActivityResultUtils.addItemsToLabelWithDataFromExtra(data, (Screen) getActivity(), getController());
            } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                ActivityResultUtils.createNewLabelWithDataFromExtra(data, (Screen) getActivity(), getController());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void addToLabelButtonSelected() {
        if (isConnectionAvailableOrDisplayMessage()) {
            // Capacity 1 because exactly one item, this fragment's item, is added to a label.
            Vector<Long> itemsIds = new Vector<Long>(1);
            itemsIds.add(getItemId());
            addToLabelHandler = new AddToLabelHandler(getRefreshablePlugin(), Controller.getInstance());
            addToLabelHandler.handlePromptLabelPickerForItems(itemsIds, this);
        }
    }

    /**
     * The delete event is reported right after the deletion prompt is requested, without waiting
     * for the prompt's callback.
     */
    private void handleDeleteButton() {
        deleteCurrentItem();

        String action = getLocalization().getLanguage("monitor_tag_generic_actions_delete");
        HashMap<String, String> extras = getHashmapWithItemSourceAndCloud();

        MonitorReporterUtils.reportEvent(action, extras);
    }

    protected void deleteCurrentItem() {
        Vector<Long> items = new Vector<Long>();
        items.add(getItemId());
        DeleteDialogController dc =
                new DeleteDialogController(items, getRefreshablePlugin(), (Screen) getActivity(), getController());

        // The completion callback passed to the prompt does nothing.
        dc.promptItemDeletion(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Safe to call after detach: with no activity there is no menu to invalidate.
     */
    protected void supportInvalidateOptionsMenu() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    public ShareDialogOption[] shareButtonDropdownOptions() {
        if (getRefreshablePlugin() == null) {
            return new ShareDialogOption[0];
        }
        Vector<Long> items = new Vector<Long>();
        items.addElement(getItemId());
        Screen screen = (Screen) getActivity();
        Tuple item = MediaMetadataUtils.retrieveItemTuple(getItemId(), getRefreshablePlugin().getMetadataTable());
        ShareDialogController sd = new ShareDialogController(items, getRefreshablePlugin(),
                screen, getController(), MediaMetadataUtils.isCopyrighted(item));
        return sd.getDropdownShareOptions();
    }

    /**
     * Showing info reports the info page as a named activity with the item-source extra; hiding it
     * reports a plain resume of the container screen. Both need the monitor enabled and allowed by
     * the user.
     */
    protected void reportSessionToMonitor(boolean isInfoVisible) {
        Controller controller = getController();
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            Monitor monitor = controller.getMonitor();
            if (isInfoVisible) {
                Localization localization = getLocalization();
                String activityNameOnAnalytics = localization
                        .getLanguage("monitor_tag_activity_androidinfopage");
                HashMap<String, String> extras = new HashMap<String, String>();
                extras.put(MonitorReporterUtils.Extra.ITEM.toString(), localization
                        .getLanguageWithSource("monitor_tag_name", refreshablePlugin.getTag()));
                monitor.onActivityResumed((Screen) getContainerUiScreen(), activityNameOnAnalytics,
                        extras);
            } else {
                monitor.onActivityResumed((Screen) getContainerUiScreen());
            }
        }
    }

    /**
     * Reuses the top-level post-to-family id, so a click on this entry reaches the same switch
     * case.
     */
    private void menuAppendPostToFamily(SubMenu menu) {
        if (FamilyHelper.getInstance().familyExists()) {
            menu.add(0, R.id.menuid_post_to_family, 0, getPostToFamilyHubMenuItemTitle())
                    .setIcon(R.drawable.ic_action_menu_pin);
        }
    }

    protected String getPostToFamilyHubMenuItemTitle() {
        return Controller.getInstance().getLocalization().getLanguage("family_btnPostToFamilyHub");
    }

    /**
     * A null option does nothing and reports nothing; otherwise the share is reported before the
     * option runs.
     */
    private void handleShareOption(ShareDialogOption shareOption) {
        if (shareOption != null) {
            reportShareToMonitor();
            shareOption.onClick();
        }
    }

    /**
     * Reported before the save request is made, once the connection check has passed.
     */
    private void reportDownloadToMonitor() {
        String tag = getLocalization().getLanguage("monitor_tag_generic_actions_save_to_device");
        HashMap<String, String> extras = new HashMap<String, String>();
        addSource(extras);
        MonitorReporterUtils.reportEvent(tag, extras);
    }

    private void reportRemoveFromFamilyToMonitor() {
        HashMap<String, String> extras = getHashmapWithSourceAndAction(getLocalization().getLanguage("monitor_tag_family_remove"));
        MonitorReporterUtils.reportEvent(getLocalization().getLanguage("monitor_tag_family_hub"), extras);
    }

    private void reportPostToFamilyToMonitor() {
        HashMap<String, String> extras = getHashmapWithSourceAndAction(getLocalization().getLanguage("monitor_tag_family_post"));
        addFaceDetected(extras);
        MonitorReporterUtils.reportEvent(getLocalization().getLanguage("monitor_tag_family_hub"), extras);
    }

    private void reportShareToMonitor() {
        HashMap<String, String> extras = getHashmapWithItemSourceAndCloud();
        addFaceDetected(extras);
        MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.SHARE.toString(), extras);
    }

    /**
     * The face-hint extra is added as "true" only when the hint was shown for this item; otherwise
     * the key is left out, not set to "false".
     */
    private HashMap<String, String> addFaceDetected(HashMap<String, String> extras) {
        Vector<Long> thisItem = new Vector<Long>(Arrays.asList(getItemId()));
        if (PlatformFactory.createMediaUtils().isFaceHintHasBeenDisplayedForAnyOf(thisItem)) {
            extras.put(MonitorReporterUtils.Extra.FACE_DETECTED_HINT_DISPLAYED.toString(), "true");
        }
        return extras;
    }

    /**
     * The cloud value comes from the current item tuple held by the controller.
     */
    private HashMap<String, String> addCloud(HashMap<String, String> extras, Tuple currentItemTuple) {
        extras.put(MonitorReporterUtils.Extra.CLOUD.toString(),
                MonitorReporterUtils.getItemCloud(currentItemTuple));

        return extras;
    }

    /**
     * Uses the cached plugin field, so the plugin must already be loaded, as it is once the menus
     * have been built.
     */
    private HashMap<String, String> addSource(HashMap<String, String> extras) {
        extras.put(MonitorReporterUtils.Extra.ITEM.toString(), getLocalization()
                .getLanguageWithSource("monitor_tag_name", refreshablePlugin.getTag()));

        return extras;
    }

    private Tuple getCurrentItemTuple() {
        return getSourceHolderFragmentController().getCurrentItem();
    }

    private HashMap<String, String> getHashmapWithSourceAndAction(String action) {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put(MonitorReporterUtils.Extra.ACTION.toString(), action);
        addSource(result);

        return result;
    }

    /**
     * Combines the item-source and cloud extras used by the share and delete events.
     */
    private HashMap<String, String> getHashmapWithItemSourceAndCloud() {
        HashMap<String, String> extras = new HashMap<String, String>();
        addSource(extras);
        addCloud(extras, getCurrentItemTuple());

        return extras;
    }

    /**
     * Returns false and shows the localized no-connection message when offline; every
     * network-dependent action checks this first.
     */
    protected boolean isConnectionAvailableOrDisplayMessage() {
        return getController().getDisplayManager().isConnectionAvailableOrDisplayMessage(
                (Screen) getActivity(),
                getController().getLocalization().getLanguage("no_connection_toast"));
    }

    /**
     * Hiding reports a plain resume; showing reports the info page. Showing also takes focus so
     * the key listener receives the back key, and makes a tap anywhere on the panel hide it again.
     */
    protected void toggleInfoPanel(final View v) {
        if (v.getVisibility() == View.VISIBLE) {
            reportSessionToMonitor(false);
            v.setVisibility(View.GONE);
        } else {
            reportSessionToMonitor(true);
            v.setVisibility(View.VISIBLE);
            v.setClickable(true);
            //Required to capture BackButton events...
            v.setFocusableInTouchMode(true);
            v.requestFocus();
            // The back key, or a tap, calls this method again on the now-visible panel, which
            // takes the hide branch.
            v.setOnKeyListener((view, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    toggleInfoPanel(view);
                    return true;
                }
                return false;
            });
            v.setOnClickListener((view) -> {
                toggleInfoPanel(view);
            });
        }
    }

    /**
     * Rows are rebuilt from scratch each time. Entries with empty values are skipped, the "name"
     * column fills the title instead of a row, "exported" and "upload_content_status" get special
     * views, and a null view adds no row.
     */
    protected void setDetailsOnView(View infoPanel) {
        TextView detailsName = getFileNameTextView(infoPanel);
        ViewGroup detailsContainer = (ViewGroup) infoPanel.findViewById(R.id.openitem_layitemdetails);
        detailsContainer.removeAllViews();
        List<MetadataItemInfoFactory.MetadataInfo> infos = getMetadataInfoList();

        for (MetadataItemInfoFactory.MetadataInfo metadataInfo : infos) {
            if (!StringUtil.isNullOrEmpty(metadataInfo.value)) {
                View metadataInfoView;
                if (metadataInfo.column == null) {
                    metadataInfoView = createMetadataView(metadataInfo.key, metadataInfo.value);
                } else {
                    if (metadataInfo.column.equals("name")) {
                        if (detailsName != null) {
                            detailsName.setText(metadataInfo.value);
                        }
                        // The name goes only into the title view, when the layout has one, and
                        // never into the rows.
                        continue;
                    } else if (metadataInfo.column.equals("exported")) {
                        metadataInfoView = createPublishedToView(metadataInfo.key, metadataInfo.value);
                    } else if (metadataInfo.column.equals("upload_content_status")) {
                        metadataInfoView = createCopyView(metadataInfo.key, metadataInfo.value);
                    } else {
                        metadataInfoView = createMetadataView(metadataInfo.key, metadataInfo.value);
                    }
                }

                if (metadataInfoView != null) {
                    detailsContainer.addView(metadataInfoView);
                }
            }
        }
    }

    protected TextView getFileNameTextView(View importPanel) {
        return (TextView) importPanel.findViewById(R.id.openitem_lblname);
    }

    /**
     * Metadata rows come from the plugin's factory, using a place taken derived from the item's
     * labels and memberships. Two extra rows may be added: a "shared by" row for label items and
     * an open-item state row for hub items outside the family plugin.
     */
    private List<MetadataItemInfoFactory.MetadataInfo> getMetadataInfoList() {
        Tuple item = MediaMetadataUtils.retrieveItemTuple(getItemId(), getRefreshablePlugin().getMetadataTable());
        MetadataItemInfoFactory metadataItemInfoFactory = getRefreshablePlugin().getMetadataItemInfoFactory(item);
        LabelsItemInfoFactory labelsItemInfoFactory = LabelsItemInfoFactory.getNewInstance();
        String placeTaken = labelsItemInfoFactory.getPlaceTakenFromLabelsAndMemberships(item);
        List<MetadataItemInfoFactory.MetadataInfo> infos =
                metadataItemInfoFactory.getMetadataInfo(item, placeTaken, Controller.getInstance().getLocalization());

        if (itemBelongToSharedLabel()) {
            if (item != null) {
                // The owner column is read by name; `getColIndexOrThrow` throws if the table has
                // no such column.
                String itemOwner = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("owner"));
                String userName = labelsItemInfoFactory.getLabelItemOwner(getLabelId(), itemOwner);

                // The row is added only when the label lookup finds a non-empty name for the
                // owner.
                if (!StringUtil.isNullOrEmpty(userName)) {
                    infos.add(new MetadataItemInfoFactory.MetadataInfo(null,
                            getLocalization().getLanguage("shared_by_info"), userName));
                }
            }
        }

        // Only non-family hub items get a state row, and only when the state handler produces text
        // for the computed state.
        if (!isFamily() && !isXCloudItem(item)) {
            OpenItemStateHandler openItemStateHandler = new OpenItemStateHandler(Controller.getInstance(), getRefreshablePlugin());
            OpenItemScreen.OpenItemState state = openItemStateHandler.computeOpenItemState(item);
            String openItemStateInfo = openItemStateHandler.computeOpenItemStateInfo(state);
            if (openItemStateInfo != null) {
                infos.add(new MetadataItemInfoFactory.MetadataInfo(null, getLocalization().getLanguage("open_item_info"), openItemStateInfo));
            }
        }

        return infos;
    }

    /**
     * Inflated with a null root, so layout params in the row layout's root element are not applied
     * by the inflater.
     */
    private View createMetadataView(String key, String value) {
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View detailView = inflater.inflate(R.layout.vwopenitemdetail, null);
        TextView labelView = (TextView) detailView.findViewById(R.id.openitemdetail_lblLabel);
        TextView valueView = (TextView) detailView.findViewById(R.id.openitemdetail_lblValue);
        labelView.setText(key);

        labelView.setTextColor(getResources().getColor(R.color.common_info_text_key_color));

        valueView.setText(value);

        valueView.setTextColor(getResources().getColor(R.color.common_info_text_value_color));
        return detailView;
    }

    public static View createCopyView(String label, String value, Context c) {
        View detailView = LayoutInflater.from(c).inflate(R.layout.vwopenitemcopyrighted, null);
        TextView labelView = (TextView) detailView.findViewById(R.id.openitemcopyrighted_lbllabel);
        TextView valueView = (TextView) detailView.findViewById(R.id.openitemcopyrighted_lblvalue);
        labelView.setText(label);
        valueView.setText(value);
        return detailView;
    }

    private View createCopyView(String key, String value) {
        AppInitializer appInitializer = AppInitializer.i(getActivity());
        if (value.equals(appInitializer.getLocalization().getLanguage("open_item_copyrighted_value"))) {
            return createCopyView(key, value, getActivity());
        } else {
            return null;
        }
    }

    /**
     * The row shows a generic localized "exported" text, not the list of services. Example: "a,b"
     * splits into 2 values and shows a row, while "," splits into an empty array and shows none.
     */
    private View createPublishedToView(String label, String servicesList) {
        View view = null;

        if (!StringUtil.isNullOrEmpty(servicesList)) {
            String[] exportedServicesValues = servicesList.split(",");

            if (exportedServicesValues != null && exportedServicesValues.length != 0) {
                view = createMetadataView(label, getLocalization().getLanguage("open_item_info_exported"));
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onViewCreated() " + this);
        }

        // The image view must exist in the layout; later calls use it without a null check.
        zoomableImageView = (GallavioSubsamplingScaleImageView) view.findViewById(R.id.openitem_image);

        GallavioSubsamplingScaleImageView.OnSingleTapListener activityAsTapListener = null;

        try {
            // An activity that does not implement the tap listener causes a `ClassCastException`,
            // which is logged; the image then gets no single-tap listener.
            activityAsTapListener = (GallavioSubsamplingScaleImageView.OnSingleTapListener) getActivity();
        }
        catch (ClassCastException e)
        {
            Log.error(TAG_LOG, "unable to cast activity to singletaplistener");
        }

        if (activityAsTapListener != null) {
            zoomableImageView.setSingleTapListener(activityAsTapListener);
        }

        if (savedInstanceState != null) {
            // Only a `String` path saved under `RESOURCE` is read back here.
            resource = savedInstanceState.getString(RESOURCE);
        }

        // Refreshes the item's remote status in the metadata table before drawing, when the plugin
        // has a content resolver.
        Tuple item = MediaMetadataUtils.retrieveItemTuple(getItemId(), getRefreshablePlugin().getMetadataTable());
        ContentResolver contentResolver = refreshablePlugin.getContentResolver();

        if (contentResolver != null) {
            contentResolver.updateRemoteStatus(item, refreshablePlugin.getMetadataTable());
        }

        zoomableImageView.setZoomable(isZoomable);

        progressBar = (ProgressBar)view.findViewById(R.id.openitem_progress);

        if (useSourceHolderFragmentNetworkProgress()) {
            initNetworkProgressBar(view);
        }

        // Initial UI visibility is taken from the view's current system UI flags; later changes
        // arrive through the listener set on the network bar.
        isUiVisible = (view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;

        // A better remote version recorded by `setResource` is fetched in the background, with the
        // spinner shown, and then replaces the current resource.
        if (remoteNeaterVersion != null) {
            remoteVersionUpdater = new RemoteVersionUpdater(this, remoteNeaterVersion);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                remoteVersionUpdater.executeOnExecutor(serializedExecutor);
            } else {
                remoteVersionUpdater.execute();
            }
        }

        // Draws whatever resource is current, such as one set before the view existed or restored
        // above.
        drawBitmap();
    }

    private void initNetworkProgressBar(View view) {
        networkProgressBar = (ProgressBar) view.findViewById(R.id.openitem_network_progress);

        // Fullscreen changes update `isUiVisible` and re-apply visibility, so the bar hides along
        // with the system UI.
        networkProgressBar.setOnSystemUiVisibilityChangeListener(visibility -> {
            isUiVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
            updateNetworkProgressVisibility();
        });

        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) networkProgressBar.getLayoutParams();
        // The top margin equals the status bar height, which keeps the bar clear of the status
        // bar.
        layoutParams.topMargin = getStatusBarHeight();
        networkProgressBar.setLayoutParams(layoutParams);
    }

    /**
     * `INVISIBLE` rather than `GONE` keeps the bar's space in the layout while hidden.
     */
    private void updateNetworkProgressVisibility() {
        boolean visible = isUiVisible && networkProgressVisible;

        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        networkProgressBar.setVisibility(visibility);
    }

    public int getStatusBarHeight() {
        int result = 0;
        // `getIdentifier` returns 0 when the platform has no such dimension, so the height stays
        // 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Reads the static flag, so it reports a download started for any instance.
     */
    public boolean isNeaterVersionDownloading() {
        return isNeaterVersionDownloading;
    }

    @Override
    public void onDestroyView() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onDestroyView() " + this);
        }

        super.onDestroyView();

        // Subclasses release their image data here; the base version does nothing.
        freeBitmap();

        if (remoteVersionUpdater != null) {
            // Cancelling means `onPostExecute` does not run for a view that is gone; `onCancelled`
            // clears the shared download flag instead.
            remoteVersionUpdater.cancel(true);
        }

        infoPanel = null;

        if (zoomableImageView != null) {
            zoomableImageView.setSingleTapListener(null);
        }

        // Only detached when this class set it, matching the condition in `onViewCreated`.
        if (useSourceHolderFragmentNetworkProgress()) {
            networkProgressBar.setOnSystemUiVisibilityChangeListener(null);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onSaveInstanceState() " + this);
        }

        // `resourceNumber` and the zoom flag are saved under the argument keys, so
        // `parseArguments` in `onCreate` restores them; a `Box` resource is not saved.
        outState.putBoolean(SET_ZOOMABLE, isZoomable);

        if (resource instanceof Integer) {
            outState.putInt(RESOURCE, (Integer) resource);
        } else if (resource instanceof String) {
            outState.putString(RESOURCE, (String) resource);
        }

        outState.putInt(SET_RESOURCE_NUMBER, resourceNumber);

        super.onSaveInstanceState(outState);
    }

    public Object getResource() {
        return resource;
    }

    /**
     * Records any remote better version for `onViewCreated`. The suggested version is drawn only
     * when the representation is not the same as, or better than, what is shown.
     */
    public void setResource(OpenItemRepresentation representation) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setResource " + representation + "(was: " + resource + ")");
        }

        remoteNeaterVersion = representation.getRemoteNeaterVersion();

        boolean isTheSameResource = representation.isTheSameOrBetterThan(this.resource);

        if (!isTheSameResource) {
            setResourceInternal(representation.getSuggestedVersion());
        } else {
            Log.debug(TAG_LOG, "It is the same resource or a neater version, no need to redraw");
        }
    }

    /**
     * A null resource is ignored and the previous one is kept. If the view field is not yet set,
     * it is looked up in the activity so the image can be drawn before `onViewCreated` runs.
     */
    protected void setResourceInternal(Object resource) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setResourceInternal: " + resource);
        }

        if (resource != null) {
            this.resource = resource;
            if (zoomableImageView == null && getActivity() != null) {
                zoomableImageView = (GallavioSubsamplingScaleImageView) getActivity().findViewById(R.id.openitem_image);
            }

            if (zoomableImageView != null) {
                drawBitmap();
            }
        }
    }

    /**
     * Non-family items get the bottom bar menu, and if it holds the favorite item it takes over
     * `mMenu`; family items get only the family bottom menu.
     */
    public void onCreateBottomOptionsMenu(Menu bottomMenu, MenuInflater inflater) {

        if (!isFamily()) {
            inflater.inflate(R.menu.menu_sourceholderfragment_bottom_notfamily, bottomMenu);
        }

        MenuItem favoritesMenu = bottomMenu.findItem(R.id.menuid_fragment_mark_favorite);
        if (null != favoritesMenu) {
            mMenu = bottomMenu;
            mIsBottomBarMenuActive = true;
        }

        if (isFamily()) {
            inflater.inflate(R.menu.menu_sourceholderfragment_family_bottom, bottomMenu);
        }
    }

    /**
     * The bottom menu goes through the same visibility rules as the options menu, without the
     * favorite sync that `onPrepareOptionsMenu` runs first.
     */
    public void onPrepareBottomOptionsMenu(Menu bottomMenu) {
        onPrepareMenu(bottomMenu);
    }

    /**
     * Created lazily with this fragment, the plugin and the item id, so the arguments must already
     * be set.
     */
    public SourceHolderFragmentController getSourceHolderFragmentController() {
        if (this.sourceHolderFragmentController == null) {
            this.sourceHolderFragmentController =
                    new SourceHolderFragmentController(this, getRefreshablePlugin(), getItemId());
        }
        return this.sourceHolderFragmentController;
    }

    @Override
    public void hideFaceDetectedTooltip() {
        // Captured once so the runnable removes the tooltip from the same activity even if the
        // fragment detaches before it runs.
        final AppCompatActivity containerActivity = getContainerActivity();

        if (containerActivity != null) {
            containerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.debug(TAG_LOG, "hiding tooltip on item " + getItemId());
                    // Id 4 matches the id given to the tooltip's builder in
                    // `showFaceDetectedTooltip`, so this removes that tooltip.
                    Tooltip.remove(containerActivity, 4);
                }
            });
        }
    }

    @Override
    public void showFaceDetectedTooltip() {
        AppCompatActivity containerActivity = getContainerActivity();

        if (containerActivity != null) {
            // The action bar is shown first, so that the share action the tooltip points at is on
            // screen.
            ActionBar supportActionBar = containerActivity.getSupportActionBar();

            if (supportActionBar != null) {
                supportActionBar.show();
            }

            android.view.View shareActionView = containerActivity.findViewById(R.id.menuid_fragment_share);
            // No tooltip is made when the share action is not in the layout or the fragment is not
            // added.
            if (shareActionView != null && isAdded()) {
                Tooltip.make(getContext(),
                        new Tooltip.Builder(4)
                                .anchor(shareActionView, Tooltip.Gravity.TOP)
                                .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_NO_CONSUME, 6000L)
                                .fitToScreen(true)
                                .text(Controller.getInstance().getLocalization().getLanguage("faces_detected_invite_to_share"))
                                .withArrow(true)
                                .withOverlay(false)
                                .withStyleId(R.style.tool_tip_balloon_layout))
                        .show();
            }
        }
    }

    public void onFragmentDisplayed() {
        getSourceHolderFragmentController().onDisplayed();
    }

    /**
     * The controller is attached before the progress subscription is opened; `onDetach` undoes
     * both in reverse order before calling `super`.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getSourceHolderFragmentController().onAttach();

        if (useSourceHolderFragmentNetworkProgress()) {
            setupNetworkOperationProgress();
        }
    }

    @Override
    public void onDetach() {
        getSourceHolderFragmentController().onDetach();

        if (useSourceHolderFragmentNetworkProgress()) {
            disposeNetworkOperationProgress();
        }

        super.onDetach();
    }


    /**
     * Events are delivered on the main thread: START shows an indeterminate bar, UPDATE switches
     * to a determinate bar at the event's percentage, and END hides the bar.
     */
    protected void setupNetworkOperationProgress() {
        networkProgressDisposable = getSourceHolderFragmentController().getNetworkOperationObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((NetworkOperationObserver.NetworkOperationEvent event) -> {
                    switch (event.getType()) {
                        case START:
                            networkProgressBar.setIndeterminate(true);
                            showNetworkOperationProgress();
                            break;
                        case UPDATE:
                            networkProgressBar.setIndeterminate(false);
                            showNetworkOperationProgress();
                            networkProgressBar.setProgress(event.getProgress().getPercentage());
                            break;
                        case END:
                            hideNetworkOperationProgress();
                            break;
                    }
                });
    }

    /**
     * Disposes at most once and drops the reference, so repeated detaches do nothing.
     */
    private void disposeNetworkOperationProgress() {
        if (networkProgressDisposable != null && !networkProgressDisposable.isDisposed()) {
            networkProgressDisposable.dispose();
            networkProgressDisposable = null;
        }
    }

    private void showNetworkOperationProgress() {
        networkProgressVisible = true;
        updateNetworkProgressVisibility();
    }

    private void hideNetworkOperationProgress() {
        networkProgressVisible = false;
        updateNetworkProgressVisibility();
    }

    public Cast getCastController() {
        return PlatformFactory.getCastController();
    }

    /**
     * `INVISIBLE` keeps the spinner's layout space; calls made before the view exists do nothing.
     */
    protected void setProgressBarVisible(boolean visible) {
        if (progressBar != null) {
            if (visible) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The placeholder is set as the background only while no resource is set and the fragment is
     * attached; `setBackground` exists only from Jelly Bean on.
     */
    protected void displayPlaceholder() {
        if (zoomableImageView != null && resource == null && getActivity() != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                zoomableImageView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_placeholder));
            } else {
                zoomableImageView.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_placeholder));
            }

            displayOverlay(true);
        }
    }

    protected void displayOverlay(boolean show) {
        // hook for subclasses
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        parseArguments(args);
    }

    /**
     * A missing zoom key reads as false and a missing resource number as the default; null
     * arguments leave both fields unchanged.
     */
    private void parseArguments(Bundle args) {
        if (args != null) {
            isZoomable = args.getBoolean(SET_ZOOMABLE);
            resourceNumber = args.getInt(SET_RESOURCE_NUMBER, DEFAULT_RESOURCE_NUMBER);
        }
    }

    /**
     * A `Box` must hold an `Integer` drawable id; a `String` is a file path. On an `IOException`
     * the error is logged and the previous image remains.
     */
    private void drawBitmap() {
        if (resource instanceof Box) {
            zoomableImageView.setImageResource((Integer)((Box)resource).getContent());
        }
        else if (resource instanceof String) {
            String path = (String)resource;

            if (path != null) {
                try {
                    zoomableImageView.setImageFile(path);
                } catch (IOException e) {
                    Log.error("Could not attach resource to image view! " + e.getMessage());
                }
            }
        }
    }

    /**
     * Called from `onDestroyView`; subclasses override it to release what they draw.
     */
    public void freeBitmap() {
        // hook for subclasses
    }

    /**
     * False when the view has not been created yet.
     */
    public boolean isImageZoomed() {
        return zoomableImageView != null && zoomableImageView.isZoomed();
    }

    public void fitScreen() {
        if (zoomableImageView != null) {
            zoomableImageView.resetImageScaleAndPosition();
        }
    }

    @Override
    public String toString() {
        // Prints "-1" when the fragment has no arguments, which keeps logging working during
        // construction.
        String id = "-1";
        if (getArguments() != null) {
            id = String.valueOf(getArguments().getLong(ITEM_ID));
        }
        return "sourceholderfragment: item id " + id;
    }

    /**
     * Subclasses return false to skip the network bar setup, its listener and the progress
     * subscription.
     */
    protected boolean useSourceHolderFragmentNetworkProgress() {
        return true;
    }

    /**
     * Fetches a better remote version off the main thread; the fragment is held only through a
     * weak reference, so a pending fetch does not keep it alive.
     */
    private static class RemoteVersionUpdater extends AsyncTask<Void, Void, Object> {
        private WeakReference<SourceHolderFragment> fragmentWeakRef;
        private OpenItemRepresentation.RemoteNeaterVersion remoteNeaterVersion;

        private RemoteVersionUpdater(SourceHolderFragment fragment,
                OpenItemRepresentation.RemoteNeaterVersion remoteNeaterVersion) {
            this.fragmentWeakRef = new WeakReference<>(fragment);
            this.remoteNeaterVersion = remoteNeaterVersion;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The shared flag and the spinner are set only while the fragment still exists.
            if (fragmentWeakRef.get() != null) {
                isNeaterVersionDownloading = true;
                fragmentWeakRef.get().setProgressBarVisible(true);
            }
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Runs on a background thread; any object it returns is passed to
            // `setResourceInternal`.
            return remoteNeaterVersion.get();
        }

        @Override
        protected void onCancelled() {
            // After cancellation `AsyncTask` calls this instead of `onPostExecute`, so the shared
            // flag must be cleared here.
            super.onCancelled();
            isNeaterVersionDownloading = false;
        }

        @Override
        protected void onPostExecute(Object resource) {
            // Runs on the main thread. A null result leaves the old resource in place
            // (`setResourceInternal` ignores null), and the placeholder then appears only if
            // nothing had been shown before.
            super.onPostExecute(resource);

            if (fragmentWeakRef.get() != null) {
                isNeaterVersionDownloading = false;
                fragmentWeakRef.get().setProgressBarVisible(false);
                fragmentWeakRef.get().setResourceInternal(resource);

                if (resource == null) {
                    fragmentWeakRef.get().displayPlaceholder();
                }
            }
        }
    }

}
