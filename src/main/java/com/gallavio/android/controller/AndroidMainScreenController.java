/*
 * Adapts the shared main-screen controller to Android, where each tab widget is a Fragment hosted
 * by the main screen activity. Refreshes are handed to an auto-sync service handler and bracketed
 * by acquiring and releasing a Wi-Fi lock. Each widget id maps to an icon, a fragment factory
 * branch and a fragment tag; the tags are what saveTabsState writes to a Bundle and
 * restoreTabsState uses to find the fragments again, registering each through newWidgetCreated and
 * hiding all but the current one. Extra helpers update the drawer account view, open labels from
 * notifications and report the visible widget to the monitor framework.
 */
package com.gallavio.android.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidSourcePagerView;
import com.gallavio.android.activities.FragmentGenerator;
import com.gallavio.android.activities.FragmentHelper;
import com.gallavio.android.activities.view.FamilySourcePagerView;
import com.gallavio.android.activities.view.MenuAccountView;
import com.gallavio.android.fragments.HighlightsFragment;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.pim.PimView;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AccountStorageController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.monitor.Monitor;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.family.FamilyView;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SourcePagerView;
import com.gallavio.client.ui.view.TabbedView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Java class specializing the Android main screen controller
 */
public class AndroidMainScreenController extends MainScreenController implements FragmentGenerator {

    private static final String TAG_LOG = AndroidMainScreenController.class.getSimpleName();

    /**
     * Bundle key for the ordered array of open tab fragment tags; saveTabsState writes it and
     * restoreTabsState reads it back, so both must use the same key.
     */
    private static final String CURRENT_TABS_TAG = "CURRENT_TABS_TAG";

    /**
     * Bundle key for the tag of the tab that was selected when the state was saved.
     */
    private static final String CURRENT_TAB_TAG = "CURRENT_TAB_TAG";

    /**
     * Holds the application context taken in the constructor, not the context passed in, so this
     * controller keeps no reference to a particular Activity.
     */
    protected final Context context;
    protected final AutoSyncServiceHandler autoSyncServiceHandler;

    /**
     * Built lazily by getNotificationBarController and cleared in onDestroy, so the next call
     * after destruction creates a fresh one.
     */
    private NotificationBarController notificationBarController;

    public AndroidMainScreenController(Context context, Controller controller, AndroidMainScreen mainScreen) {
        super(controller, mainScreen, PlatformFactory.createNetworkStatus());
        this.context = context.getApplicationContext();
        // The sync handler is built from the context as passed in, unlike the stored field.
        this.autoSyncServiceHandler = new AutoSyncServiceHandler(context);
    }

    @Override
    protected boolean isStoragePermissionGranted() {
        return Permissions.Check.from(context).isStoragePermissionGranted();
    }

    @Override
    protected void fireRefresh(String syncMode, Vector<RefreshablePlugin> plugins, boolean reset, int requestId) {
        // Hands the sync mode and plugin list to the auto-sync service handler, so the refresh
        // itself runs through that service rather than inside this controller.
        autoSyncServiceHandler.startSync(syncMode, plugins);
    }

    @Override
    protected void executeRefreshStartTasks() {
        super.executeRefreshStartTasks();
        // The Wi-Fi lock is taken after the base start tasks; executeRefreshEndTasks and
        // releaseWifi release it.
        AppInitializer.i(context).acquireWiFiLock(context);
    }

    @Override
    protected void executeRefreshEndTasks() {
        super.executeRefreshEndTasks();
        AppInitializer.i(context).releaseWiFiLock();
    }

    /**
     * Get the image (or icon or logo) associated with a widget
     *
     * @param widgetId the widget
     * @return the drawable resource id of the icon
     */
    @Override
    public int getIconForWidget(WidgetId widgetId) {
        int id;

        // Any widget id without its own case, gets the warning icon instead of failing.
        switch (widgetId) {
            case GALLERY_WIDGET:
                id = R.drawable.gallery;
                break;
            case DOCS_WIDGET:
                id = R.drawable.docs;
                break;
            case MUSIC_WIDGET:
                id = R.drawable.music;
                break;
            case HIGHLIGHT_WIDGET:
                id = R.drawable.tab_bar_highlights;
                break;
            case FAMILY_WIDGET:
                id = R.drawable.family;
                break;
            default:
                id = R.drawable.circle_warning;
                break;
        }

        return id;
    }

