/*
 * Fragment that shows the family hub's shared items. It switches between a tabbed pager and an
 * empty placeholder depending on whether the family has items. Inside the placeholder it shows
 * either a create-family container or a pin call to action, depending on whether a family exists.
 * The options menu follows the same three states. To post items, it checks the network and opens a
 * picker activity for one source; onActivityResult then posts the chosen ids to the hub and
 * reports one monitor event per distinct media type tag. Bus messages, metadata changes, resume
 * and unhide all lead to updateFragmentsView, which needs the views captured by inflateEmptyView
 * during onCreateView.
 */
package com.gallavio.android.activities.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.android.activities.AndroidSourcePagerView;
import com.gallavio.android.controller.AndroidFamilyJoinerController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.AbstractSourcePagerViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogController;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.FamilySourcePagerViewController;
import com.gallavio.client.controller.MetadataChangeListener;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Family-model bus messages are handled from registration in inflateEmptyView until onDestroy.
 * Invite bus messages are handled only between onResume and onPause.
 */
public class FamilySourcePagerView extends AndroidSourcePagerView implements MetadataChangeListener, BusMessageHandler {

    private static final String TAG_LOG = FamilySourcePagerView.class.getSimpleName();

    /**
     * Read only in onCreateView. When true, the newly inflated view is refreshed at once and the
     * flag is cleared, so it applies to a single creation.
     */
    private boolean wasResumed = false;

    /**
     * Root view returned by the base onCreateView. getEmptyScreenView searches it, so it must be
     * set before any empty-screen method runs.
     */
    private View mainView;
    /**
     * Set by inflateEmptyView. It is shown only when no family exists and the family has no items.
     */
    private FrameLayout familyCreateContainer;
    /**
     * Set by inflateEmptyView. It holds the pin call to action and is dereferenced without a
     * check, so the show and hide methods need onCreateView to have run first.
     */
    private LinearLayout familyCallToActionWrapper;
    private Controller globalController;
    private Localization localization;
    private FamilyItemsMetadata familyItemsMetadata;

    /**
     * Matched in onActivityResult to recognise results from the picker launched by
     * launchPickItemActivity.
     */
    private static final int REQUEST_CODE_PICK_FROM_SOURCE = 2;

    /**
     * Takes the shared controller and localization from AppInitializer. They are later used for
     * the plugin lookups, the localized texts and the monitor reports.
     */
    public FamilySourcePagerView(){
        AppInitializer initializer = AppInitializer.i(getContainerActivity());
        globalController = initializer.getController();
        localization = initializer.getLocalization();
        familyItemsMetadata = new FamilyItemsMetadata();
    }

    /**
     * Builds the fragment with the family refreshable plugin id stored in its arguments under
     * REFRESHABLE_PLUGIN_ID_PARAM.
     */
    public static FamilySourcePagerView getNewInstance(){
        FamilySourcePagerView newFragment = new FamilySourcePagerView();
        Bundle paramsFamily = new Bundle();
        paramsFamily.putInt("REFRESHABLE_PLUGIN_ID_PARAM", RefreshablePluginManager.FAMILY_ID);
        newFragment.setArguments(paramsFamily);
        return newFragment;
    }

    /**
     * Supplies the family-specific controller, with this fragment as its view. The tab lookup in
     * onOptionsItemSelected casts sourcePagerViewController to this type.
     */
    @Override
    protected AbstractSourcePagerViewController createSourcePagerViewController (RefreshablePlugin plugin, Controller controller){
        return new FamilySourcePagerViewController(plugin, controller, this);
    }

    /**
     * The menu has three states. With no family, pin, members and multiselect are hidden. With a
     * family that has items, all three are shown. With a family that has no items, all three are
     * shown and the pin submenu is rebuilt from the post-enabled sources. The cast and connection
     * entries are then dropped in every state. updateFragmentsView invalidates the menu, so this
     * runs again after each view refresh.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if(familyExists()){
            if(familyHasElements()){
                setupMenuWithFamilyWithItems(menu);
            }
            else {
                setupMenuWithFamilyNoItems(menu);
            }
        }
        else {
            setupMenuNoFamily(menu);
        }

        // hide or set not visible the Chromecast icon
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item_chromecast);
        if(mediaRouteMenuItem != null) {
            mediaRouteMenuItem.setVisible(false);
        }

        if(menu.findItem(R.id.menuid_viewconnection) != null){
            menu.removeItem(R.id.menuid_viewconnection);
        }
    }

    /**
     * Also chooses between pager and placeholder in updateFragmentsView, and is compared with the
     * placeholder's visibility in metadataChanged.
     */
    private boolean familyHasElements(){
        // If there are no items (images, videos, etc.) show call to action
        return sourcePagerViewController.getTotalElementCount() > 0;
    }

