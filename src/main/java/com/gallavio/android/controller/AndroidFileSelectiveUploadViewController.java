/*
 * Turns the Android file browser into a picker of local files to upload. Its filter hides files
 * whose extension belongs to another media source, and files already recorded in the file source's
 * metadata table; files over the source's size limit cannot be selected. Selection changes and
 * finished reloads update the action mode: multi-select turns on or off as the count leaves or
 * reaches zero, the select-all and select-none menu items are toggled, and the title shows the
 * count. Asking for the selected ids first imports any selected file missing from the metadata
 * table, so that call can write to the table. Search, filtering and illicit items return false,
 * zero or empty values.
 */
package com.gallavio.android.controller;

import android.support.v7.view.ActionMode;
import android.view.Menu;

import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileBrowserFilter;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

public class AndroidFileSelectiveUploadViewController extends AndroidFileBrowserViewController implements SelectiveUploadViewController {
    private FileSourcePlugin fileSourcePlugin;

    public AndroidFileSelectiveUploadViewController(AndroidFileBrowserView androidFileBrowserView, Controller controller) {
        super(androidFileBrowserView, controller);
        // The filter reads fileSourcePlugin only when its methods run, not when it is created.
        setFilter(new FilesSelectiveUploadFilter());

        // The files source plugin supplies the size limit, the metadata table and the import
        // helpers used below.
        this.fileSourcePlugin = (FileSourcePlugin) controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.FILES_ID);
        hideProgressBar();
    }

    @Override
    public void selectAllItems() {
        selectAllFiles();
    }

    @Override
    public void unselectAllItems() {
        unselectAllFiles();
        // Clearing the selection also leaves multi-select mode.
        enableMultiSelectMode(false);
    }

    @Override
    public void onFileSelected(File file) {
        // The action-mode state is read before the base class changes the selection. Multi-select
        // is toggled only when the before and after states differ: for example, the first file
        // picked with no action mode gives a count of 1 and turns it on, and removing the last
        // file turns it off.
        boolean isInSelectionMode = ((AndroidSelectiveUploadScreen) getContainerScreen()).getActionMode() != null;

        super.onFileSelected(file);

        boolean isSelectionModeEnabled = getSelectedItemsCount() > 0;

        if (isInSelectionMode != isSelectionModeEnabled) {
            enableMultiSelectMode(isSelectionModeEnabled);
            updateActionBarTitle();
        }
    }

    @Override
    protected boolean isFileSelectable(File file) {
        // The size check comes first, so a file over the limit is rejected whatever the base rules
        // say.
        if (isFileSizeBiggerThanMaxAllowed(file)) {
            // The file is too big to be uploaded
            return false;
        }
        return super.isFileSelectable(file);
    }

    @Override
    protected void investigateFileNotSelectable(File file) {
        // Only the size case shows a message; other reasons for refusing a file stay silent.
        if (isFileSizeBiggerThanMaxAllowed(file)) {
            tryingToUploadFileBiggerThanMaxAllowedSize();
        }
    }

    @Override
    protected void selectedItemsChanged() {
        super.selectedItemsChanged();
        updateActionModes();
        updateActionBarTitle();
    }

    @Override
    protected void asyncListViewReloadCompleted() {
        super.asyncListViewReloadCompleted();
        updateActionModes();
        updateActionBarTitle();
    }

    @Override
    protected String computeEmptyViewText() {
        return localization.getLanguage("source_placeholder_selective_upload_text_files_empty");
    }

    private boolean isFileSizeBiggerThanMaxAllowed(File f) {
        // The comparison is strict, so a file exactly at the configured limit is still allowed.
        return f.length() > fileSourcePlugin.getConfig().getMaxItemSize();
    }

    private void tryingToUploadFileBiggerThanMaxAllowedSize() {
        String message = localization.getLanguageWithSource("multiselect_cannot_select_for_size", fileSourcePlugin.getTag());

        String maxFileSizeFormatted = StringUtil.getFormattedSize(customization.getMaxAllowedFileSizeForItems(),
                localization.getLanguage("accountsettings_unitsMB"),
                localization.getLanguage("accountsettings_unitsGB"));

        // The ${MAX_SIZE} placeholder in the localized text is replaced by the size formatted in
        // MB or GB.
        message = StringUtil.replaceAll(message, "${MAX_SIZE}", maxFileSizeFormatted);

        displayManager.showMessage(getContainerScreen(), message);
    }

    @Override
    public int getSelectedItemsCount() {
        return getSelectedFiles().size();
    }

    @Override
    public boolean areAllItemsSelected() {
        // True when the total selected count equals the base class's count of selectable files.
        return getSelectedItemsCount() == getSelectableFilesCount();
    }

    @Override
    public Collection<Long> getSelectedItemsIds() {
        Vector<Long> ids = new Vector<Long>();
        // A selected file with no metadata row is imported and then looked up again. A file still
        // missing after that is skipped, so the result can hold fewer ids than there are selected
        // files.
        for (File file : getSelectedFiles()) {
            Tuple insertedTuple = getTupleForFile(file); // file already imported
            if (insertedTuple == null) {
                addFileToDigitalLife(file);
                insertedTuple = getTupleForFile(file); // file that was imported this time
            }
            if (insertedTuple != null) {
                ids.add((Long)insertedTuple.getKey());
            }
        }
        return ids;
    }

    private void addFileToDigitalLife(File file) {
        // A new handler is built for each file, using the file source's twin and update detection
        // policies. Its digital-life constraint is marked as an intentional operation, and
        // excluded items are checked through their own constraint.
        LocalOperationsHandler localOperationsHandler = new LocalOperationsHandler(
                    fileSourcePlugin.getMediaMetadata(),
                    fileSourcePlugin,
                    fileSourcePlugin.getSourceLocalTwinDetectionPolicy(),
                    fileSourcePlugin.getSourceLocalUpdateDetectionPolicy(),
                    new SourceDigitalLifeConstraint(fileSourcePlugin, controller.getBandwidthSaverController(), false).setIntentionalOperation(true),
                    new SourceExcludedItemsConstraint(fileSourcePlugin));

        // Only a result of -4 from the import leads to a second attempt with
        // handleAddOrUpdateOperation; any other result is left as it is.
        if (localOperationsHandler.handleImportOperation(file) == -4) {
            localOperationsHandler.handleAddOrUpdateOperation(file);
        }
    }

    @Override
    public boolean supportsSearchFilter() {
        return false;
    }

    @Override
    public boolean onSearchPressed() {
        return false;
    }

    @Override
    public void cancelFilter() {
        // Not applicable
    }

    @Override
    public boolean isFilteredBySearch() {
        return false;
    }

    @Override
    public void setMultiSelectEnabled(boolean isMultiSelectEnabled) {
        // Not applicable
    }

    private Tuple getTupleForFile(File file) {
        return MediaMetadataUtils.findItemForLocalFile(file, fileSourcePlugin.getMetadataTable());
    }

    private class FilesSelectiveUploadFilter implements FileBrowserFilter {
        /**
         * Filled on the first extension check and kept after that, so sources that start working
         * later do not change the excluded set.
         */
        private Vector<String> excludedExtensions = null;

        @Override
        public File filterFile(File file) {
            // Returning null drops the file from the browser; both checks must pass for it to be
            // listed.
            if (!isSupportedFile(file)) {
                return null;
            }
            if (isFileAlreadyImported(file)) {
                return null;
            }
            return file;
        }

        private boolean isSupportedFile(File file) {
            // The index plus one gives where the extension would start: "photo.jpg" gives 6 and
            // "jpg", "README" gives 0 and "", and ".hidden" gives 1 and counts as unsupported.
            int startingPositionForExtension = file.getName().lastIndexOf(".") + 1;
            boolean supportedExtension;
            if (startingPositionForExtension != 1) {
                // A name with no dot has no extension, so "" is looked up
                String fileExtension = startingPositionForExtension > 0
                        ? file.getName().substring(startingPositionForExtension) : "";
                supportedExtension = isSupportedExtension(fileExtension);
            } else {
                // The name starts with its only dot
                supportedExtension = false;
            }
            return supportedExtension;
        }

        private boolean isSupportedExtension(String extension) {
            if (excludedExtensions == null) {
                excludedExtensions = new Vector<String>();
                fillExcludedExtensions();
            }
            // The extension is lower-cased before it is looked up, while the excluded entries are
            // stored as the sources report them.
            return !excludedExtensions.contains(extension.toLowerCase());
        }

        private void fillExcludedExtensions() {
            SourcePlugin source;
            Enumeration<SourcePlugin> sources = controller.getRefreshablePluginManager().getWorkingSources();

            while (sources.hasMoreElements()) {
                source = sources.nextElement();
                // exclude from file browser extensions supported by media sources
                if (source != fileSourcePlugin && source.isMedia()) {
                    // Media sources other than the file source must expose a
                    // GallavioMediaSyncSource.
                    GallavioMediaSyncSource fss = (GallavioMediaSyncSource) source.getSyncSource();
                    String[] supportedExtensions = fss.getSupportedExtensions();

                    for (String extension : supportedExtensions) {
                        // Extensions shared by several sources are stored once.
                        if (!excludedExtensions.contains(extension)) {
                            excludedExtensions.add(extension);
                        }
                    }
                }
            }
        }

        private boolean isFileAlreadyImported(File file) {
            // Files already imported are hidden from the list, which is why getSelectedItemsIds
            // usually has to import the files it is given.
            return getTupleForFile(file) != null;
        }
    }

    private void hideProgressBar() {
        // The progress bar is hidden only when the container screen is a SelectiveUploadScreen;
        // other containers are left as they are.
        if (androidFileBrowserView.getContainerUiScreen() instanceof SelectiveUploadScreen) {
            ((SelectiveUploadScreen)androidFileBrowserView.getContainerUiScreen()).setVisibilityOfProgressBar(false);
        }
    }

    private void updateActionModes() {
        final ActionMode actionMode = ((AndroidSelectiveUploadScreen) getContainerScreen()).getActionMode();
        if (actionMode != null) {
            final Menu menu = actionMode.getMenu();
            // With no menu there are no items to update, so the method returns early.
            if (menu == null) {
                return;
            }
            // Counts only selected files in the current list. For example, with 3 selectable files
            // and 1 selected, select-all is shown. When all 3 are selected, select-none replaces
            // it. Any other count falls through to the select-all branch.
            final int numberOfSelectedItemsInScreen = numberOfSelectedItemsInScreen();
            if (numberOfSelectedItemsInScreen < getSelectableFilesCount()) {
                menu.findItem(R.id.menuid_multiselect_selectall).setVisible(true);
                menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(false);
                menu.findItem(R.id.menuid_multiselect_selectall).setEnabled(true);
            } else if (numberOfSelectedItemsInScreen == getSelectableFilesCount()) {
                menu.findItem(R.id.menuid_multiselect_selectall).setVisible(false);
                menu.findItem(R.id.menuid_multiselect_selectnone).setEnabled(true);
                menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(true);
            } else {
                menu.findItem(R.id.menuid_multiselect_selectall).setVisible(true);
                menu.findItem(R.id.menuid_multiselect_selectall).setEnabled(true);
                menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(false);
            }
        }
    }

    private int numberOfSelectedItemsInScreen() {
        int selectedInScreen = 0;
        // A file counts once for each time it appears in the adapter's list and is also in the
        // current selection.
        for (File f : listAdapter.getItems()) {
            if (getSelectedFiles().contains(f)) {
                selectedInScreen++;
            }
        }
        return selectedInScreen;
    }

    private void updateActionBarTitle() {
        final ActionMode actionMode = ((AndroidSelectiveUploadScreen) getContainerScreen()).getActionMode();
        if (actionMode != null) {
            // While the action mode is open, its title shows the count; otherwise the plain action
            // bar gets the default prompt.
            actionMode.setTitle(computeTitle());
        } else {
            ((AndroidSelectiveUploadScreen)getContainerScreen()).getSupportActionBar().setTitle(localization.getLanguage("actionbar_select_items"));
        }
    }

    private String computeTitle() {
        int selectedItemsCount = getSelectedItemsCount();
        // With 3 selected, the ${N} in the localized text becomes "3". With none selected, the
        // plain select-items text is used.
        return selectedItemsCount > 0 ?
                StringUtil.replaceAll(localization.getLanguage("actionbar_items_selected"), "${N}", String.valueOf(selectedItemsCount)) :
                localization.getLanguage("actionbar_select_items");
    }

    private void enableMultiSelectMode(boolean enable) {
        ((AndroidSelectiveUploadScreen)getContainerScreen()).enableMultiselectMode(enable);
    }

    @Override
    public void setScanningInProgress(boolean isScanning) {
        // Not used
    }

    @Override
    public Vector<Long> getSelectedIllicitItemsIds() {
        // This controller never reports illicit items, so the result is always an empty vector.
        return new Vector<Long>(0);
    }

    @Override
    public int getSelectedIllicitItemsCount() {
        // Always 0, which matches the empty id vector above.
        return 0;
    }
}
