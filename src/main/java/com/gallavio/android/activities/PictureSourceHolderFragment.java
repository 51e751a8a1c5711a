/*
 * Shows a single picture item and adds an Edit action that opens the Adobe image editor on the
 * item's local file. Remote items are downloaded first, behind a progress dialog the user can
 * cancel. When the editor returns successfully, an edit saved to a different path is recorded
 * through a LocalOperationsHandler. The item is then marked dirty for upload, its thumbnails are
 * regenerated and a gallery refresh is started. The fields editingCanceled and
 * preparingEditProgressDialog are shared between the download callbacks and the dialog's cancel
 * action.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.gallavio.android.JITTipsController;
import com.gallavio.android.LocalizedContextWrapper;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.AutoCastSourceHolderFragmentController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.CreateDigitalLifeThumbnailsTask;
import com.gallavio.client.controller.SourceHolderFragmentController;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Vector;

public class PictureSourceHolderFragment extends SourceHolderFragment {

    private static final String TAG_LOG = PictureSourceHolderFragment.class.getSimpleName();

    /**
     * Sentinel meaning no preparing dialog is on screen; hidePreparingProgressDialog dismisses
     * only when the stored id differs from it.
     */
    private static final int NO_DIALOG = -1;

    // True if user has abort the preparation of the item to edit
    boolean editingCanceled = false;

    // Dialog used while preparing for editing
    int preparingEditProgressDialog = NO_DIALOG;

    /**
     * Created lazily and cached in the inherited field, so the plugin and item id in effect at the
     * first call are the ones the controller keeps.
     */
    @Override
    public SourceHolderFragmentController getSourceHolderFragmentController() {
        if (sourceHolderFragmentController == null) {
            sourceHolderFragmentController =
                    new AutoCastSourceHolderFragmentController(this, getRefreshablePlugin(), getItemId());
        }
        return sourceHolderFragmentController;
    }

    /**
     * Only a successful edit result is processed here; other request codes and a cancelled editor
     * go straight to the superclass call at the end, which runs in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // We are coming back from the image editor
        if (requestCode == EDIT_PICTURE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Log.debug(TAG_LOG, "Image editing completed.");

            // Obtain binary full path
            final Table metadataTable = getRefreshablePlugin().getMetadataTable();
            // The item_path column holds a URI string, so it is parsed and reduced to a file path
            // to compare with the editor's output path.
            Tuple tuple = MediaMetadataUtils.retrieveItemTuple(getItemId(), metadataTable);
            Uri originalFileUri = Uri.parse(tuple.getStringField(tuple.getColIndexOrThrow("item_path")));
            String originalFilePath = originalFileUri.getPath();

            // The editor's output location arrives as a URI extra and is turned into a file path
            // by the platform media utils, so both sides are plain paths compared with equals.
            Uri editedImageUri = data.getParcelableExtra("extra-output-uri");
            AndroidMediaUtils mediaUtils = (AndroidMediaUtils) PlatformFactory.createMediaUtils();
            String editedImagePath = mediaUtils.getFilePathFromUri(editedImageUri);

            // If the file has been saved in a different place, notify the item as locally edited
            if (originalFilePath.equals(editedImagePath)) {
                // Equal paths mean the editor wrote over the input, as handleLocalEdit asks by
                // passing the same URI as input and output.
                Log.debug(TAG_LOG, () -> "Editor overwrote the same binary: " + originalFilePath);
            } else {
                Log.debug(TAG_LOG, () -> "Editor saved input file " + originalFilePath + " as " + editedImagePath);
                // The editor saved elsewhere, so the change from the old file to the new file is
                // handed to the gallery's local operations handling.
                handleEditSavedAsNewFile(originalFilePath, editedImagePath);
            }

            // Runs for both outcomes above, after any new-file handling, so the dirty flags and
            // thumbnails are applied to the item's metadata row.
            markItemForUploadAndUpdateLocalThumbnails();
            scheduleGalleryRefresh();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a LocalOperationsHandler for the gallery source plugin, which may differ from this
     * fragment's plugin. It uses that plugin's metadata, twin and update detection policies, a
     * digital-life constraint with false as its third argument and an excluded-items constraint.
     * The old and new paths are then passed as File objects to handleEditOperation.
     */
    private void handleEditSavedAsNewFile(String oldPath, String newPath) {
        Controller controller = Controller.getInstance();
        MediaSourcePlugin sourcePlugin = (MediaSourcePlugin) controller
                .getRefreshablePluginManager()
                .getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
        LocalOperationsHandler localUpdateHandler = new LocalOperationsHandler(sourcePlugin.getMediaMetadata(),
                sourcePlugin,
                sourcePlugin.getSourceLocalTwinDetectionPolicy(),
                sourcePlugin.getSourceLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(sourcePlugin,
                        controller.getBandwidthSaverController(), false),
                new SourceExcludedItemsConstraint(sourcePlugin));

        localUpdateHandler.handleEditOperation(new File(oldPath), new File(newPath));
    }

    /**
     * The base menu is always built first; the picture-specific entries are added only for
     * non-family items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!isFamily()) {
            inflater.inflate(R.menu.menu_singleitem_not_family_picture, menu);
        }
    }

    /**
     * Only the edit entry is consumed here, returning true; every other id gets the superclass's
     * answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch(item.getItemId()) {
        case R.id.menuid_fragment_edit:
            handleEditButton();
            break;
        default:
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    /**
     * Three outcomes: an item that is not a media asset gets a localized message, a remote item is
     * downloaded before editing, and a local item is edited at once. The edit tip is dismissed on
     * both edit paths, even if the download is later cancelled.
     */
    private void handleEditButton() {
        // Make sure the item is a media asset
        final Table metadataTable = getRefreshablePlugin().getMetadataTable();
        Tuple tuple = MediaMetadataUtils.retrieveItemTuple(getItemId(), metadataTable);
        if (!MediaMetadataUtils.isOneMediaHubItem(tuple)) {
            String msg = Controller.getInstance().getLocalization()
                    .getLanguage("picture_edit_unable_to_edit_message");
            Controller.getInstance().getDisplayManager().showMessage(msg);
        } else {
            if (! MediaMetadataUtils.isLocalItem(tuple)) {
                handleRemoteEdit();
            } else {
                handleLocalEdit();
            }

            // Do not display the edit tip anymore
            jitTipsController.dismissJitTips(JITTipsController.Tip.SOURCEHOLDER_FRAGMENT_EDIT);
        }
    }

    /**
     * The first callback runs when the download is triggered and the second when it completes; the
     * completion callback opens the editor unless the user cancelled meanwhile.
     */
    private void handleRemoteEdit() {
        handleDownloadWithCallbacks(() -> onEditPrepareTriggered(),
                () ->  onEditPrepareCompleted());
    }

    /**
     * The cancel flag is reset before each preparation so an earlier cancel cannot suppress this
     * edit; the options menu is then asked to rebuild.
     */
    private void onEditPrepareTriggered() {
        editingCanceled = false;
        showPreparingProgressDialog();
        supportInvalidateOptionsMenu();
    }

    /**
     * The dialog is hidden first whether or not the user cancelled.
     */
    private void onEditPrepareCompleted() {
        hidePreparingProgressDialog();

        // If user didn't cancel the preparation of the item to edit, edit it locally.
        if (!editingCanceled) {
            // editingCanceled is set to true only by the progress dialog's cancel action.
            handleLocalEdit();
        }
    }

    /**
     * The returned dialog id is kept for hidePreparingProgressDialog; the dialog's cancel action
     * sets editingCanceled, which onEditPrepareCompleted checks.
     */
    private void showPreparingProgressDialog() {
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        String preparingMessage = Controller.getInstance().getLocalization().getLanguage("picture_editing_preparing");
        preparingEditProgressDialog = displayManager.showProgressDialog((Screen) getActivity(), preparingMessage,
                () -> editingCanceled = true);
    }

    /**
     * Resetting to NO_DIALOG afterwards means a second call does not dismiss the same dialog
     * again.
     */
    private void hidePreparingProgressDialog() {
        if (preparingEditProgressDialog != NO_DIALOG) {
            DisplayManager displayManager = Controller.getInstance().getDisplayManager();
            displayManager.dismissProgressDialog((Screen) getActivity(), preparingEditProgressDialog);
        }
        preparingEditProgressDialog = NO_DIALOG;
    }

    /**
     * The picture bottom menu is inflated for non-family items and the family menu for family
     * items. The favorite-item and edit-item checks run before the family menu is added. The menu
     * is recorded as the active bottom bar only when it contains the favorite entry, and edit is
     * hidden when the customization does not use the photo editing SDK.
     */
    @Override
    public void onCreateBottomOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isFamily()) {
            inflater.inflate(R.menu.menu_sourceholderfragment_bottom_picture, menu);
        }

        if (menu.findItem(R.id.menuid_fragment_mark_favorite) != null) {
            mMenu = menu;
            mIsBottomBarMenuActive = true;
        }
        MenuItem editItem = menu.findItem(R.id.menuid_fragment_edit);
        if (editItem != null) {
            if (!getController().getCustomization().isUsingPhotoEditingSDK()) {
                editItem.setVisible(false);
            }
        }
        if (isFamily()) {
            inflater.inflate(R.menu.menu_sourceholderfragment_family_bottom, menu);
        }
    }

    /**
     * Opens the image editor on the local binary of the item, writing the edited content
     * back to the same location.
     */
    private void handleLocalEdit() {

        // Retrieve item path
        final Table metadataTable = getRefreshablePlugin().getMetadataTable();
        Tuple tuple = MediaMetadataUtils.retrieveItemTuple(getItemId(), metadataTable);
        // The same URI is given to the editor as input and output, so by default it overwrites
        // this file.
        String path = tuple.getStringField(tuple.getColIndexOrThrow("item_path"));
        Log.debug(TAG_LOG, () -> "Editing picture with path: " + path);
        Uri imageUri = Uri.parse(path);

        Context c = getLocalizedContext();
        Intent imageEditorIntent = new AdobeImageIntent.Builder(c)
                .setData(imageUri)
                .withOutput(imageUri)
                .build();
        // The monitor is notified before the editor activity is started.
        reportStartEdit();
        startActivityForResult(imageEditorIntent, EDIT_PICTURE_REQUEST_CODE);

    }

    /**
     * Reports the editor screen to the monitor as a resumed activity under a localized tag, using
     * the container activity as the screen.
     */
    private void reportStartEdit() {
        String activityTag = Controller.getInstance().getLocalization().getLanguage("monitor_tag_activity_editpicturescreen");
        getController().getMonitor().onActivityResumed((Screen) getContainerActivity(), activityTag, null);
    }

    /**
     * The editor intent is built from this wrapped context rather than the raw fragment context.
     */
    private Context getLocalizedContext() {
        return LocalizedContextWrapper.wrap(getContext());
    }

    /**
     * Marks the item as dirty so we can upload the new content in the next sync. Also force the thumbnail update
     */
    private void markItemForUploadAndUpdateLocalThumbnails() {
        final Table metadataTable = getRefreshablePlugin().getMetadataTable();
        Tuple tuple = MediaMetadataUtils.retrieveItemTuple(getItemId(), metadataTable);
        // Both the dirty flag and the dirty-content flag are set so the next sync uploads the
        // edited binary.
        MediaMetadataUtils.setDirty(tuple, metadataTable, true);
        MediaMetadataUtils.setDirtyContent(tuple, metadataTable, true);

        // The thumbnail task receives the tuple after its thumbnail and preview paths have been
        // cleared, and run is called directly, so regeneration happens on the calling thread.
        CreateDigitalLifeThumbnailsTask updateTask = new CreateDigitalLifeThumbnailsTask(metadataTable,
                invalidateThumbnailsPath(tuple), getRefreshablePlugin());
        updateTask.run();
    }

    /**
     * Force update of local thumbnails by clearing their paths.
     * @return the same tuple with thumbnail and preview paths cleared
     */
    private Tuple invalidateThumbnailsPath(Tuple item) {
        // Mark thumbnail as invalid
        item.setField(item.getColIndexOrThrow("thumbnail_path"), "");
        // The tuple is changed in place and the same object is returned, so the caller's reference
        // sees the cleared paths.
        item.setField(item.getColIndexOrThrow("preview_path"), "");
        return item;
    }

    /**
     * Only the gallery plugin is refreshed, and the trigger is started with the "push" reason.
     */
    private void scheduleGalleryRefresh() {
        Vector<RefreshablePlugin> plugins = new Vector<>();
        plugins.add(getController().getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID));

        getController().getRefreshTrigger().start("push", plugins);
    }
}
