/*
 * Lets the user switch automatic import on or off for the whole app and choose which watch-folder
 * buckets upload automatically. onCreate binds the views, asks the watch folder controller to
 * refresh its buckets and calls updateViews. updateViews reads the shared configuration each time
 * and redraws the global switch, the description text, the list container, the empty hint and the
 * list adapter. The global switch writes to the configuration and redraws the screen. Each row's
 * switch writes its bucket's setting through the watch folder controller. The screen controller
 * only receives resume and pause notifications.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.WatchFolderSelectionScreenController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.WatchFolderController;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.watchfolders.WatchFolderBucket;
import com.gallavio.util.StringUtil;

import java.util.List;

/**
 * Main activity screen to setup auto upload
 *
 */
public class AndroidWatchfolderSelectionScreen extends BasicFragmentActivity implements Screen {

    private static final String TAG_LOG = AndroidWatchfolderSelectionScreen.class.getSimpleName();

    /**
     * Created in onCreate and used only to forward onResume and onPause.
     */
    private WatchFolderSelectionScreenController screenController;

    /**
     * Taken once in onCreate and used by every row's switch listener to store that bucket's
     * setting.
     */
    private WatchFolderController watchFolderController;

    private SwitchCompat globalUploadSwitch;
    private TextView globalUploadDescription;
    private ListView watchfolderListView;
    private View watchFolderContainer;
    private TextView noAdditionalFolderText;

    /**
     * Replaced on every updateViews call and handed to a new adapter, so the rows always match the
     * latest bucket list.
     */
    private List<WatchFolderBucket> bucketEntries;

    @Override
    public Object getUiScreen() {
        return this;
    }

    /**
     * Called when this screen is entered
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenController = new WatchFolderSelectionScreenController();

        setContentView(R.layout.act_watchfolder_selection);

        watchFolderContainer = findViewById(R.id.watchfolders_listview_container);
        watchfolderListView = (ListView) findViewById(R.id.watchfolders_listview);
        globalUploadSwitch = (SwitchCompat) findViewById(R.id.settings_autoupload_global_switch);
        globalUploadDescription = (TextView) findViewById(R.id.settingsadvanced_lblautoupload);
        noAdditionalFolderText = (TextView) findViewById(R.id.settings_autoupload_no_additional_folder);

        watchFolderController = Controller.getInstance().getWatchFolderController();

        setTitle(Controller.getInstance().getLocalization().getLanguage("autoupload_from_title"));

        // Stores the new global state, then redraws everything. The setChecked call inside
        // updateViews passes the value the switch already has, so CompoundButton does not fire
        // this listener again.
        globalUploadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean importEnabled) {
                Controller.getInstance().getConfiguration().setAutomaticImportItemsIntoDigitalLife(importEnabled);
                updateViews();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs before the first updateViews, which reads the bucket list from the same controller.
        watchFolderController.updateBucketEntries();

        updateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenController.screenResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        screenController.screenPause();
    }

    /**
     * Called when an option item has been selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    }

    /**
     * updateAdapter must come after updateBucketEntries, because it builds rows from the list that
     * call just fetched.
     */
    private void updateViews(){
        updateGlobalUploadSwitch();
        updateGlobalUploadDescription();
        updateListViewVisibility();
        updateBucketEntries();
        updateAdapter();
    }

    private void updateListViewVisibility() {
        // When import is off, the whole bucket list is hidden, even though the buckets are still
        // loaded and bound below.
        int visibility = Controller.getInstance().getConfiguration().isAutomaticImportItemsIntoDigitalLife()
                ? View.VISIBLE : View.GONE;

        watchFolderContainer.setVisibility(visibility);
    }

    private void updateGlobalUploadDescription() {
        Customization customization = Controller.getInstance().getCustomization();
        Localization loc = Controller.getInstance().getLocalization();

        // Both the address and its protocol are derived from the same portal URL. The result fills
        // the ${PORTAL_URL} placeholder in either description text.
        String portalUrl = StringUtil.extractAddressFromUrl(
                        customization.getPortalURL(),
                        StringUtil.getProtocolFromUrl(customization.getPortalURL()));

        boolean autoupload = Controller.getInstance().getConfiguration().isAutomaticImportItemsIntoDigitalLife();
        
        // Picks the on or off text to match the stored setting. Only the placeholder differs from
        // the raw localized string.
        if (autoupload) {
            globalUploadDescription.setText(StringUtil.replaceAll(loc.getLanguage("settings_lblautouploadtext_on"), "${PORTAL_URL}", portalUrl));
        } else {
            globalUploadDescription.setText(StringUtil.replaceAll(loc.getLanguage("settings_lblautouploadtext_off"), "${PORTAL_URL}", portalUrl));
        }
    }

    private void updateGlobalUploadSwitch() {
        globalUploadSwitch.setChecked(Controller.getInstance().getConfiguration().isAutomaticImportItemsIntoDigitalLife());
    }

    private void updateBucketEntries() {
        bucketEntries = Controller.getInstance().getWatchFolderController().getAllWatchFolderBuckets();
        // The hint appears only for an empty list. For example, 0 buckets gives VISIBLE, and 3
        // buckets gives GONE.
        int entryFolderVisibility = bucketEntries.size() == 0 ? View.VISIBLE : View.GONE;

        noAdditionalFolderText.setVisibility(entryFolderVisibility);
    }

    private void updateAdapter() {
        // Builds a new adapter on every redraw instead of notifying the old one, so the rows are
        // rebuilt from scratch.
        watchfolderListView.setAdapter(new BucketAdapter(this, bucketEntries));
    }

    /**
     * Passes 0 as the layout resource because getView inflates its own row layout.
     */
    private class BucketAdapter extends ArrayAdapter<WatchFolderBucket> {

        public BucketAdapter(Context context, List<WatchFolderBucket> buckets) {
            super(context, 0, buckets);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentView) {
            View view = convertView;

            // Reuses a recycled row when there is one. A new row is inflated without a parent.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.lay_watchfolder_bucket, null);
            }

            final WatchFolderBucket item = getItem(position);

            TextView nameView = (TextView) view.findViewById(R.id.lay_watchfolder_buckets_name);
            CompoundButton enabledView = (CompoundButton) view.findViewById(R.id.lay_watchfolder_buckets_switch);

            nameView.setText(item.getName());
            // A recycled row still carries the previous bucket's listener. Clearing it first stops
            // the setChecked call below from writing this row's state under the old bucket's id.
            enabledView.setOnCheckedChangeListener(null);
            // A row shows as on when its bucket id is in the configured set of auto-upload bucket
            // ids.
            enabledView.setChecked(Controller.getInstance().getConfiguration().getAutoUploadBucketIDs().contains(item.getId()));
            enabledView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Saves only this bucket's choice. The global switch and the rest of the list
                    // are not redrawn.
                    watchFolderController.setAutoUploadForBucketEnabled(item.getId(), checked);
                }
            });

            return view;
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID;
    }
}
