package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.util.Vector;

/**
 * The controller of a source's items in the selective upload screen: it lists the items left out
 * of the upload (the plugin's excluded metadata table), with no search and no marks over the
 * thumbnails.
 */
public class AndroidChronologicalSelectiveUploadViewController extends AndroidChronologicalFullViewController
        implements SelectiveUploadViewController {

    public AndroidChronologicalSelectiveUploadViewController(AndroidSourceSelectiveUploadView view, Controller controller) {
        super(view, controller);
        setMarksLayerOverThumbnailsEnabled(false);
    }

    @Override
    public Table getDataTable() {
        return refreshablePlugin.getExcludedMetadataTable();
    }

    @Override
    public boolean onSearchPressed() {
        return false;
    }

    @Override
    public boolean supportsSearchFilter() {
        return false;
    }

    /**
     * The items are not loaded by the view, so there are none to report.
     */
    @Override
    public Vector<Long> getSelectedIllicitItemsIds() {
        return null;
    }

    @Override
    public int getSelectedIllicitItemsCount() {
        return 0;
    }

    /**
     * When the scan ends, the items are reloaded before the progress bar goes away.
     */
    @Override
    public void setScanningInProgress(boolean scanning) {
        if (!scanning) {
            reloadDataSetAndUpdateView();
        }
        if (view.getContainerUiScreen() instanceof SelectiveUploadScreen) {
            ((SelectiveUploadScreen) view.getContainerUiScreen()).setVisibilityOfProgressBar(scanning);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Items bigger than the largest allowed upload cannot be selected.
     */
    @Override
    protected String isItemSelectable(Long itemId) {
        Tuple tuple = getTupleForItemId(itemId);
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