    /**
     * Each lookup is null-checked because an item may be absent from the inflated menu.
     */
    private void setupMenuNoFamily(Menu menu){

        MenuItem showFamilyMembersMenu = menu.findItem(R.id.menuid_show_family_members);
        MenuItem multiSelectMenu = menu.findItem(R.id.menuid_enter_multiselect);
        MenuItem pinToFamilyMenu = menu.findItem(R.id.menuid_pin_to_family);

        if(pinToFamilyMenu != null){
            pinToFamilyMenu.setVisible(false);
        }

        if(showFamilyMembersMenu != null){
            showFamilyMembersMenu.setVisible(false);
        }

        if(multiSelectMenu != null){
            multiSelectMenu.setVisible(false);
        }
    }

    /**
     * The pin item carries a submenu here. A click on the pin item itself therefore does nothing
     * in onOptionsItemSelected, because familyHasElements is false.
     */
    private void setupMenuWithFamilyNoItems(Menu menu) {
        setupMenuWithFamilyWithItems(menu); // same settings with family w/o items plus pin to family menu settings 
        MenuItem pinToFamilyMenu = menu.findItem(R.id.menuid_pin_to_family);
        if(pinToFamilyMenu != null) {
            setupPinToFamilyMenu(pinToFamilyMenu);
        }
    }

    private void setupMenuWithFamilyWithItems(Menu menu) {

        MenuItem showFamilyMembersMenu = menu.findItem(R.id.menuid_show_family_members);
        MenuItem multiSelectMenu = menu.findItem(R.id.menuid_enter_multiselect);
        MenuItem pinToFamilyMenu = menu.findItem(R.id.menuid_pin_to_family);

        if(pinToFamilyMenu != null){
            pinToFamilyMenu.setVisible(true);
        }

        if(showFamilyMembersMenu != null) {
            showFamilyMembersMenu.setVisible(true);
        }
        
        if(multiSelectMenu != null) {
            multiSelectMenu.setVisible(true);
        }

    }

    /**
     * Clears the submenu first, so repeated menu preparation does not stack duplicate entries.
     * Each entry uses the plugin id as its group, and an item id from getSelectiveUploadMenuId.
     * That item id makes onOptionsItemSelected route the choice to the files or gallery picker.
     */
    public void setupPinToFamilyMenu(MenuItem pinSubMenu) {
        SubMenu subMenu = pinSubMenu.getSubMenu();
        subMenu.clear();

        Controller controller = Controller.getInstance();
        for (Integer refreshableId : getPostToFamilyEnabledSources()) {
            RefreshablePlugin refreshablePlugin =
                    controller.getRefreshablePluginManager().getRefreshablePlugin(refreshableId);

            subMenu.add(
                    refreshablePlugin.getId(),
                    getSelectiveUploadMenuId(refreshablePlugin),
                    Menu.NONE,
                    refreshablePlugin.getLabel()
            );
        }
    }
    
    /**
     * Keeps the ids of plugins that report post-to-family support, in enumeration order. If none
     * qualify, the vector is empty, which leaves the pin submenu and the source dialog with no
     * entries.
     */
    private Vector<Integer> getPostToFamilyEnabledSources() {
        Vector<Integer> options = new Vector<Integer>();
        Enumeration<RefreshablePlugin> refreshablePlugins = globalController.getRefreshablePluginManager().getRefreshablePlugins();

        RefreshablePlugin refreshablePlugin;
        while (refreshablePlugins.hasMoreElements()) {
            refreshablePlugin = refreshablePlugins.nextElement();
            if (refreshablePlugin.getSupportsPostToFamilyHub()) {
                options.addElement(refreshablePlugin.getId());
            }
        }
        return options;
    }

