/*
 * Hosts a swipeable set of tab pages for one refreshable plugin, with each page's fragment, title
 * and the page count supplied by a controller built in onCreate from the plugin id in the fragment
 * arguments. The view inflates a ViewPager, binds it to a TabLayout that belongs to the hosting
 * activity, and forwards page selection to the controller. Page changes feed a reporting path: a
 * report reaches the monitor through the all-tab grid view, and if that view is not available yet
 * a flag is kept so the report is retried the next time the adapter builds a page. Reselecting a
 * tab scrolls the current page to the top.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.AbstractSourcePagerViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SourcePagerViewController;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.Scrollable;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SourcePagerView;
import com.gallavio.util.Log;

public class AndroidSourcePagerView extends BasicFragment implements SourcePagerView {

    private static final String TAG_LOG = AndroidSourcePagerView.class.getSimpleName();

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private TabLayout mTabLayout;
    protected ViewPager mViewPager;
    /**
     * Assigned in onCreate; most methods below check it for null and fall back to a neutral value
     * such as null, false or zero.
     */
    protected AbstractSourcePagerViewController sourcePagerViewController;

    private static final String SETS_SCREEN = "SetsScreen";
    protected static final String SOURCE_SCREEN = "SourceScreen";

    /**
     * Last page position seen by the reporting path; starts at 0 and picks the name returned by
     * getReportActivityName.
     */
    private int pagerState = 0;
    /**
     * Set when a report could not reach the all-tab view because it did not exist yet; cleared and
     * retried from SectionsPagerAdapter.getItem.
     */
    private boolean missedReport = false;
    /**
     * Kept so a later attach or onDestroyView can remove exactly the listener that was added.
     */
    private TabLayout.OnTabSelectedListener mTabSelectedListener;

    @Override
    public void onCreate(Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);
        // onCreate runs before onCreateView, so the adapter built there already has a controller;
        // the plugin passed in is null when the id is missing from the arguments.
        this.sourcePagerViewController = createSourcePagerViewController(getRefreshablePluginFromArguments(), Controller.getInstance());
        // Without this the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Subclasses can override this to supply a different controller; the default pairs the plugin
     * with the shared Controller instance.
     */
    protected AbstractSourcePagerViewController createSourcePagerViewController(RefreshablePlugin refreshablePlugin, Controller controller) {
        return new SourcePagerViewController(refreshablePlugin, controller);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_sourcepagerview, menu);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The TabLayout is found through the activity rather than this fragment's layout, so on
        // becoming visible again it must be re-bound to this fragment's pager.
        if (!hidden) {
            attachToTabLayout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frasourcepagerview, container, false);
        // Create the adapter that will return a fragment for each of the
        // sections of the pager.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        // Set up the ViewPager with the sections adapter.
        mTabLayout = (TabLayout) getActivity().findViewById(R.id.tablayout);

        mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The starting page is set before the listener is added, so it does not pass through
        // onPageSelected or the reporting path.
        mViewPager.setCurrentItem(sourcePagerViewController.getInitialItem());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The controller is told first; a report is then sent only when the position
                // differs from the last one.
                sourcePagerViewController.onPageSelected(position);
                reportPageChangedIfNeeded(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A hidden fragment skips binding so it does not take over the activity's tabs;
        // onHiddenChanged binds later when it is shown.
        if (!isHidden()) {
            attachToTabLayout();
        }

        return rootView;
    }

    private void reportPageChangedIfNeeded(int position) {
        // Example: moving from page 0 to page 1 sets pagerState to 1 and reports once; selecting
        // page 1 again reports nothing.
        if (pagerState != position) {
            pagerState = position;
            reportSessionToMonitor();
        }
    }

    protected void showTabs() {
        mTabLayout.setVisibility(View.VISIBLE);
    }

    protected void hideTabs() {
        mTabLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the tabs and links them to this pager, so tab titles come from the adapter's
     * getPageTitle, then installs a listener that only reacts to reselection.
     */
    private void attachToTabLayout() {
        showTabs();
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        mTabLayout.setupWithViewPager(mViewPager);
        // Each unhide calls this again, so the previous listener is removed first; otherwise one
        // more listener would be added every time.
        if (mTabSelectedListener != null) {
            mTabLayout.removeOnTabSelectedListener(mTabSelectedListener);
        }
        mTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                scrollToTop();
            }
        };
        mTabLayout.addOnTabSelectedListener(mTabSelectedListener);
    }

    @Override
    public void onDestroyView() {
        // Either may be null if the view was never bound while visible; the listener is dropped so
        // the next view starts without one.
        if (mTabLayout != null && mTabSelectedListener != null) {
            mTabLayout.removeOnTabSelectedListener(mTabSelectedListener);
        }
        mTabSelectedListener = null;
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        // The controller decides based on the current page; without a controller the back press is
        // not consumed.
        return (sourcePagerViewController != null ? sourcePagerViewController.onBackPressed(mViewPager.getCurrentItem()) : false);
    }

    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        // Before onCreate has run there is no controller, so the plugin is resolved from the
        // arguments again.
        return (sourcePagerViewController != null ? sourcePagerViewController.getRefreshablePlugin() : getRefreshablePluginFromArguments());
    }

    @Override
    public String getReportActivityName() {
        String activityName;
        // Page 1 maps to the sets screen; page 0 and any other position map to the source screen,
        // e.g. pagerState 2 gives SOURCE_SCREEN.
        switch (pagerState) {
            case 0:
                activityName = SOURCE_SCREEN;
                break;
            case 1:
                activityName = SETS_SCREEN;
                break;
            default:
                activityName = SOURCE_SCREEN;
                break;
        }
        return activityName;
    }

    /**
     * Resolves the id stored under REFRESHABLE_PLUGIN_ID_PARAM through the app's plugin manager;
     * when the key is absent it logs an error and returns null. The arguments bundle itself must
     * have been set.
     */
    private RefreshablePlugin getRefreshablePluginFromArguments() {
        RefreshablePlugin refreshablePlugin = null;
        Bundle arguments = getArguments();
        if (!arguments.containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            Log.error(TAG_LOG, "Source plugin id param not found");
        } else {
            AppInitializer appInitializer = AppInitializer.i(getActivity());
            refreshablePlugin = appInitializer.getRefreshablePluginManager()
                    .getRefreshablePlugin(arguments.getInt("REFRESHABLE_PLUGIN_ID_PARAM"));
        }
        return refreshablePlugin;
    }

    private void runOnUIThread(Runnable r) {
        Activity a = getContainerActivity();
        if (a != null) {
            getContainerActivity().runOnUiThread(r);
        }
    }

    @Override
    public ThumbnailsGridView getAllTabView() {
        return (sourcePagerViewController != null ? sourcePagerViewController.getAllTabView() : null);
    }

    @Override
    public ThumbnailsGridView getCurrentTabView() {
        // Pages are looked up by the pager's current index; returns null before the view exists.
        return (sourcePagerViewController != null && mViewPager != null ? sourcePagerViewController.getTabViewAt(mViewPager.getCurrentItem()) : null);
    }

    private Widget getCurrentWidget() {
        return (sourcePagerViewController != null && mViewPager != null ? sourcePagerViewController.getWidgetAt(mViewPager.getCurrentItem()) : null);
    }

    @Override
    public void setCurrentTab(int position) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(position);
        }
    }

    @Override
    public void resume() {
        super.resume();
        // Only the page currently on screen is resumed by the controller.
        handleResume();
    }

    @Override
    public void reportSessionToMonitor() {
        // Reports always go through the all-tab view, whichever page is current.
        ThumbnailsGridView view = getAllTabView();
        if (view != null) {
            view.reportSessionToMonitor();
        } else { // Add a pointer to the fact that we need to report this
            missedReport = true;
        }
    }

    @Override
    public void scrollToTop() {
        // Only pages whose widget implements Scrollable react; any other widget ignores the
        // request.
        Widget widget = getCurrentWidget();
        if (widget instanceof Scrollable) {
            Scrollable view = (Scrollable) widget;
            view.scrollToTop();
        }
    }

    @Override
    public void scrollToItem(long itemId) {
        Widget widget = getCurrentWidget();
        if (widget instanceof Scrollable) {
            Scrollable view = (Scrollable) widget;
            view.scrollToItem(itemId);
        }
    }

    private void handleResume() {
        if ((mViewPager != null) && (sourcePagerViewController != null)) {
            sourcePagerViewController.resumeTabAtPosition(mViewPager.getCurrentItem());
        }
    }

    /**
     * Runs each time the adapter creates a page, when the all-tab view may have just appeared; the
     * flag is cleared before retrying, and a retry that still finds no view simply sets it again.
     */
    private void reportMissedReportIfNeeded() {
        if (missedReport) {
            missedReport = false;
            reportSessionToMonitor();
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (sourcePagerViewController != null) {
                // The controller's page object is cast to a Fragment, so it must be one.
                fragment = (Fragment) sourcePagerViewController.createPageAtPosition(position);
                reportMissedReportIfNeeded();
                Bundle args;
                if (fragment.getArguments() != null) {
                    args = fragment.getArguments();
                } else {
                    args = new Bundle();
                }
                // Existing arguments are kept and only this flag is added, so the page's own
                // parameters survive.
                args.putBoolean("EXTRA_NOT_RETAIN_INSTANCE", true);
                fragment.setArguments(args);
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter may return an existing fragment from the FragmentManager
            // without calling getItem, so the controller is told about the page here for new and
            // restored fragments alike.
            Object obj = super.instantiateItem(container, position);
            if (sourcePagerViewController != null) {
                sourcePagerViewController.setPageAtPosition(position, obj);
            }
            return obj;
        }

        @Override
        public int getCount() {
            // With no controller the pager shows zero pages.
            return (sourcePagerViewController != null ? sourcePagerViewController.getItemsCount() : 0);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (sourcePagerViewController != null ? sourcePagerViewController.getPageTitleAtPosition(position) : null);
        }
    }

}
