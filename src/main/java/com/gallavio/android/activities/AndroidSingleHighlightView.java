/*
 * Shows a single highlight, the label chosen by the inherited labelFilter, with menu actions to
 * play its montage, share it, get a link, save it into an album or discard it. The four network
 * actions run only when the display manager's connection check passes. Saving opens the label
 * picker for a result. onActivityResult then adds the highlight to the label that was picked or
 * saves it under a new name, and closes the screen once that is done. Discard asks for
 * confirmation and then closes the screen.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.HighlightActionsController;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.DisplayManager;

import java.util.HashMap;
import java.util.Map;

public class AndroidSingleHighlightView extends AndroidAlbumView {

    /**
     * Request code that matches the label picker's result back in onActivityResult.
     */
    private static final int REQUEST_SAVE_HIGHLIGHT = 897;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_single_highlight_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every handled item, even when a connection check fails and no action
        // runs.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menuid_highlights_play_montage:
                if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                    handlePlayMontageAction(getHighlight());
                }
                break;
            case R.id.menuid_highlights_share:
                if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                    handleShareAction(getHighlight());
                }
                break;
            case R.id.menuid_highlights_get_link:
                if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                    handleGetLinkAction(getHighlight());
                }
                break;
            case R.id.menuid_highlights_add_to_album:
                if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
                    handleSaveAction(getHighlight());
                }
                break;
            case R.id.menuid_highlights_discard:
                Label label = Controller.getInstance().getLabels().getLabel(labelFilter);
                LabelActionsHandler labelsActionHandler = new LabelActionsHandler(Controller.getInstance(), refreshablePlugin, this);
                // finish is passed as the callback, so the screen closes only after the label has
                // been removed.
                labelsActionHandler.askConfirmationAndRemoveLabel(label,() -> finish());
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    public void handleShareAction(Label label) {
        HighlightActionsController highlightActionsController = new HighlightActionsController();
        highlightActionsController.handleShareHighlight(label);
    }

    public void handleGetLinkAction(Label label) {
        HighlightActionsController highlightActionsController = new HighlightActionsController();
        highlightActionsController.handleGetLinkHighlight(label);
    }

    public void handleSaveAction(Label input) {
        showLabelPickerForHighlight(input);
    }

    public void handlePlayMontageAction(Label label) {
        LabelActionsHandler labelsActionHandler = new LabelActionsHandler(Controller.getInstance(), refreshablePlugin, this);
        labelsActionHandler.playMontage(label);
    }

    /**
     * Opens the picker on the gallery plugin, with the highlight's name offered as the default
     * album name.
     */
    private void showLabelPickerForHighlight(Label input) {
        Map<String, Object> params = new HashMap<>();
        params.put("REFRESHABLE_PLUGIN_ID_PARAM", RefreshablePluginManager.GALLERY_ID);
        params.put("PARAM_DEFAULT_ALBUM_NAME", input.getName());
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        displayManager.showScreenForResult(Controller.ScreenID.LABEL_PICKER_SCREEN_ID, params, REQUEST_SAVE_HIGHLIGHT, this);
    }

    private Label getHighlight() {
        // Looked up again on each call, so the label reflects the current state of the labels
        // list.
        return Controller.getInstance().getLabels().getLabel(labelFilter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, and results for other request codes, go straight to the superclass.
        if (requestCode == REQUEST_SAVE_HIGHLIGHT && resultCode == Activity.RESULT_OK) {
            // An existing label that was picked wins over a new-label name if both extras are
            // present.
            if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                Label selectedLabel = (Label) data.getSerializableExtra("RESULT_LABEL_SELECTED");
                HighlightActionsController highlightActionsController = new HighlightActionsController();
                highlightActionsController.handleAddHighlightToLabel(getHighlight(), selectedLabel, () -> finish());
            } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                String labelName = data.getStringExtra("RESULT_CREATE_NEW_LABEL");

                HighlightActionsController highlightActionsController = new HighlightActionsController();
                highlightActionsController.handleSaveHighlight(getHighlight(), labelName, () -> finish());
            }
        }

        // The superclass gets every result, including the handled save result.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