    /**
     * Provides the pin, members and multiselect items that onPrepareOptionsMenu then shows or
     * hides.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_family, menu);
    }

    /**
     * The placeholder is built into the base layout before any refresh, because
     * updateFragmentsView uses the views that inflateEmptyView captures.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = super.onCreateView(inflater, container, savedInstanceState);
        inflateEmptyView(mainView);
        if (wasResumed){
            updateFragmentsView();
            wasResumed = false;
        }
        return mainView;
    }
    
    /**
     * The two pick ids come from the pin submenu entries. For members, a background refresh starts
     * and the members screen opens without waiting for it. The pin item launches a picker directly
     * only when items exist, using the source of the currently selected tab. Ids not handled here
     * go to the superclass, and everything else returns true.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, " Selected menu item " + item.getTitle());
        }

        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menuid_pick_source_files:
                checkConnectionAndLaunchPickItemActivity(RefreshablePluginManager.FILES_ID);
                break;
            case R.id.menuid_pick_source_gallery:
                checkConnectionAndLaunchPickItemActivity(RefreshablePluginManager.GALLERY_ID);
                break;
            case R.id.menuid_show_family_members:
                updateFamilyStatus();
                showFamilyMembers();
                break;
            case R.id.menuid_pin_to_family:
                if(familyHasElements()){
                    // The pager position is mapped to that tab's refreshable plugin id, so the
                    // picker opens for the source being viewed.
                    int refreshableId = ((FamilySourcePagerViewController)sourcePagerViewController).getRefreshablePluginIdForCurrentTab(mViewPager.getCurrentItem());
                    checkConnectionAndLaunchPickItemActivity(refreshableId);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Runs the members and status refresh on a new, unjoined thread, so the UI thread is not
     * blocked and the caller continues at once.
     */
    private void updateFamilyStatus() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                FamilyHelper.getInstance().updateFamilyMembersAndEnabledStatus();
            }
        });
        t.start();
    }

    private void showFamilyMembers() {
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        displayManager.showScreen(Controller.ScreenID.SHOW_FAMILY_MEMBERS_SCREEN_ID);
    }
    
    /**
     * Used when no family exists. The create container is shown with the pin icon, and the wrapper
     * that showEmptyScreen just made visible is hidden again.
     */
    private void showFamilyCreateFragment(){
        if (familyCreateContainer != null){
            ImageView secondaryTextImage = (ImageView)familyCreateContainer.findViewById(R.id.laycalltoaction_secondary_text_icon);
            secondaryTextImage.setImageResource(R.drawable.ic_pin);

            familyCreateContainer.setVisibility(View.VISIBLE);
        }

        familyCallToActionWrapper.setVisibility(View.GONE);
    }

    /**
     * Used when a family exists but has no items. It reverses showFamilyCreateFragment, leaving
     * the pin call to action visible.
     */
    private void hideFamilyCreateFragment(){
        if (familyCreateContainer != null){
            familyCreateContainer.setVisibility(View.GONE);
        }
        
        familyCallToActionWrapper.setVisibility(View.VISIBLE);
    }
    
    /**
     * Hides the tabs and pager and shows the placeholder. isEmptyScreenVisible later reads the
     * placeholder visibility set here.
     */
    private void showEmptyScreen(){
        hideTabs();
        mViewPager.setVisibility(View.GONE);
        ViewGroup group = getEmptyScreenView();
        group.setVisibility(View.VISIBLE);
        familyCallToActionWrapper.setVisibility(View.VISIBLE);

    }

    private ViewGroup getEmptyScreenView(){
        return (ViewGroup) mainView.findViewById(R.id.family_empty_view_pager);
    }

    /**
     * Exact reverse of showEmptyScreen. It is used when the family has at least one item.
     */
    private void hideEmptyScreen(){
        showTabs();
        mViewPager.setVisibility(View.VISIBLE);
        ViewGroup group = getEmptyScreenView();
        group.setVisibility(View.GONE);
        familyCallToActionWrapper.setVisibility(View.GONE);
    }


    /**
     * The option's runnable captures sourceId. Choosing it therefore runs the same network check
     * and picker launch as the menu path, and index is the option's position in the dialog.
     */
    private DialogController.RunnableDialogOption generateRunnableOption(DisplayManager dm, Screen screen, String label, final int sourceId, int index){
        return new DialogController.RunnableDialogOption(dm, screen, label, index, new Runnable() {
            @Override
            public void run() {
                checkConnectionAndLaunchPickItemActivity(sourceId);
            }
        });
    }

    /**
     * Maps FILES_ID to the files menu id and GALLERY_ID to the gallery menu id. Any other plugin
     * keeps the gallery default: a third enabled source would add an entry that
     * onOptionsItemSelected treats as a gallery pick.
     */
    private static int getSelectiveUploadMenuId(RefreshablePlugin refreshablePlugin) {
        int id = R.id.menuid_pick_source_gallery;
        switch (refreshablePlugin.getId()) {
            case RefreshablePluginManager.FILES_ID:
                id = R.id.menuid_pick_source_files;
                break;
            case RefreshablePluginManager.GALLERY_ID:
                id = R.id.menuid_pick_source_gallery;
                break;
        }
        return id;
    }

    /**
     * check connectivity, If yes launch a pick new items activity
     * otherwise launch a toast 'no connection'
     * @param refreshableId id of the source to pick items from
     */
    private void checkConnectionAndLaunchPickItemActivity(int refreshableId){
        if (isNetworkConnected()){
            launchPickItemActivity(refreshableId);
        }
        else {
            showNoConnectionToast();
        }
    }

    /**
     * launch a toast 'no connection to the internet'
     */
    private void showNoConnectionToast(){
        // Posted through runOnUIThread, so it can be called from any thread. When no activity is
        // attached, nothing is shown.
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * check if current family exist
     */
    private boolean familyExists(){
        return FamilyHelper.getInstance().familyExists();
    }

    /**
     * When the fragment has no container activity, the runnable is silently dropped.
     */
    public void runOnUIThread (Runnable runnable){
        Activity activity = getContainerActivity();
        if (activity != null) {
            getContainerActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Hides the join prompt and stops receiving invite messages. This pairs with the registration
     * in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        AndroidFamilyJoinerController.from(getView(), (Screen)getActivity()).setVisible(false);
        Bus.getInstance().unregisterMessageHandler(FamilyInvitesMessage.class, this);
    }

    /**
     * Invite messages are received only while resumed. The view is refreshed only when it can
     * actually be seen; hidden fragments are refreshed later by onHiddenChanged.
     */
    @Override
    public void onResume() {
        super.onResume();
        Bus.getInstance().registerMessageHandler(FamilyInvitesMessage.class, this);
        if (canUpdateFragmentsView()) {
            updateFragmentsView();
        }
    }

    /**
     * Requires the fragment to be added, not hidden, and to have a view that is VISIBLE. This
     * avoids refreshing views that are not on screen.
     */
    private boolean canUpdateFragmentsView() {
        return isAdded() && !isHidden() && getView() != null && getView().getVisibility() == View.VISIBLE;
    }

    /**
     * With items, the pager is shown. Without items but with a family, the placeholder shows the
     * pin call to action. Without items and without a family, it shows the create container. After
     * that, any pending invitation is handled, the menu is invalidated so onPrepareOptionsMenu
     * matches the new state, and the tab list is refreshed.
     */
    protected void updateFragmentsView(){
        if (familyHasElements()){
            hideEmptyScreen();
        }
        else {
            showEmptyScreen();
            if(familyExists()) {
                hideFamilyCreateFragment();
            }
            else {
                showFamilyCreateFragment();
            }
        }

        // if pending token, join the family after workflow with intro screen the first time
        handleFamilyInvitation();

        getActivity().supportInvalidateOptionsMenu();
        sourcePagerViewController.updateTabRecyclerView();
    }

    /**
     * Does nothing unless a pending invite token is non-empty. When the introduce screen is due,
     * the global token is removed before the prompt, so later refreshes do not start it again. The
     * lambda keeps the local copy, so the join still gets the token after the intro. Otherwise the
     * user is asked before joining.
     */
    private void handleFamilyInvitation() {
        String pendingFamilyInviteToken = FamilyHelper.getInstance().getPendingFamilyInviteToken();
        if(StringUtil.isNotNullNorEmpty(pendingFamilyInviteToken)) {
            IntroduceYourselfUtil introduceYourselfUtil = IntroduceYourselfUtil.getNewInstance();
            if(introduceYourselfUtil.isIntroduceScreenToShow()) {
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
                Runnable runnable = () -> joinFamilyWithoutQuestion(pendingFamilyInviteToken);
                introduceYourselfUtil.showIntroduceYourselfForAction((Screen)getActivity(), 133, runnable, IntroduceYourselfUtil.getExtrasForJoinFamily());
            }
            else {
                joinFamilyWithQuestion(pendingFamilyInviteToken);
            }
        }
    }

    private void joinFamilyWithoutQuestion(String pendingFamilyInviteToken){
        AndroidFamilyJoinerController.from(getView(), (Screen)getActivity()).handleJoinImmediately(pendingFamilyInviteToken);
    }

    private void joinFamilyWithQuestion(String pendingFamilyInviteToken){
        AndroidFamilyJoinerController.from(getView(), (Screen)getActivity()).handleJoinWithQuestion(pendingFamilyInviteToken);
    }

    /**
     * Started from the fragment with REQUEST_CODE_PICK_FROM_SOURCE, so the result comes back to
     * onActivityResult here. The plugin id goes into the intent under the same key that
     * onActivityResult reads back.
     */
    private void launchPickItemActivity(int plugintId){
        Intent i = new Intent(getActivity(), AndroidPickItemsFromSource.class);
        i.putExtra(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID, plugintId);
        startActivityForResult(i, REQUEST_CODE_PICK_FROM_SOURCE);
    }

    /**
     * Click handler of the placeholder image. It prompts the user to choose one post-enabled
     * source, and that choice opens the picker through generateRunnableOption.
     */
    private void onEmptyViewPinClicked(){
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        Screen screen = (Screen)getContainerActivity();
        Vector<Integer> familySources = getPostToFamilyEnabledSources();
        DialogOption[] options = generateDialogOptions(displayManager, screen, familySources);
        String question = Controller.getInstance().getLocalization().getLanguage("family_post_pick_sources");
        displayManager.promptSelection(screen, question, options, 0);
    }

    /**
     * The array has one slot per source id. Option i gets the plugin's label and index i; for
     * example, sources [FILES, GALLERY] give options at indexes 0 and 1.
     */
    private DialogOption[] generateDialogOptions(DisplayManager dm, Screen screen, Vector<Integer> familySources){
        DialogOption[] options = new DialogOption[familySources.size()];
        for(int i =0; i < familySources.size(); i++){
            final int sourceId = familySources.get(i).intValue();
            RefreshablePlugin refreshablePlugin =
                    Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugin(sourceId);
            options[i] = generateRunnableOption(dm, screen, refreshablePlugin.getLabel(), sourceId, i);
        }
        return options;
    }

    /**
     * Acts only on RESULT_OK for the picker request code. The plugin id is read back from the
     * returned intent and falls back to GALLERY_ID when absent. The long[] of chosen ids is
     * converted to a Vector, posted to the hub, then reported to the monitor.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode ) {
                case REQUEST_CODE_PICK_FROM_SOURCE:
                    long[] items = data.getExtras().getLongArray(AndroidPickItemsFromSource.RESULT_ITEM_IDS);

                    int refreshablePluginId = data.getIntExtra(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID, RefreshablePluginManager.GALLERY_ID);
                    RefreshablePlugin refreshablePlugin = globalController.getRefreshablePluginManager().getRefreshablePlugin(refreshablePluginId);

                    Vector<Long> itemsAsVectorLong = AndroidUtils.convertLongArray(items);

                    FamilyHubActionHandler familyActionHandler = new FamilyHubActionHandler(globalController);
                    familyActionHandler.postItemsToFamilyHub(itemsAsVectorLong, refreshablePlugin, (Screen)getContainerActivity());

                    reportPostToFamilyToMonitor(refreshablePlugin, itemsAsVectorLong);

                    break;
            }
        }
    }

    /**
     * For each item, the metadata tuple is loaded, its media_type column is read and mapped to its
     * media type plugin's tag. Null tags are skipped, and duplicates are dropped in first-seen
     * order. For example, three items tagged photo, photo, video send two events. An empty id list
     * sends none.
     */
    private void reportPostToFamilyToMonitor(RefreshablePlugin refreshablePlugin, List<Long> itemsId){

        // collect the distinct media type tags of the posted items
        List<String> sources = new ArrayList<String>();
        for (Long id: itemsId) {
            Tuple currentItemTuple = MediaMetadataUtils.retrieveItemTuple(id, refreshablePlugin.getMetadataTable());
            String mediaType = currentItemTuple.getStringField(currentItemTuple
                    .getColIndexOrThrow("media_type"));
            MediaTypePlugin mediaTypePlugin = MediaTypePluginManager.getMediaTypePlugin(mediaType);

            String source = mediaTypePlugin.getTag();

            if (source != null && !sources.contains(source)) {
                sources.add(source);
            }
        }

        // send one event for each tag associated to event monitor_tag_family_hub
        for (String source : sources) {
            MonitorReporterUtils.reportEvent(
                    localization.getLanguage("monitor_tag_family_hub"),
                    createHashmapToReportPostToFamily(source));
        }
    }

    /**
     * Each event carries the localized post action under ACTION and the media type tag under ITEM.
     */
    private HashMap<String, String> createHashmapToReportPostToFamily (String source) {
        HashMap<String, String> result = new HashMap<String, String>();

        result.put(
                MonitorReporterUtils.Extra.ACTION.toString(),
                localization.getLanguage("monitor_tag_family_post"));

        result.put(
                MonitorReporterUtils.Extra.ITEM.toString(),
                source);
        return result;
    }

    private boolean isNetworkConnected() {
        // A new status object is created on every check, so each call reflects the connection
        // state at that moment.
        NetworkStatus status = PlatformFactory.createNetworkStatus();
        return status.isConnected();
    }

    /**
     * Both message kinds switch to the UI thread before touching views. Invite messages trigger
     * the success message only for code 0; other codes are ignored.
     */
    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof FamilyModelChangeBusMessage) {
            if (Log.isLoggable(Log.DEBUG)) {Log.debug(TAG_LOG, "FamilyModelChange message received from AndroidFamilyView. Updating view.");}
            getContainerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateFragmentsView();
                }
            });
        }
        else if (message instanceof FamilyInvitesMessage) {
            FamilyInvitesMessage m = (FamilyInvitesMessage)message;
            if ( m.getCode() == 0) {
                getContainerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onInviteSuccess();
                    }
                });
            }
        }
    }

    private void onInviteSuccess() {
        String success = Controller.getInstance().getLocalization().getLanguage("family_invites_sent_successful");
        Controller.getInstance().getDisplayManager().showMessage((Screen)getActivity(), success);
    }

    @Override
    public boolean runOnSeparateThread() {
        // No background process so no thread
        return false;
    }

    /**
     * Inflates the placeholder layout into family_empty_view_pager. It wires the main image to the
     * source prompt and sets the localized header and body texts. It also captures the two
     * containers used by the show and hide methods, and starts listening for family-model changes,
     * which stops in onDestroy.
     */
    private void inflateEmptyView(View emptyViewContainer){

        //inflate empty view

        ViewGroup container = (ViewGroup) emptyViewContainer.findViewById(R.id.family_empty_view_pager);
        View newView = View.inflate(getContainerActivity(), R.layout.vwfamilyviewplaceholder, container);

        ImageView mainImage = (ImageView)newView.findViewById(R.id.laycalltoaction_primary_image);
        mainImage.setImageResource(R.drawable.empty_family);
        mainImage.setClickable(true);
        mainImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEmptyViewPinClicked();
            }
        });

        TextView headerText = (TextView)newView.findViewById(R.id.laycalltoaction_header_text);
        headerText.setText(localization.getLanguage("family_wall_empty_header_text"));

        TextView text = (TextView)newView.findViewById(R.id.laycalltoaction_secondary_text);
        text.setText(localization.getLanguage("family_wall_emptyview_text"));

        ImageView secondaryTextImage = (ImageView)newView.findViewById(R.id.laycalltoaction_secondary_text_icon);
        // The secondary icon starts empty. showFamilyCreateFragment sets it to the pin only in the
        // no-family state.
        secondaryTextImage.setImageDrawable(null);

        // placeholder for create family hub
        familyCreateContainer = (FrameLayout)newView.findViewById(R.id.familyviewplaceholder_create_family_container);

        familyCallToActionWrapper = (LinearLayout)newView.findViewById(R.id.family_call_to_action_wrapper);

        Bus.getInstance().registerMessageHandler(FamilyModelChangeBusMessage.class, this);
    }

    /**
     * Stops both subscriptions. The invites one repeats what onPause already does.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        Bus.getInstance().unregisterMessageHandler(FamilyModelChangeBusMessage.class, this);
        Bus.getInstance().unregisterMessageHandler(FamilyInvitesMessage.class, this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden){
            // onResume is not called when a hidden fragment is shown again
            updateFragmentsView();
        }
    }

    /**
     * Refreshes only when the displayed state disagrees with the data. Equal values mean items
     * exist while the placeholder is visible, or no items exist while it is hidden. For example, a
     * count going from 0 to 3 with the placeholder showing gives true == true, so a refresh is
     * queued; otherwise the view stays as it is.
     */
    @Override
    public void metadataChanged() {
        if (familyHasElements() == isEmptyScreenVisible()){
            // defer the update to the view's message queue
            getView().post(() -> updateFragmentsView());
        }
    }

    /**
     * Reads the placeholder visibility last set by showEmptyScreen or hideEmptyScreen.
     */
    private boolean isEmptyScreenVisible() {
        return getEmptyScreenView().getVisibility() == View.VISIBLE;
    }
}
