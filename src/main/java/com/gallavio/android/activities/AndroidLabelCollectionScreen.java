/*
 * Base activity for the screen of a single label. It shows a one-page ViewPager whose fragment
 * displays a collection built for the label, and a menu to add items, view members, leave the
 * label and play a montage. The label id, name and origin are read from the launching intent's
 * extras on each call, and each action looks the label up again by id through a new Labels object.
 * Adding items is a round trip: launchPickItemActivity starts the picker for a result, and
 * onActivityResult passes the picked ids to LabelActionsHandler. When the members screen returns
 * OK, this screen is hidden too. Subclasses supply the grid layout type.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.DI.AppComponent;
import com.gallavio.android.activities.view.LabelsMenuProvider;
import com.gallavio.client.collection.Collection;
import com.gallavio.client.collection.CollectionProvider;
import com.gallavio.client.collection.LabelCollectionFactory;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.controller.MontagePlayer;
import com.gallavio.client.controller.MontagePlayerController;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.util.Log;
import com.google.android.gms.R;

import java.util.Hashtable;
import java.util.Map;

import javax.inject.Inject;

/**
 * Abstract activity that groups the fragments that compound different kind of labels
 */
public abstract class AndroidLabelCollectionScreen extends BasicFragmentActivity
        implements MontagePlayer, LabelActionsView {

    private static final String TAG_LOG = AndroidLabelCollectionScreen.class.getSimpleName();

    /**
     * The request codes let onActivityResult tell a picker result apart from a members-screen
     * result.
     */
    private static final int REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO = 1;
    private static final int REQUEST_CODE_MANAGE_COLLABORATION = 2;

    /**
     * Set by component.inject in injectComponent. registerCollection needs it to build the label's
     * collection.
     */
    @Inject
    LabelCollectionFactory labelCollectionFactory;

    /**
     * Stays null until onCreateOptionsMenu runs. Until then, calls to showMontageFeature are
     * ignored.
     */
    private MenuItem montageMenuItem;
    private MontagePlayerController montagePlayerController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first, because the toolbar and the view pager are found inside
        // it.
        setContentView(getSourceFilteredViewResorce());

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(getLabelName());
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        loadViewPager();

        // Created with this activity as the MontagePlayer and released in onDestroy.
        this.montagePlayerController = new MontagePlayerController(this);
    }

    @Override
    public void showMontageFeature(boolean show) {
        if (montageMenuItem != null) {
            montageMenuItem.setVisible(show);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // A launch from a notification of type USER_NOTIFICATION_TYPE opens the members screen.
        // Removing the extra and replacing the intent's extras makes this happen once, not on
        // every later resume of the same intent.
        if (intent.hasExtra("EXTRA_LABEL_NOTIFICATION_TYPE")) {
            String notification =
                    intent.getStringExtra("EXTRA_LABEL_NOTIFICATION_TYPE");
            if (notification.equals("USER_NOTIFICATION_TYPE")) {
                Bundle extras = intent.getExtras();
                extras.remove("EXTRA_LABEL_NOTIFICATION_TYPE");
                intent.replaceExtras(extras);
                openMembersScreen();
            }
        }
    }

    protected void loadViewPager() {
        ViewPager mViewPager = findViewById(com.gallavio.androidsync.R.id.actsourcefiltered_view_pager);
        mViewPager.setAdapter(createAdapter());
    }

    private PagerAdapter createAdapter() {
        return new SectionsPagerAdapter(getLabelId(), getSupportFragmentManager());
    }

    @Override
    protected void injectComponent(AppComponent component) {
        component.inject(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Labels labels = new Labels();
        // If no label matches the id, the label menu is not inflated. findItem then returns null,
        // so montageMenuItem stays null.
        Label label = labels.getLabelByGuid(getLabelId());

        if (label != null) {
            LabelsMenuProvider labelsMenuProvider = new LabelsMenuProvider(this, label, null, false);
            labelsMenuProvider.inflateActivityMenu(menu, label);
        }
        //Get the montage menu item to hide or show later
        montageMenuItem = menu.findItem(com.gallavio.androidsync.R.id.menu_label_play_montage);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            case com.gallavio.androidsync.R.id.menu_label_addto: {
                Labels labels = new Labels();
                Label labelToAddTo = labels.getLabelByGuid(getLabelId());
                launchPickItemActivity(labelToAddTo, LaunchPickItemOptions.ADDTO);
                result = true;
            }
            break;
            case com.gallavio.androidsync.R.id.menu_label_view_members: {
                openMembersScreen();
                result = true;
            }
            break;
            case com.gallavio.androidsync.R.id.menu_label_leave: {
                Labels labels = new Labels();
                Label labelToLeave = labels.getLabelByGuid(getLabelId());
                SourcePlugin sourcePluginForLeave = getRefreshablePluginForLabel(labelToLeave);
                LabelActionsHandler labelActionsHandler = new LabelActionsHandler(
                        Controller.getInstance(), sourcePluginForLeave, this);
                // The callback runs only after the user confirms leaving, and it closes this
                // screen.
                labelActionsHandler.askConfirmationAndLeaveLabel(labelToLeave, () -> {
                    Controller.getInstance().getDisplayManager().hideScreen(this);
                });
                result = true;
            }
            break;
            case com.gallavio.androidsync.R.id.menu_label_play_montage: {
                playMontage();
                result = true;
            }
            break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void playMontage() {
        LabelActionsHandler labelActionsHandler = new LabelActionsHandler(Controller.getInstance(), null, this);
        Labels labels = new Labels();
        labelActionsHandler.playMontage(labels.getLabelByGuid(getLabelId()));
    }

    @Override
    public void promptLabelName(Label label) {
        Log.info(TAG_LOG, () -> "promptLabelName not supported for Collaborative Labels");
    }

    @Override
    public void launchPickItemActivity(Label label, LaunchPickItemOptions option) {
        // For this screen only ADDTO does anything. SETCOVER and any other option are only logged.
        if (LaunchPickItemOptions.SETCOVER.equals(option)) {
            Log.info(TAG_LOG, () -> "setCover not supported for Collaborative Labels");
        } else if (LaunchPickItemOptions.ADDTO.equals(option)) {
            // When offline, hasNetwork displays the localized no-connection message, and the
            // picker is not started.
            if (!hasNetwork()) {
                Log.info(TAG_LOG, () -> "There is no network connection: cannot add items to label");
                return;
            }
            Intent activityIntent = new Intent(this, AndroidPickItemsFromSource.class);
            //Get the source plugin for the label
            SourcePlugin plugin = getRefreshablePluginForLabel(label);
            // The picker gets the id of the source plugin that serves this label, and the request
            // code routes its result back to addToLabel.
            activityIntent.putExtra(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID, plugin.getId());
            startActivityForResult(activityIntent, REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO);
        } else {
            Log.info(TAG_LOG, () -> "Options not supported");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so a cancelled picker adds nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_FROM_SOURCE_TO_ADDTO) {
                long[] itemIds = data.getExtras().getLongArray(AndroidPickItemsFromSource.RESULT_ITEM_IDS);
                addToLabel(itemIds);
            } else if (requestCode == REQUEST_CODE_MANAGE_COLLABORATION) {
                // Finishing the members screen with OK also hides this label screen.
                Controller.getInstance().getDisplayManager().hideScreen((Screen) getUiScreen());
            }
        }
    }

    private void addToLabel(long[] itemIds) {
        Labels labels = new Labels();
        Label label = labels.getLabelByGuid(getLabelId());
        SourcePlugin sourcePlugin = getRefreshablePluginForLabel(label);
        LabelActionsHandler labelActionsHandler = new LabelActionsHandler(Controller.getInstance(),
                sourcePlugin, this);

        labelActionsHandler.addToLabel(AndroidUtils.convertLongArray(itemIds), label);
    }

    protected abstract ThumbnailsGridView.LayoutType getLayoutType();

    /**
     * Assumes the activity was started with extras. The id is read from the intent on every call,
     * not cached.
     */
    protected String getLabelId() {
        return getIntent().getExtras().getString("EXTRA_LABEL_ID");
    }

    protected String getLabelName() {
        return getIntent().getExtras().getString("EXTRA_LABEL_NAME");
    }

    protected String getLabelOrigin() {
        return getIntent().getExtras().getString("EXTRA_LABEL_ORIGIN");
    }

    /**
     * Compares the origin extra with the text of the SHARED origin. A missing origin gives false.
     */
    protected boolean isSharedLabel() {
        return Labels.Origin.SHARED.toString().equals(getLabelOrigin());
    }

    protected String getSharedLabelGuid() {
        return isSharedLabel() ? getLabelId() : null;
    }

    protected int getSourceFilteredViewResorce() {
        return com.gallavio.androidsync.R.layout.actsourcefilteredview;
    }

    /**
     * Returns whether a connection is available. When there is none, it shows the localized
     * message as a side effect.
     */
    protected boolean hasNetwork() {
        return Controller.getInstance().getDisplayManager()
                .isConnectionAvailableOrDisplayMessage(this,
                        Controller.getInstance().getLocalization().getLanguage("no_connection_toast"));
    }

    private SourcePlugin getRefreshablePluginForLabel(Label label) {
        Labels labels = new Labels();
        return labels.getSourcePluginForLabel(Controller.getInstance().getRefreshablePluginManager(), label);
    }

    /**
     * Does nothing if the label is no longer found. Otherwise it opens the members screen for a
     * result under REQUEST_CODE_MANAGE_COLLABORATION.
     */
    private void openMembersScreen() {
        Labels labels = new Labels();
        Label label = labels.getLabelByGuid(getLabelId());
        if (label == null) {
            return;
        }

        // Hashtable rejects null values, so label.getId() must not be null here.
        Map<String, Object> m = new Hashtable<>();
        m.put("EXTRA_LABEL_ID", label.getId());
        Controller.getInstance().getDisplayManager().showScreenForResult(Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID, m, REQUEST_CODE_MANAGE_COLLABORATION, (Screen) getUiScreen());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the montage controller once the activity is destroyed.
        this.montagePlayerController.onDestroy();
    }

    /**
     * Adapter with exactly one page. That page holds the label's collection fragment.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private final String labelId;
        /**
         * Caches the fragment, so the collection is registered and the fragment built only once
         * per adapter. Repeated getItem calls for position 0 return the same instance.
         */
        private Fragment fragment;

        public SectionsPagerAdapter(String labelId, FragmentManager fm) {
            super(fm);
            this.labelId = labelId;
        }

        public Fragment getFragment() {
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Only position 0 yields a fragment, and any other position returns null. If building
            // fails, the error is logged and null is returned, and the next call tries again
            // because the cache is still empty.
            switch (position) {
                case 0:
                    try {
                        if (this.fragment == null) {
                            this.fragment = AndroidSharedLabelCollectionView.createNew()
                                    .withCollectionId(registerCollection())
                                    .withLayoutType(getLayoutType());
                        }
                        fragment = this.fragment;
                    } catch (Exception e) {
                        if (Log.isLoggable(Log.ERROR)) {
                            Log.error(TAG_LOG, "Unable to get the fragment", e);
                        }
                    }
                    break;
            }
            return fragment;
        }

        private long registerCollection() throws Exception {
            Collection collection = labelCollectionFactory.createNew(labelId, isSharedLabel());
            // The id returned by CollectionProvider after clearing and registering is what the
            // fragment uses to find its collection.
            return CollectionProvider.clearAndRegisterNewCollection(collection);
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
