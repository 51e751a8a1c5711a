/*
 * Turns the chronological source grid into a selective-upload screen: on first creation it starts
 * a media scan for the fragment's plugin and shows a progress view in place of the empty view
 * until the scan ends. The end arrives as a ScanMessage on the bus, registered in the constructor
 * and unregistered in onDestroy; a code 1 message for the same plugin clears the scanning flag and
 * then, on the UI thread, updates the controller and the empty view. The options menu drops the
 * multiselect and cast entries and shows select-all only when there is metadata. A layout listener
 * watches the grid until it first has items.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.view.SelectiveUploadView;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

/**
 * Shows the media of a source so that items can be picked for selective upload.
 */
public class AndroidSourceSelectiveUploadView extends AndroidChronologicalSourceView
    implements SelectiveUploadView, BusMessageHandler {

    private static final String TAG_LOG = AndroidSourceSelectiveUploadView.class.getSimpleName();

    /**
     * Kept so the same listener instance can be removed once the grid has items.
     */
    private ViewTreeObserver.OnGlobalLayoutListener gridviewLayoutlistener;
    /**
     * True from the scan start in onCreate until a completion message arrives; both writes happen
     * under lock, and it is read by inflateEmptyView and the menu setup.
     */
    private boolean scanning = false;

    public AndroidSourceSelectiveUploadView() {
        super();
        // Needed for the trimming in onCreateOptionsMenu; the bus registration that follows stays
        // active until onDestroy.
        setHasOptionsMenu(true);

        // Receive the scan messages
        BusService.registerMessageHandler(ScanMessage.class, this);
    }

    /**
     * onCreateView.
     * Sets up a listener to get notified when the views of the grid have been laid out.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle inState) {
        View v = super.onCreateView(inflater, container, inState);

        // Dereferences recyclerGridView, so the superclass must have set it by this point.
        setupGridviewLayoutListener();

        return v;
    }

    /**
     * Sets up a global layout listener to be notified when the views in the gridview
     * have been positioned.
     */
    private void setupGridviewLayoutListener() {
        gridviewLayoutlistener =
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                Log.info(TAG_LOG, "gridview onGlobalLayout");
                                AndroidSourceSelectiveUploadView.this.onGridViewLayout();
                            }
                        };
        // The listener fires on every layout pass until onGridViewLayout removes it.
        recyclerGridView.getViewTreeObserver().addOnGlobalLayoutListener(gridviewLayoutlistener);
    }

    /**
     * Called when the grid is laid out. Once the grid has items, the layout listener is removed.
     */
    protected void onGridViewLayout() {
        Log.debug(TAG_LOG, "Something changed in the GridView.");
        // Layouts of an empty grid keep the listener; the first layout with at least one item
        // removes it, e.g. an item count of 0 keeps listening, 3 stops.
        if ((recyclerGridView != null) && (recyclerGridView.getAdapter().getItemCount() > 0)) {
            Log.info(TAG_LOG, "First view has appeared. Calling onFirstThumbnailShown().");
            removeGridViewLayoutListener();
        }
    }

    private void removeGridViewLayoutListener() {
        Log.debug(TAG_LOG, "removing gridviewlayoutlistener");
        // removeOnGlobalLayoutListener exists only from API 16; older devices need the older,
        // misspelled method name.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            recyclerGridView.getViewTreeObserver().removeOnGlobalLayoutListener(gridviewLayoutlistener);
        } else {
            recyclerGridView.getViewTreeObserver().removeGlobalOnLayoutListener(gridviewLayoutlistener);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing plugin is fatal here because the scan, the message filter and the empty-view
        // texts all depend on it.
        if (refreshablePlugin == null) {
            throw new IllegalStateException("refreshablePlugin is null");
        }

        // A saved state means the fragment is being recreated, so no new scan starts and scanning
        // stays false.
        boolean firstRun = savedInstanceState == null;

        if (firstRun) {
            MediaSourcePluginScanner scanner = refreshablePlugin.getMediaScanner();

            // If the completion message is handled on another thread, scanCompleted waits for this
            // block, so its reset to false cannot be overwritten by the true set here.
            synchronized (lock) {
                MediaScannerOptions options = new MediaScannerOptions();
                options.scanFromMediaProvider = true;
                options.fallbackToFileSystem = true;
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
        return new AndroidChronologicalSelectiveUploadViewController(this, globalController);
    }

    @Override
    public AndroidChronologicalSelectiveUploadViewController getController() {
        // Built lazily, so the menu setup and the scan callback get a controller even if nothing
        // created it earlier.
        if (thumbnailsGridViewController == null) {
            thumbnailsGridViewController = createController();
        }
        return (AndroidChronologicalSelectiveUploadViewController)
                thumbnailsGridViewController;
    }

    @Override
    protected void inflateEmptyView(ViewGroup parent) {
        // Show a progress view instead of the empty view while scanning is in progress
        if (scanning) {
            View.inflate(getContainerActivity(), R.layout.vwprogress, parent);
            parent.setTag(NORMAL_EMPTY_VIEW_TAG);
        } else {
            // Once no scan is running, the parent's placeholder is reused with selective-upload
            // title and body texts that include the plugin's tag; either text view may be absent.
            super.inflateEmptyView(parent);

            // Set a special title and body
            TextView titleView = (TextView) parent.findViewById(R.id.sourceviewplaceholder_lblTitle);
            if (titleView != null) {
                titleView.setText(localization.getLanguageWithSource(
                        "source_placeholder_selective_upload_title", refreshablePlugin.getTag()));
            }
            TextView textView = (TextView) parent.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
            if (textView != null) {
                textView.setText(localization.getLanguageWithSource(
                        "source_placeholder_selective_upload_text", refreshablePlugin.getTag()));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This menu is inflated before the superclass adds its items, so the removals below apply
        // to entries from both.
        inflater.inflate(R.menu.menu_selectiveupload_source, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem enterMultiselectMenuItem = menu.findItem(R.id.menuid_enter_multiselect);
        if (enterMultiselectMenuItem != null) {
            menu.removeItem(enterMultiselectMenuItem.getItemId());
        }

        MenuItem mediaSelectAll = menu.findItem(R.id.menuid_multiselect_selectall);
        MenuItem mediaSelectNone = menu.findItem(R.id.menuid_multiselect_selectnone);
        // Select-none is always hidden here; select-all shows only when the controller has
        // metadata, e.g. size 5 shows it and 0 hides both.
        if(mediaSelectAll != null && mediaSelectNone != null && thumbnailsGridViewController != null) {
            if (((AndroidChronologicalSelectiveUploadViewController)thumbnailsGridViewController).getMetadataSize() > 0) {
                mediaSelectAll.setVisible(true);
                mediaSelectNone.setVisible(false);
            } else {
                mediaSelectAll.setVisible(false);
                mediaSelectNone.setVisible(false);
            }
        }

        // Also removes the chromecast button, if present
        MenuItem chromeCastMenuItem = menu.findItem(R.id.media_route_menu_item_chromecast);
        if (chromeCastMenuItem != null) {
            menu.removeItem(R.id.media_route_menu_item_chromecast);
        }

        // Each menu build pushes the current scanning flag to the controller and refreshes the
        // empty view, so the progress or placeholder view matches the scan state.
        if (getController() != null) {
            getController().setScanningInProgress(scanning);
            updateEmptyView(false);
        }
    }

    /////////////////////////////////////
    ///    BusMessageHandler methods  ///
    /////////////////////////////////////

    @Override
    public void receiveMessage(BusMessage message) {
        // Get notified when the scan is finished
        if (message instanceof ScanMessage) {
            ScanMessage sm = (ScanMessage) message;
            // Only messages for this fragment's own plugin instance count, compared by reference;
            // of those, only code 1 ends the scan.
            if (sm.getSourcePlugin() == refreshablePlugin) {
                if (sm.getCode() == 1) {
                    scanCompleted();
                }
            }
        }
    }


    /**
     * The scan is completed.
     * Make sure that the controller is notified, setting the scanning state to false.
     */
    public void scanCompleted() {
        Log.trace(TAG_LOG, "scanCompleted");

        // The flag is reset under the lock, while the controller and empty view are updated
        // through the activity's UI thread; with no container activity that update is skipped
        // until the menu is next built.
        synchronized(lock) {
            scanning = false;
            Activity act=(Activity)getContainerUiScreen();
            if(act!=null){
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getController() != null) {
                            getController().setScanningInProgress(false);
                            updateEmptyView(true);
                        }
                    }
                });
            }
        }
    }


    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

}