    /**
     * Save the tabs state
     *
     * @param bundle bundle to use to store the state
     */
    public void saveTabsState(Bundle bundle) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "saveTabsState");
        }
        // With no bundle nothing is saved, and restoreTabsState will later find no keys.
        if (null == bundle) {
            return;
        }

        Vector<Widget> currentTabs = getTabs();
        if (null != currentTabs) {
            // The tag array keeps the same order as the tab list; every tab is cast to Fragment,
            // and a null tab yields a null tag through getFragmentTag(Fragment).
            String[] tabTags = new String[currentTabs.size()];
            for (int i = 0; i < currentTabs.size(); ++i) {
                Widget tab = currentTabs.get(i);
                tabTags[i] = getFragmentTag((Fragment)tab);
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Saving tab tag: " + tabTags[i]);
                }
            }
            // The tab array is written only when getTabs returns a list; the current tab tag below
            // is written either way and is null when there is no current tab.
            bundle.putStringArray(CURRENT_TABS_TAG, tabTags);
        }
        String fragmentTagCurrentTab = getFragmentTag((Fragment)getCurrentTab());
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Saving current tab tag: " + fragmentTagCurrentTab);
        }
        bundle.putString(CURRENT_TAB_TAG, fragmentTagCurrentTab);
    }

    /**
     * Restore the tabs state
     *
     * @param savedInstanceState last session state
     */
    public void restoreTabsState(Bundle savedInstanceState) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "restoreTabsState");
        }
        // A null state means a fresh start, so the tabs are left as the base controller has them.
        if (null == savedInstanceState) {
            return;
        }

        Widget selectedTab;
        String[] currentTabsTag = savedInstanceState.getStringArray(CURRENT_TABS_TAG);
        if (null != currentTabsTag) {
            // Each saved tag is looked up among the activity's fragments; tags that find no
            // fragment, or a fragment that is not a Widget, are skipped.
            for (String tabTag : currentTabsTag) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Restoring tab: " + tabTag);
                }
                Fragment fragment = FragmentHelper.findFragment((FragmentActivity) mainScreen, tabTag);
                if (fragment instanceof Widget) {
                    newWidgetCreated((Widget) fragment);
                }
            }
        }
        String currentTabTag = savedInstanceState.getString(CURRENT_TAB_TAG);
        if (null != currentTabTag) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Restoring current tab: " + currentTabTag);
            }
            Fragment fragment = FragmentHelper.findFragment((FragmentActivity) mainScreen, currentTabTag);
            if (fragment instanceof Widget) {
                // The current tab field is set directly and the widget is registered again, so the
                // selection survives the restore.
                selectedTab = (Widget) fragment;
                currentTab = selectedTab;
                newWidgetCreated(selectedTab);
            }

            // Tell the restored current fragment that it is visible
            if (null != fragment) {
                // Runs for any found fragment, even one that is not a Widget, so that fragment
                // updates itself as visible.
                fragment.onHiddenChanged(false);
            }
        }

        // After the restore only the current tab stays visible; every other tab fragment is hidden
        // in the activity.
        for (Widget tab : getTabs()) {
            if (tab != getCurrentTab()) {
                FragmentHelper.hideFragment((FragmentActivity) mainScreen, (Fragment) tab);
            }
        }
    }

    public void showUpgradeScreen(){
        // The drawer is closed first and the subscription screen is opened from a runnable set to
        // run once the drawer is idle, so the new screen does not start while the drawer is still
        // animating.
        mainScreen.hideDrawer();
        mainScreen.setDrawerIdleRunnable(() ->
                SubscriptionHelper.getNewInstance().showSubscriptionScreen((Activity)mainScreen,mainScreen));
        setChildShown();
    }

    private Fragment generateSourceFragment(int refreshablePluginId){
        // Gallery, documents and music all use the same pager class; the refreshable plugin id in
        // its arguments picks which source it shows.
        Fragment sourceView = new AndroidSourcePagerView();
        Bundle sourceArgs = new Bundle();
        sourceArgs.putInt("REFRESHABLE_PLUGIN_ID_PARAM", refreshablePluginId);
        sourceView.setArguments(sourceArgs);
        return sourceView;
    }

    @Override
    public Fragment createFragment(int widgetId){
        // The int is an ordinal of WidgetId, so a value outside its range throws
        // ArrayIndexOutOfBoundsException here.
        WidgetId widgetIdEnum = WidgetId.values()[widgetId];
        // Stays null for any enum value without a case, which leads to the log branch below.
        Fragment newFragment = null;

        switch(widgetIdEnum) {
            case GALLERY_WIDGET:
                newFragment = generateSourceFragment(RefreshablePluginManager.GALLERY_ID);
                break;
            case DOCS_WIDGET:
                newFragment = generateSourceFragment(RefreshablePluginManager.FILES_ID);
                break;
            case MUSIC_WIDGET:
                newFragment = generateSourceFragment(RefreshablePluginManager.MUSIC_ID);
                break;
            case HIGHLIGHT_WIDGET:
                // Highlights show labels of the flashback origin from the gallery plugin in a grid
                // whose minimum cell width is read in pixels from a dimension resource.
                newFragment = new HighlightsFragment();
                Bundle arguments = new Bundle();
                arguments.putStringArray("EXTRA_LABELS_VIEW_ORIGINS",new String[]{Labels.Origin.FLASHBACK.toString()});
                arguments.putInt("REFRESHABLE_PLUGIN_ID_PARAM", RefreshablePluginManager.GALLERY_ID);
                arguments.putString("EXTRA_LAYOUT_TYPE", "GRID");
                int highilghtMinWidth = context.getResources().getDimensionPixelSize(R.dimen.highlight_card_min_width);
                arguments.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE", highilghtMinWidth);
                newFragment.setArguments(arguments);
                break;
            case FAMILY_WIDGET:
                newFragment = FamilySourcePagerView.getNewInstance();
                break;
        }

        // Only a created fragment is registered as a widget; a null result is logged and returned
        // as is.
        if (null != newFragment) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Created fragment for widget id " + widgetIdEnum.toString());
            }
            newWidgetCreated((Widget) newFragment);
        } else {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot find an appropriate fragment for widget id " + widgetId);
            }
        }

        return newFragment;
    }

    @Override
    public String getFragmentTag(int widgetId){
        // The three pager widgets share a class, so their tags append the enum name, e.g.
        // DOCS_WIDGET gives the canonical class name plus "_DOCS_WIDGET"; highlights and family
        // use the plain simple class name.
        WidgetId widgetIdEnum = WidgetId.values()[widgetId];
        String tag;
        switch (widgetIdEnum) {
            case GALLERY_WIDGET:
            case DOCS_WIDGET:
            case MUSIC_WIDGET:
                tag = AndroidSourcePagerView.class.getCanonicalName() + "_" +  widgetIdEnum.toString();
                break;
            case HIGHLIGHT_WIDGET:
                tag = HighlightsFragment.class.getSimpleName();
                break;
            case FAMILY_WIDGET:
                tag = FamilySourcePagerView.class.getSimpleName();
                break;
            default:
                tag = null;
                break;
        }
        return tag;
    }

    public String getFragmentTag(Fragment fragment) {
        // Reads back the tag the fragment was added with; saveTabsState stores these values.
        return null != fragment ? fragment.getTag() : null;
    }

    public NotificationBarController getNotificationBarController() {
        if (null == notificationBarController) {
            notificationBarController = NotificationBarControllerFactory.getNotificationBarController(context);
        }
        return notificationBarController;
    }

    @Override
    protected Widget showWidgetPlatform(WidgetId widgetId) {
        ((AndroidMainScreen) mainScreen).closeActionMode();
        // The fragment being replaced is the current tab, which must therefore be a Fragment or
        // null.
        Fragment currentFragment = (Fragment)currentTab;
        FragmentActivity container = (FragmentActivity) mainScreen;
        AppBarLayout appBarLayout = (AppBarLayout) container.findViewById(R.id.appbar);
        // The app bar is expanded before the switch so the new widget starts with the toolbar
        // fully shown.
        if (appBarLayout != null) {
            appBarLayout.setExpanded(true);
        }
        // Passes this controller as the fragment generator together with the widget ordinal, then
        // registers the returned widget.
        Widget widgetFragment = (Widget)FragmentHelper.switchFragment(this, container, currentFragment, widgetId.ordinal(), false);
        newWidgetCreated(widgetFragment);
        final TabLayout tabLayout = (TabLayout) container.findViewById(R.id.tablayout);
        // Non-tabbed widgets hide the tab strip; for tabbed widgets its visibility is left
        // unchanged here.
        if (!(widgetFragment instanceof TabbedView)) {
            tabLayout.setVisibility(View.GONE);
        }
        return widgetFragment;
    }

    @Override
    protected void closeTab(Widget tab) {
        // Only tabs that are Fragments are removed from the activity; any other widget is left
        // alone.
        if (tab instanceof Fragment) {
            FragmentActivity container = (FragmentActivity) mainScreen;
            FragmentHelper.removeFragment(container, (Fragment)tab);
        }
    }

    @Override
    public void releaseWifi() {
        AppInitializer.i(context).releaseWiFiLock();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notificationBarController = null;
    }

    @Override
    protected void showLastCrouton() {
        // The notification bar is refreshed before the base class shows the last crouton.
        getNotificationBarController().refresh();
        super.showLastCrouton();
    }

    public void forceMediaSourcesEnabled(Controller controller) {
        // Every registered source that is media and disabled is enabled and its config saved at
        // once; enabled or non-media sources are not touched or saved.
        Enumeration<SourcePlugin> enumeration = controller.getRefreshablePluginManager().getRegisteredSources();
        while (enumeration.hasMoreElements()) {
            SourcePlugin source = enumeration.nextElement();
            RefreshablePluginConfig config = source.getConfig();
            if (source.isMedia() && !config.getEnabled()) {
                config.setEnabled(true);
                controller.getConfiguration().save(source);
            }
        }
    }

    public void updateAccountView(MenuAccountView accountView, ProfileHelper profileHelper) {
        if (accountView != null) {
            Configuration configuration = controller.getConfiguration();
            byte[] userPicture = configuration.getUserPicture();
            if (userPicture != null) {
                // A null picture leaves the current image in place, a picture of zero or one byte
                // clears it, and a longer one is decoded into a profile bitmap.
                if (userPicture.length > 1) {
                    accountView.setAccountImage(accountView.createProfileBitmapFromByte(configuration.getUserPicture()));
                } else {
                    accountView.setAccountImage(null);
                }
            }
            AccountStorageController accountStorageController = new AccountStorageController();

            // The unlimited storage marker is only ever hidden here, never made visible.
            if (!accountStorageController.isUnlimited()) {
                accountView.setUnlimitedStorageVisible(false);
            }
            // The used storage label is set on every call whenever the view is present.
            accountView.setStorageText(accountStorageController.getUsedLabel());
            if (profileHelper != null) {
                // The name is set only when a profile helper is passed, although the name comes
                // from the static method and the configuration.
                accountView.setAccountName(ProfileHelper.getVisibleName(configuration));
            }
        }
    }

    /**
     * Show the label
     *
     * @param labelId id of the label to show
     * @param notificationType Notification type
     */
    public void showLabelForNotification(final long labelId, final String notificationType) {
        Log.info(TAG_LOG, () -> (
                "Going to open the label scree for notification: labelId " + labelId
                        + " notificationType: " + notificationType
        ));

        // The label is looked up by id and opened through the display manager along with the
        // notification type.
        Label label = controller.getLabels().getLabel(labelId);
        showOMHLabel(notificationType, label);
    }

    private void showOMHLabel(String notificationType, Label label) {
            // Goes through the Controller singleton rather than the controller field used
            // elsewhere in this class.
            Controller.getInstance().getDisplayManager().showLabel(label, notificationType);
    }

    /**
     * Send a data notification to the monitor framework.
     *
     * @param activity the {@link Activity} currently being shown.
     * @param widget the {@link Widget} that is selected on the {@link #currentTab}.
     */
    public void reportSessionToMonitor(Activity activity, Widget widget) {
        // Nothing is reported unless a controller exists and the monitor framework is enabled and
        // the user allows sending information.
        if ( (controller != null) && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {

            HashMap<String, String> extras = new HashMap<String, String>();
            Monitor monitor = controller.getMonitor();

            String activityNameOnAnalytics;

            // A source pager supplies its own report name and a localized item tag built from its
            // plugin tag.
            if (widget instanceof SourcePagerView) {
                SourcePagerView sourcePagerView = (SourcePagerView) widget;
                RefreshablePlugin refreshablePlugin = sourcePagerView.getRefreshablePlugin();
                activityNameOnAnalytics = sourcePagerView.getReportActivityName();
                extras.put(MonitorReporterUtils.Extra.ITEM.toString(),
                        localization.getLanguageWithSource("monitor_tag_name", refreshablePlugin.getTag()));
            } else if (widget instanceof PimView) {
                // Find the activity name from the localization
                activityNameOnAnalytics = controller.getLocalization().getLanguage("monitor_tag_activity_androidsetupsync");
                RefreshablePlugin refreshablePlugin = ((PimView) widget).getRefreshablePlugin();
                extras.put(MonitorReporterUtils.Extra.ITEM.toString(), refreshablePlugin.getTag());
            } else if (widget instanceof FamilyView) {
                ((FamilyView) widget).reportSessionToMonitor();
                return;
            } else {
                // Find the activity name from the activity
                activityNameOnAnalytics = MonitorReporterUtils.getActivityName(activity.getClass());
            }

            // The activity must also be a Screen; a pause is sent before the resume so the monitor
            // starts a new session entry with the chosen name and extras.
            if (activityNameOnAnalytics != null) {
                monitor.onActivityPaused((Screen) activity);
                monitor.onActivityResumed((Screen) activity, activityNameOnAnalytics, extras);
            }
        }
    }
}
