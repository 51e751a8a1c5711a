/*
 * Shows the music source in selective-upload mode. On first creation it starts a media scan that
 * excludes new items, shows a progress view while the scan runs, and shows a placeholder or the
 * item list once it ends. The end of the scan arrives as a ScanMessage on the bus, which the view
 * listens for from construction until onDestroy. The scanning flag is written under the shared
 * lock, read when building the empty view and the options menu, and passed to the controller so it
 * knows whether a scan is in progress.
 */
package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.view.SelectiveUploadView;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

public class MusicSelectiveUploadView extends MusicFullView implements SelectiveUploadView, BusMessageHandler {

    private static final String TAG_LOG = MusicSelectiveUploadView.class.getSimpleName();

    /**
     * True from the moment onCreate starts a scan until scanCompleted clears it; picks the
     * progress view over the placeholder.
     */
    private boolean scanning = false;

    public MusicSelectiveUploadView() {
        super();
        setHasOptionsMenu(true);
        setRefreshablePlugin(RefreshablePluginManager.MUSIC_ID);
        // Registration happens in the constructor, before any scan starts, so the end-of-scan
        // message cannot be missed; onDestroy undoes it.
        BusService.registerMessageHandler(ScanMessage.class, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The scanner below is taken from this plugin, so the view cannot work without it.
        if (refreshablePlugin == null) {
            throw new IllegalStateException("refreshablePlugin is null");
        }

        // A saved state means the view is being recreated, for example after a rotation, so a
        // second scan is not started.
        boolean firstCreation = (savedInstanceState == null) ? true : false;
        // A scan is started only the first time the view is created
        if (firstCreation) {
            // The plugin must be a MediaSourcePlugin here, or the cast throws ClassCastException.
            MediaSourcePluginScanner scanner =
                    ((MediaSourcePlugin) refreshablePlugin).getMediaScanner();

            // Starting the scan and raising the flag happen under the same lock that scanCompleted
            // takes, so a fast completion cannot clear the flag before it is set.
            synchronized (lock) {
                MediaScannerOptions options = new MediaScannerOptions();
                options.scanFromMediaProvider = true;
                options.fallbackToFileSystem = true;
                // New items found by this scan are excluded, so the user opts items in through
                // this view rather than having them added.
                options.excludeAllNewItems = true;
                options.checkExcludedMetadataIntegrity = true;

                scanner.scan(options);
                scanning = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        BusService.unregisterMessageHandler(ScanMessage.class, this);
        super.onDestroy();
    }

    @Override
    protected FullSourceViewController createController() {
        return new AndroidMusicSelectiveUploadViewController(this, globalController);
    }

    /**
     * Creates the controller lazily on first call and caches it, so this method never returns
     * null; the cast holds because createController is the only place that builds it.
     */
    @Override
    public AndroidMusicSelectiveUploadViewController getController() {
        // If the controller is not set we create it
        if (thumbnailsGridViewController == null) {
            thumbnailsGridViewController = createController();
        }
        return (AndroidMusicSelectiveUploadViewController) thumbnailsGridViewController;
    }
    
    @Override
    protected void inflateEmptyView(ViewGroup group) {
        // While scanning, only a progress layout is shown; the localized placeholder texts are
        // filled in once the scan has finished.
        if (scanning) {
            // We are scanning so we just show the progress
            View.inflate(getContainerActivity(), R.layout.vwprogress, group);
        } else {
            super.inflateEmptyView(group);

            // Set the title
            TextView label = (TextView)group.findViewById(R.id.sourceviewplaceholder_lblTitle);
            // Both labels are looked up by id and may be missing from the inflated layout, so each
            // is set only when found.
            if (label != null) {
                label.setText(localization.getLanguageWithSource("source_placeholder_selective_upload_title",
                        refreshablePlugin.getTag()));
                
            }

            // Set the text
            TextView text = (TextView)group.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
            if (text != null) {
                text.setText(localization.getLanguageWithSource("source_placeholder_selective_upload_text",
                        refreshablePlugin.getTag()));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Inflate the menu from xml
        menuInflater.inflate(R.menu.menu_selectiveupload_source, menu);

        // This menu is inflated before the parent adds its items, so both menus end up in one
        // options menu.
        super.onCreateOptionsMenu(menu, menuInflater);

        // Remove the enter in multiselection menu item
        MenuItem enterMultiselectMenuItem = menu.findItem(R.id.menuid_enter_multiselect);
        if (enterMultiselectMenuItem != null) {
            menu.removeItem(enterMultiselectMenuItem.getItemId());
        }

        MenuItem selectAll = menu.findItem(R.id.menuid_multiselect_selectall);
        MenuItem selectNone = menu.findItem(R.id.menuid_multiselect_selectnone);
        
        // Select-all is shown only when the controller holds at least one item; select-none is
        // always hidden here.
        if (selectAll != null && selectNone != null && thumbnailsGridViewController != null) {
            if (getController().getMetadataSize() > 0) {
                selectAll.setVisible(true);
                selectNone.setVisible(false);
            } else {
                selectAll.setVisible(false);
                selectNone.setVisible(false);
            }
        }

        // Set the scanning in progress or not for the displayed view
        if (getController() != null) {
            // Called each time the menu is built, so the controller and the empty view match the
            // current scanning flag.
            getController().setScanningInProgress(scanning);
            // Update the empty view here too
            updateEmptyView(false);
        }
    }

    public void receiveMessage(BusMessage message) {

        if(message instanceof ScanMessage) {
            ScanMessage sm = (ScanMessage)message;
            // Code 1 signals the end of the scan
            if (sm.getSourcePlugin() == refreshablePlugin && sm.getCode() == 1) {
                scanCompleted();
            }
        }
    }

    public void scanCompleted() {
        Log.trace(TAG_LOG, "scanCompleted");
        // Clears the flag under the same lock used when the scan starts; view updates are posted
        // to the activity's UI thread.
        synchronized(lock) {
             scanning = false;

             Activity act = (Activity) getContainerUiScreen();
             // With no container activity only the flag is cleared; the next options-menu build
             // passes it to the controller.
             if(act != null) {
                act.runOnUiThread(new Runnable() {
                    public void run() {

                        // Set the flag to indicate that the scan completed and update the view
                        ((SelectiveUploadViewController) thumbnailsGridViewController).setScanningInProgress(false);
                        updateEmptyView(true);
                    }
                });
            }
        }
    }

    /**
     * No need to perform this operation on a separate thread for the
     * selective upload.
     */
    public boolean runOnSeparateThread() {
        return false;
    }

    public void reportSessionToMonitor() {

    }
}
