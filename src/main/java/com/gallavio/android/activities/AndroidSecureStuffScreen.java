/*
 * Shows whether the gallery and music sources on this device are protected, and lets the user
 * upload from either source. onCreate reports an analytics event, binds the views, builds an
 * AndroidSecureStuffScreenController around this activity and the shared Controller, fills the
 * header, the rows and the alert checkbox, then registers to the bus and starts a scan. The screen
 * controller reports results through the SecureStuffScreen callbacks (the set* methods), and each
 * one posts its view changes to the UI thread with runOnUiThread. setSourceButtons records a
 * secured flag for each source, and once both sources have reported it rebuilds the header and
 * saves that state in the configuration. onResume registers again, reloads data from the database
 * and may show a watch-folder balloon after a delay; onPause unregisters.
 */
package com.gallavio.android.activities;

import android.graphics.ColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ColorFilters;
import com.gallavio.android.TooltipManager;
import com.gallavio.android.controller.AndroidSecureStuffScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.WatchFolderController;
import com.gallavio.client.ui.SecureStuffScreen;
import com.gallavio.util.Log;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.HashMap;

public class AndroidSecureStuffScreen extends BasicFragmentActivity  implements SecureStuffScreen {
	private static final String TAG_LOG = AndroidSecureStuffScreen.class.getSimpleName();
	private ImageView header_icon;
    private TextView header_title;
    private TextView header_message;
    private ImageButton selective_upload_gallery;
    private ImageButton selective_upload_music;
    private TextView tag_gallery;
    private TextView tag_music;
    private TextView message_gallery;
    private TextView message_music;
    private TextView counter_music;
    private TextView counter_gallery;
    private ImageView lock_music;
    private ImageView lock_gallery;
    private ProgressBar scan_progress_bar_gallery;
    private ProgressBar scan_progress_bar_music;
    private ColorFilter filter;
    private ImageView img_source_gallery;
    private ImageView img_source_music;
    private CheckBox sidemenu_alert;
    private AndroidSecureStuffScreenController thisDeviceScreenController;
    /**
     * Boxed so that null can mean this source has not been reported by setSourceButtons yet; the
     * header is not rebuilt until both flags are non-null.
     */
    private Boolean secured_gallery;
    private Boolean secured_music;
    private Configuration configuration;
    private Controller controller;
    /**
     * Time the background thread sleeps before it posts the watch-folder balloon to the UI thread.
     */
    private final static int WATCHFOLDER_BALOON_DELAY = 2000; //ms
    /**
     * Static, so it is shared by every instance of this activity in the process: once any instance
     * shows the balloon, later instances skip it.
     */
    private static boolean watchFolderBaloonShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }

        AppInitializer appInit = AppInitializer.i(getApplicationContext());

        //controller
        controller = appInit.getController();
        // Both are kept in fields because click listeners and callbacks use them long after
        // onCreate returns.
        configuration = controller.getConfiguration();

        //Monitor
        HashMap<String, String> map = new HashMap<String, String>();
        // The analytics value is a localized string looked up by key, not a fixed literal.
        map.put("action", controller.getLocalization().getLanguage("monitor_tag_this_device_goto"));

        Bundle b = getIntent().getExtras();
        // getExtras is null when the intent carries no extras, hence the null check; putting the
        // literal first keeps equals from failing when SECURE_STUFF is absent and getString
        // returns null.
        if(b != null && "FROM_NOTIFICATION".equals(b.getString("SECURE_STUFF"))){
            map.put("origin", controller.getLocalization().getLanguage("monitor_tag_this_device_goto_native_notification"));
        }
        // Nothing is sent unless reportAnalytics finds the monitor enabled and allowed by the
        // user.
        reportAnalytics(getScreenTag(), map);

        // Must come before the findViewById calls below, which look views up in this layout.
        setContentView(R.layout.actthisdevice);

        // Getting reference to UI elements
            header_icon = (ImageView)findViewById(R.id.thisdevice_unprotecteditem_header_icon);
            header_title = (TextView)findViewById(R.id.thisdevice_header_title);
            header_message = (TextView)findViewById(R.id.thisdevice_header_message);
            selective_upload_gallery = (ImageButton)findViewById(R.id.thisdevice_selective_upload_gallery);
            selective_upload_music = (ImageButton)findViewById(R.id.thisdevice_selective_upload_music);
            tag_gallery = (TextView)findViewById(R.id.thisdevice_row_lbltag_gallery);
            tag_music = (TextView)findViewById(R.id.thisdevice_row_lbltag_music);
            message_gallery = (TextView)findViewById(R.id.thisdevice_row_lblmessage_gallery);
            message_music = (TextView)findViewById(R.id.thisdevice_row_lblmessage_music);
            scan_progress_bar_gallery = (ProgressBar)findViewById(R.id.thisdevice_row_scan_progress_gallery);
            counter_gallery = (TextView)findViewById(R.id.thisdevice_row_lblcounter_gallery);
            scan_progress_bar_music = (ProgressBar)findViewById(R.id.thisdevice_row_scan_progress_music);
            counter_music = (TextView)findViewById(R.id.thisdevice_row_lblcounter_music);
            // Both source icons start tinted; setSourceIconBackground later clears the tint for an
            // unprotected source and puts it back for a secured one.
            filter = ColorFilters.getColorFilter(getResources().getColor(R.color.thisdevice_sources_color));
            img_source_gallery = (ImageView)findViewById(R.id.thisdevice_row_unprotected_items_imgstatusicongallery);
            img_source_gallery.setColorFilter(filter);
            img_source_music = (ImageView) findViewById(R.id.thisdevice_row_imgstatusiconmusic);
            img_source_music.setColorFilter(filter);
            lock_gallery = (ImageView) findViewById(R.id.thisdevice_gallery_secured_lock);
            lock_music = (ImageView) findViewById(R.id.thisdevice_music_secured_lock);
            sidemenu_alert = (CheckBox) findViewById(R.id.thisdevice_sidemenu_alert_checkbox);

        // Setup controller
            thisDeviceScreenController = new AndroidSecureStuffScreenController(this, controller);

        // Init Gui
            initHeader();
            initSourcesRowWidget();
            initCheckboxWidget();
        // Home-as-up is handled in onOptionsItemSelected, which maps android.R.id.home to
        // onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(thisDeviceScreenController.getScreenTitle());
        // Init and start engine
            thisDeviceScreenController.registerToBusService();
            thisDeviceScreenController.startScan();
    }

    /**
     * Sets the first header state from isUnprotectedItems; setSourceButtons overwrites it once
     * both sources have reported.
     */
    private void initHeader(){
        if (thisDeviceScreenController.isUnprotectedItems()) {
            header_icon.setImageResource(R.drawable.thisdevice_unsecure);
            header_title.setText(thisDeviceScreenController.thisDeviceHeaderTitleUnsecuredText());
            header_message.setText(thisDeviceScreenController.getHeaderMessageUnsecuredText());
        }
        else {
            header_icon.setImageResource(R.drawable.thisdevice_secure);
            header_title.setText(thisDeviceScreenController.getHeaderTitleSecuredText());
            header_message.setText(thisDeviceScreenController.getHeaderMessageSecuredText());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        thisDeviceScreenController.registerToBusService();
        // Reloading on every resume refreshes the rows with what is stored in the database.
        thisDeviceScreenController.loadDataFromDb();
        // Runs on every resume, but the balloon appears at most once per process because of
        // watchFolderBaloonShown.
        checkAndShowWatchFolderBaloon();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released here and registered again by onResume, so a closed screen gets no messages
        thisDeviceScreenController.unregisterToBusService();
    }

    @Override
    public void reportUploadToAnalytics(String sourceName) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(MonitorReporterUtils.Extra.ITEM.toString(), controller.getLocalization().getLanguageWithSource("monitor_tag_name", sourceName));
        map.put(MonitorReporterUtils.Extra.ACTION.toString(), "upload");
        reportAnalytics(getScreenTag(), map);
    }

    /**
     * Localized tag under which all of this screen's analytics events are sent.
     */
    private String getScreenTag() {
        String screenTag = controller.getLocalization().getLanguage("monitor_tag_secure_stuff");
        return screenTag;
    }

    private void initSourcesRowWidget() {

        tag_gallery.setText(thisDeviceScreenController.getSourcesRowWidgetTagGallery());
        tag_music.setText(thisDeviceScreenController.getSourcesRowWidgetTagMusic());

        selective_upload_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plugin is looked up by id at click time, not cached when the listener is
                // set.
                thisDeviceScreenController.showSelectiveUploadScreen(controller.getRefreshablePluginManager()
                        .getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID));
            }
        });
        selective_upload_music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisDeviceScreenController.showSelectiveUploadScreen(controller.getRefreshablePluginManager()
                        .getRefreshablePlugin(RefreshablePluginManager.MUSIC_ID));
            }
        });
    }

    private void initCheckboxWidget() {
        // Only on API levels below 17 is the left padding widened by 30 dp turned into pixels; the
        // +0.5f makes the int cast round to nearest, e.g. density 1.5 gives 30*1.5+0.5 = 45.5,
        // cast to 45 px.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
            final float scale = getResources().getDisplayMetrics().density;
            sidemenu_alert.setPadding(sidemenu_alert.getPaddingLeft() + (int)(30 * scale + 0.5f),
                    sidemenu_alert.getPaddingTop(), sidemenu_alert.getPaddingRight(), sidemenu_alert.getPaddingBottom());
        }
        // The initial checked state comes from the saved configuration, and later clicks change it
        // through the controller.
        sidemenu_alert.setChecked(configuration.isSecureStuffAlertCheckBoxEnabled());
        sidemenu_alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already reflects the toggle when onClick runs, and the boolean becomes
                // the key suffix, e.g. monitor_tag_this_device_notification_true.
                boolean checked_status = ((CheckBox) v).isChecked();
                thisDeviceScreenController.setCheckboxStatus(checked_status);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("action", controller.getLocalization()
                        .getLanguage("monitor_tag_this_device_notification_" + checked_status));
                reportAnalytics(controller.getLocalization().getLanguage("monitor_tag_secure_stuff"), map);
            }
        });
    }

    /**
     * Fetches the controller anew on each call and sends nothing if it is null or the monitor is
     * disabled or not permitted; with trace logging on, args.toString() runs, so args must be
     * non-null.
     */
    public void reportAnalytics(String tag, HashMap<String, String> args) {
        AppInitializer appInit = AppInitializer.i(getApplicationContext());
        Controller controller = appInit.getController();
        if(controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()){
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Monitor enabled: " + tag + ", parameters: " + args.toString());
            }
            Controller.getInstance().getMonitor().sendEvent(tag, args);
        }
    }

	@Override
	public Object getUiScreen() {
		// The activity itself serves as the UI screen object.
		return this;
	}
	
	@Override
	public Controller.ScreenID getScreenId() {
		return Controller.ScreenID.SECURE_STUFF_SCREEN_ID;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other id goes to the superclass.
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuid_secure_your_stuff_watchfolders:
                thisDeviceScreenController.showWatchFoldersSelectionScreen();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void setSourceIconBackground(final int sourceId, final boolean itemUnprotected) {
        // Unknown source ids fall through the switch and change nothing; this holds for every set*
        // callback below.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (sourceId){
                    // Upload Music

                    case RefreshablePluginManager.MUSIC_ID:
                        // Unprotected means the unsecured background with the tint cleared;
                        // otherwise the secured background with the tint put back.
                        if (itemUnprotected){
                            img_source_music.setBackgroundResource(R.drawable.thisdevice_sources_unsecured_bg);
                            img_source_music.clearColorFilter();
                        }else{
                            img_source_music.setBackgroundResource(R.drawable.thisdevice_sources_secured_bg);
                            img_source_music.setColorFilter(filter);
                        }
                        break;

                    case RefreshablePluginManager.GALLERY_ID:
                        if (itemUnprotected){
                            img_source_gallery.setBackgroundResource(R.drawable.thisdevice_sources_unsecured_bg);
                            img_source_gallery.clearColorFilter();
                        }else{
                            img_source_gallery.setBackgroundResource(R.drawable.thisdevice_sources_secured_bg);
                            img_source_gallery.setColorFilter(filter);
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void setSourceTitleCounter(final int sourceId, final int unprotectedItemsCount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (sourceId){
                    // Upload Music

                    case RefreshablePluginManager.MUSIC_ID:
                        // A count of zero or less hides the counter instead of showing a zero;
                        // positive counts are formatted by the controller.
                        if (unprotectedItemsCount > 0) {
                            counter_music.setText(thisDeviceScreenController.getThisDeviceSourcesTitleCounter(unprotectedItemsCount));
                            counter_music.setVisibility(View.VISIBLE);
                        }else{
                            counter_music.setVisibility(View.GONE);
                        }
                        break;

                    case RefreshablePluginManager.GALLERY_ID:
                        if (unprotectedItemsCount > 0) {
                            counter_gallery.setText(thisDeviceScreenController.getThisDeviceSourcesTitleCounter(unprotectedItemsCount));
                            counter_gallery.setVisibility(View.VISIBLE);
                        }else{
                            counter_gallery.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void setSourceMessage(final int sourceId, final int securedItemsCount,  final int unsecuredItemsCount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (sourceId){
                    // Upload Music

                    case RefreshablePluginManager.MUSIC_ID:
                        // The controller builds the text from both counts, and the message is made
                        // visible whatever the counts are.
                        message_music.setText(thisDeviceScreenController.getSourceMessage(sourceId, 
                        		securedItemsCount, unsecuredItemsCount));
                        message_music.setVisibility(View.VISIBLE);
                        break;

                    case RefreshablePluginManager.GALLERY_ID:
                        message_gallery.setText(thisDeviceScreenController.getSourceMessage(sourceId, 
                        		securedItemsCount, unsecuredItemsCount));
                        message_gallery.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    @Override
    public void setSourceButtons(final int sourceId, final boolean itemsProtected, final boolean itemsUnprotected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (sourceId){

                    case RefreshablePluginManager.GALLERY_ID:
                        // Three outcomes: any unprotected item shows the upload button; no
                        // unprotected but some protected items shows the lock; neither hides both.
                        // The last two both mark the source as secured.
                        if (itemsUnprotected){
                            selective_upload_gallery.setVisibility(View.VISIBLE);
                            lock_gallery.setVisibility(View.GONE);
                            secured_gallery = false;
                        }else{
                            secured_gallery = true;
                            if (itemsProtected){
                                lock_gallery.setVisibility(View.VISIBLE);
                                selective_upload_gallery.setVisibility(View.GONE);
                            }else{
                                lock_gallery.setVisibility(View.GONE);
                                selective_upload_gallery.setVisibility(View.GONE);
                            }
                        }
                        break;
                        
                    case RefreshablePluginManager.MUSIC_ID:

                        if (itemsUnprotected){
                            selective_upload_music.setVisibility(View.VISIBLE);
                            lock_music.setVisibility(View.GONE);
                            secured_music = false;
                        }else{
                            secured_music = true;
                            if (itemsProtected){
                                lock_music.setVisibility(View.VISIBLE);
                                selective_upload_music.setVisibility(View.GONE);
                            }else{
                                lock_music.setVisibility(View.GONE);
                                selective_upload_music.setVisibility(View.GONE);
                            }
                        }
                        break;
                }

                // Waits until both sources have reported at least once: e.g. after a gallery
                // report alone, secured_music is still null and nothing happens. Flags are never
                // reset, so each later report rebuilds the header and saves the configuration
                // again.
                if (secured_gallery != null && secured_music != null){
                    if (secured_gallery && secured_music ){
                        Log.trace(TAG_LOG, "Settings header of this device with secure asserts");
                        header_icon.setImageResource(R.drawable.thisdevice_secure);
                        header_title.setText(thisDeviceScreenController.getHeaderTitleSecuredText());
                        header_message.setText(thisDeviceScreenController.getHeaderMessageSecuredText());
                        // Persists whether any unprotected item remains, and save() just below
                        // writes it out.
                        configuration.setSecureStuffHasUnprotectedItem(false);


                    }else{
                        Log.trace(TAG_LOG, "Settings header of this device with unsecure asserts");
                        header_icon.setImageResource(R.drawable.thisdevice_unsecure);
                        header_title.setText(thisDeviceScreenController.thisDeviceHeaderTitleUnsecuredText());
                        header_message.setText(thisDeviceScreenController.getHeaderMessageUnsecuredText());
                        configuration.setSecureStuffHasUnprotectedItem(true);
                    }
                    configuration.save();
                }
            }
        });
    }

    @Override
    public void setSourceSyncInProgress(final int sourceId, final boolean showSpinningWheel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (sourceId){

                    case RefreshablePluginManager.GALLERY_ID:
                        // Showing the wheel leaves the counter alone, but hiding it always makes
                        // the counter visible again.
                        if (showSpinningWheel){
                            scan_progress_bar_gallery.setVisibility(View.VISIBLE);
                        }else{
                            scan_progress_bar_gallery.setVisibility(View.GONE);
                            counter_gallery.setVisibility(View.VISIBLE);
                        }
                        break;

                    case RefreshablePluginManager.MUSIC_ID:

                        if (showSpinningWheel){
                            scan_progress_bar_music.setVisibility(View.VISIBLE);
                        }else{
                            scan_progress_bar_music.setVisibility(View.GONE);
                            counter_music.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu for this Activity
        MenuInflater inflater = getMenuInflater();
        // This menu holds the watch-folders item whose view the balloon is anchored to.
        inflater.inflate(R.menu.menu_secure_your_stuff, menu);
        return true;
    }

    private void checkAndShowWatchFolderBaloon() {
        WatchFolderController watchFolderController = controller.getWatchFolderController();

        //check if Watchfolder baloon has been shown before
        boolean baloonHasBeenShown = watchFolderBaloonShown;

        //check if there is any Watchfolder configured (true when none is)
        boolean noWatchFolder = watchFolderController.getEnabledWatchFolderBucketsIds().isEmpty();
        //if all conditions are met, call the baloon
        if(!baloonHasBeenShown && noWatchFolder){
            // Called only when the balloon has not been shown in this process and no watch-folder
            // bucket is enabled.
            waitAndShowWatchFolderBaloon();
        }
    }

    private void waitAndShowWatchFolderBaloon() {
        //wait 2 seconds before showing baloon in UI thread
        //do sleep in new thread to avoid blocking the main thread
        Runnable showBaloonRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Sleeping on a separate thread keeps the UI thread free; if the sleep is
                    // interrupted, the exception is ignored and the balloon is still posted right
                    // away.
                    Thread.sleep(WATCHFOLDER_BALOON_DELAY);
                } catch (Exception e) {
                }
                showWatchFoldersBaloonInUiThread();
            }
        };
        Thread needToWaitThread = new Thread(showBaloonRunnable);
        needToWaitThread.start();
    }

    private void showWatchFoldersBaloonInUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showWatchFoldersBaloon();
            }
        });
    }

    private void showWatchFoldersBaloon() {
        // Null when the menu item has no view of its own on screen; then no balloon appears, but
        // the flag below is still set.
        View watchFolderAction = findViewById(R.id.menuid_secure_your_stuff_watchfolders);
        String baloonContent = Controller.getInstance().getLocalization()
                .getLanguage("secure_stuff_watchfolder_baloon_content");

        if (watchFolderAction != null) {
            getSupportActionBar().show();
            // The action bar is shown first so that the anchor view is on screen when the tooltip
            // is placed below it.
            TooltipManager.showBaloonOnView(this, watchFolderAction, baloonContent, Tooltip.Gravity.BOTTOM);
        }

        // Set whether or not a balloon was actually displayed, so the delayed attempt is made only
        // once per process.
        watchFolderBaloonShown = true;
    }
}
