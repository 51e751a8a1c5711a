/*
 * Hosts the account settings screen as two swipeable tabs, personal information and storage, in a
 * ViewPager tied to a TabLayout, and acts as the AccountSettingsScreen that
 * AccountSettingsScreenController drives. Quota callbacks from the controller reach the storage
 * fragment only once it is attached, and the last quota label is kept in a field and in the saved
 * state so a recreated screen can start from it. Back and Up both ask the controller whether there
 * are unsaved changes before leaving. Profile-updated bus messages are handled only between
 * onResume and onPause, and the options menu is rebuilt whenever the visible tab or the attached
 * fragments change.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.chart.PieGraph;
import com.gallavio.android.fragments.AccountEditPersonalInfoFragment;
import com.gallavio.android.fragments.AndroidAccountSettingsStorage;
import com.gallavio.androidsync.R;
import com.gallavio.client.account.AccountInformationHandler;
import com.gallavio.client.account.AccountQuota;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AccountSettingsScreen;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

/**
 * The page-change and tab-change listeners both end in onTabChanged, so every tab switch hides the
 * keyboard and rebuilds the menu.
 */
public class AndroidAccountSettingsScreen extends BasicFragmentActivity implements
        ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener, AccountSettingsScreen, BusMessageHandler {

    private final static String TAG_LOG = AndroidAccountSettingsScreen.class.getSimpleName();

    /**
     * These indices are pager positions: getItem, getPageTitle and onCreateOptionsMenu all compare
     * against them.
     */
    private static final int TAB_ACCOUNT_PERSONAL_INFORMATION = 0;
    private static final int TAB_ACCOUNT_STORAGE = 1;
    private static final int TAB_NUMBERS = 2;
    /**
     * Passed to setMargins, which takes raw pixels, so this is 15 px whatever the screen density.
     */
    private final static int PIECHART_TOP_MARGIN = 15;
    private Localization localization;
    private DisplayManager displayManager;

    private AndroidAccountSettingsStorage storageFragment;

    private AccountEditPersonalInfoFragment personalInfoFragment;

    private AppInitializer appInitializer;

    private AccountInformationHandler accountInformationHandler;

    private AccountSettingsScreenController accountSettingsScreenController;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private MenuItem logoutAccount;

    private MenuItem emptyTrashStorage;

    private ViewPager mViewPager;

    /**
     * String form of the last quota received, or null until one arrives. It is saved under
     * "quota", read back in onCreate, and decides which initQuotaSettingsTab overload runs.
     */
    private String lastLabelQuota = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.actaccountsettings);
        Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Keeps the keyboard closed when the screen opens, even though the personal info tab holds
        // editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final Controller controller;

        appInitializer = AppInitializer.i(this);

        localization = appInitializer.getLocalization();
        displayManager = appInitializer.getDisplayManager();

        controller = appInitializer.getController();
        accountInformationHandler = new AccountInformationHandler(appInitializer.getController().getConfiguration());

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(mViewPager);
        // Registered after setupWithViewPager, so onPageSelected reaches this activity and can
        // refresh the keyboard and menu state.
        mViewPager.setOnPageChangeListener(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        }
        setTitle(localization.getLanguage("accountsettings_title"));
        /*
         * Creates the controllers without initializing them. The initialization for
         * the storage screen happens in onAttachFragment() when the order
         * of the fragment creation is known, or at the end of this method for a
         * storage fragment restored before the controller existed.
         */

        accountSettingsScreenController = new AccountSettingsScreenController(controller, this);

        // When super.onCreate restores fragments, onAttachFragment can set storageFragment before
        // the controller exists, so its init was skipped there and must run at the end of this
        // method.
        boolean storageRestored = storageFragment != null;
        if (!storageRestored) {
            // These new instances are never added to the fragment manager, so isAdded() is false
            // and quota calls are dropped until the pager's own fragment attaches and replaces the
            // field. They mainly keep the field non-null for the isAdded checks.
            storageFragment = new AndroidAccountSettingsStorage();
        }
        if (personalInfoFragment == null) {
            personalInfoFragment = new AccountEditPersonalInfoFragment();
        }
        // Read before the init below so a recreated screen passes the cached label to the
        // controller.
        if (icicle != null) {
            lastLabelQuota = icicle.getString("quota");
        }
        if (storageRestored) {
            if (lastLabelQuota != null) {
                accountSettingsScreenController.initQuotaSettingsTab(lastLabelQuota);
            } else {
                accountSettingsScreenController.initQuotaSettingsTab();
            }
        }
    }

    /**
     * Listens for profile update messages while the activity is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so profile updates are handled only while this
        // screen is in the foreground.
        BusService.registerMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusService.unregisterMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    /**
     * Attach the controllers to the fragments and start the data retrieval as soon
     * as possible.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // The fragment the pager creates or restores replaces any placeholder from onCreate. The
        // controller is null while super.onCreate restores fragments, and in that case init is
        // deferred to onCreate.
        if (fragment instanceof AndroidAccountSettingsStorage) {
            this.storageFragment = (AndroidAccountSettingsStorage) fragment;
            if (accountSettingsScreenController != null) {
                if (lastLabelQuota != null) {
                    accountSettingsScreenController.initQuotaSettingsTab(lastLabelQuota);
                } else {
                    accountSettingsScreenController.initQuotaSettingsTab();
                }
            }
        } else if (fragment instanceof AccountEditPersonalInfoFragment) {
            this.personalInfoFragment = (AccountEditPersonalInfoFragment) fragment;
        }
        // The menu depends on personalInfoFragment.isAdded(), so it must be rebuilt whenever a
        // fragment attaches.
        invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int configPieLayoutSize = R.dimen.account_storage_piegraph_size;
        // The dimension resource can differ between configurations, so the pie height is read
        // again for the new one.
        int heightPieLayout = getResources().getDimensionPixelSize(configPieLayoutSize);

        PieGraph pieGraphLayout = (PieGraph) findViewById(R.id.piegraph);
        LinearLayout quotaText = (LinearLayout) findViewById(R.id.quota_text_layout);
        // Full width, the configured height and a 15 px top margin. The views are null-checked
        // because they may not be inflated yet, for example before the storage tab is created.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightPieLayout);
        param.setMargins(0, PIECHART_TOP_MARGIN, 0, 0);
        if (pieGraphLayout != null) {
            pieGraphLayout.setLayoutParams(param);
        }
        if (quotaText != null) {
            quotaText.setLayoutParams(param);
        }

    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        // We save the storage quota label in order for the fragment to display
        // it
        // when needed.
        if (lastLabelQuota != null) {
            // Written only when a quota has arrived. Otherwise getString returns null on restore
            // and the no-argument init is used.
            outState.putString("quota", lastLabelQuota);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit_account, menu);
        logoutAccount = menu.findItem(R.id.menu_account_profile_logout);
        emptyTrashStorage = menu.findItem(R.id.menu_account_storage_empty_trash);
        // The profile options appear only when the personal info fragment is attached and its page
        // is showing. Example: with current item 1 (storage), logout is hidden and empty trash is
        // shown.
        if (personalInfoFragment != null && personalInfoFragment.isAdded() && mViewPager.getCurrentItem() == TAB_ACCOUNT_PERSONAL_INFORMATION) {
            logoutAccount.setVisible(true);
            emptyTrashStorage.setVisible(false);
            inflater.inflate(R.menu.menu_edit_profile, menu);
        } else {
            logoutAccount.setVisible(false);
            emptyTrashStorage.setVisible(true);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_account_profile_logout:
                displayManager.reportToMonitor(localization.getLanguage("monitor_tag_account_logout"));
                logout();
                break;
            case R.id.menu_account_storage_empty_trash:
                displayManager.reportToMonitor(localization.getLanguage("monitor_tag_account_empty_trash"));
                emptyTrash();
                break;
            case android.R.id.home: {
                // Up behaves like Back: with unsaved changes the controller shows a confirmation
                // prompt instead of leaving.
                if (accountSettingsScreenController.checkForChanges()) {
                    accountSettingsScreenController.promptConfirmExit();
                } else {
                    onBackPressed();
                }
                break;
            }
            default:
                // Ids not handled here fall through to the base activity, and its result is
                // returned.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Asks for confirmation on back if there are unsaved changes.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release of Back is intercepted, and returning true stops the default Back
        // handling. Back's ACTION_DOWN and all other keys still go to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (accountSettingsScreenController.checkForChanges()) {
                accountSettingsScreenController.promptConfirmExit();
            } else {
                onBackPressed();
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    @Override
    protected boolean showCrouton() {
        return false;
    }

    /**
     * Hide the soft keyboard every time a tab gets selected.
     */
    @Override
    public void onTabChanged(String tabId) {
        // With nothing focused there is no window token to close the keyboard from, so only the
        // menu is refreshed.
        final View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        invalidateOptionsMenu();
    }

    public void emptyTrash() {
        accountSettingsScreenController.emptyTrash();
    }

    public void chooseSubscription() {
        displayManager.reportToMonitor(localization.getLanguage("monitor_tag_account_choose_plan"));
        accountSettingsScreenController.chooseSubscription();
    }

    public void logout() {
        accountSettingsScreenController.promptLogout();
    }

    // ----------------------------------------------------------
    // Implementation of the AccountSettingsScreen interface
    // ----------------------------------------------------------

    public Object getUiScreen() {
        return this;
    }

    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID;
    }

    public boolean hasProfileChanges() {
        // A missing fragment counts as having no changes, so exit is not blocked.
        return (personalInfoFragment != null && personalInfoFragment.hasUnsavedChanges());
    }

    @Override
    public void setQuota(String labelRemainingQuota, String labelQuota, String labelQuotaTrash,
            String usedSpace, boolean limitedSpace) {
        // Calls that arrive before the pager's storage fragment attaches are ignored. The value is
        // not lost, because onAttachFragment runs the controller's quota init once the fragment
        // attaches.
        if (storageFragment.isAdded()) {
            storageFragment.setQuota(labelRemainingQuota, labelQuota, labelQuotaTrash, usedSpace,
                    limitedSpace);
        }
    }

    @Override
    public void disableQuota() {
        if (storageFragment.isAdded()) {
            storageFragment.disableQuota();
        }
    }

    @Override
    public void startLoadingQuota() {
        if (storageFragment.isAdded()) {
            storageFragment.startLoadingQuota();
        }
    }

    public void endLoadingQuota(AccountQuota quota) {
        if (quota != null) {
            // We cache the quota label in order to display it again
            // in case the fragment is killed by the system and recreated.
            lastLabelQuota = String.valueOf(quota.getQuota());
        }
        if (storageFragment.isAdded()) {
            storageFragment.endLoadingQuota(quota);
        }
    }

    public void performExit() {
        // Posted to the UI thread so the controller can call this from a background thread.
        runOnUiThread(new Runnable() {
            public void run() {
                onBackPressed();
            }
        });
    }

    @Override
    public void notifyAccountChange() {
        // An empty broadcast with only this action string, so any receiver registered for it is
        // told the account changed.
        Intent i = new Intent();
        i.setAction("com.gallavio.android.ACCOUNT_CHANGE_LISTENER");
        this.sendBroadcast(i);
    }

    public void disconnectCast() {
        // Posts a disconnect request on the shared bus instead of calling the cast code directly.
        Bus.getInstance().sendMessage(new Cast.DisconnectCastMessage());
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        mViewPager.setCurrentItem(position);
        // Reuses the tab-change handling to hide the keyboard and rebuild the menu. The tab id
        // argument is not read.
        onTabChanged(null);
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case TAB_ACCOUNT_PERSONAL_INFORMATION: {
                    fragment = new AccountEditPersonalInfoFragment();
                    break;
                }
                case TAB_ACCOUNT_STORAGE: {
                    fragment = new AndroidAccountSettingsStorage();
                    break;
                }
                default: {
                    fragment = null;
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from localization keys. Any position other than the two tabs gets a null
            // title.
            String label = null;
            switch (position) {
                case TAB_ACCOUNT_PERSONAL_INFORMATION:
                    label = localization.getLanguage("personal_info_title_fragment");
                    break;
                case TAB_ACCOUNT_STORAGE:
                    label = localization.getLanguage("storage_title_fragment");
                    break;
            }
            return label;
        }
    }

    @Override
    public void endUpdateUserProfile() {
        Log.debug(TAG_LOG, "_______________-------------------------______________________________");
        // The success text is shown through the controller rather than by this activity itself.
        accountSettingsScreenController.displayMessage(localization.getLanguage("accountsettings_update_profile_message"));
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // Other message types are ignored. The handler is registered only for
        // ProfileUpdatedMessage.
        if (message instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {
            endUpdateUserProfile();
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
