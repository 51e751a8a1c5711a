/*
 * Adapts the music full view controller for a selective-upload screen. Its rows come from the
 * plugin's excluded-metadata table, and it turns off thumbnail marks, search and back handling.
 * The screen's progress bar follows the scanning state, and the data set is reloaded when a scan
 * ends.
 */
package com.gallavio.android.source.media.music;

import com.gallavio.android.activities.AndroidMusicFullViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

public class AndroidMusicSelectiveUploadViewController
        extends AndroidMusicFullViewController implements SelectiveUploadViewController {

    private static final String TAG_LOG = AndroidMusicSelectiveUploadViewController.class.getSimpleName();

    public AndroidMusicSelectiveUploadViewController(MusicSelectiveUploadView view, Controller controller) {
        super(view, controller);

        setMarksLayerOverThumbnailsEnabled(false);
    }

    /**
     * Tuples not loaded by the view... so this is null
     */
    @Override
    public Vector getSelectedIllicitItemsIds() {
        // Callers get null here, not an empty vector, so they must check for it.
        return null;
    }

    /**
     * Disable search in selective upload screen
     */
    @Override
    public boolean onSearchPressed() {
        return false;
    }

    @Override
    public int getSelectedIllicitItemsCount() {
        return 0;
    }

    /**
     * Get the Data Table
     */
    @Override
    public Table getDataTable() {
        // Rows come from the excluded-metadata table rather than from the table the parent would
        // use.
        return refreshablePlugin.getExcludedMetadataTable();
    }

    @Override
    public void setScanningInProgress(boolean scanning) {
        // The reload happens only when scanning stops, so the list shows the finished scan as the
        // progress bar is hidden.
        if (!scanning) {
            notifyScanCompleted();
        }
        enableProgressBarVisibility(scanning);
    }

    private void notifyScanCompleted() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "notifyScanCompleted");
        }
        reloadDataSetAndUpdateView();
    }

    protected void enableProgressBarVisibility(final boolean enable) {

        // Only a SelectiveUploadScreen container has its progress bar toggled; any other container
        // is left unchanged.
        if (view.getContainerUiScreen() instanceof SelectiveUploadScreen) {
            SelectiveUploadScreen contScreen = (SelectiveUploadScreen)view.getContainerUiScreen();
            contScreen.setVisibilityOfProgressBar(enable);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Return false, the back pressed is not handled here
        return false;
    }

    @Override
    protected String isItemSelectable(Long itemId) {
        Tuple tuple = getTupleForItemId(itemId);
        // A known tuple is checked against the customization's maximum file size; an unknown id
        // falls back to the parent's rule.
        if (tuple != null) {
            return getItemNotSelectableErrorMessage(tuple, customization.getMaxAllowedFileSizeForItems());
        }
        return super.isItemSelectable(itemId);
    }

    @Override
    protected String computeActionBarTitle() {
        return getActionBarTitleStringWithMultiSelectEnabled();
    }

}
