/*
 * Drives the highlights list. It is a labels view restricted to FLASHBACK and EVENT origins and
 * ordered on "last_updated". Share and get-link each delegate to a new HighlightActionsController.
 * Save opens the label picker and remembers the highlight in selectedHighlight until one of the
 * three picker result callbacks consumes it and clears it. Removal can be deferred behind a
 * snackbar that offers undo.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.client.ui.view.PicOfTheDayView;

import java.util.HashMap;
import java.util.Map;

public class HighlightsViewController extends LabelsViewController {

    /**
     * Set by handleSaveAction and cleared by every picker result callback. If a result arrives
     * with no prior save action, null is passed on as is.
     */
    private Label selectedHighlight;

    public HighlightsViewController(LabelsView labelsView, Screen containerUiScreen) {
        super(labelsView, Controller.getInstance()
                                        .getRefreshablePluginManager()
                                        .getSourcePlugin(RefreshablePluginManager.GALLERY_ID),
                Controller.getInstance(), containerUiScreen,
                new String[] {Labels.Origin.FLASHBACK.toString(),
                              Labels.Origin.EVENT.toString()},
                "last_updated", false);
    }

    @Override
    public String getEmptyViewTitle() {
        return Controller.getInstance().getLocalization().getLanguage("highlights_empty_view_title");
    }

    @Override
    public String getEmptyViewText() {
        return Controller.getInstance().getLocalization().getLanguage("highlights_empty_view_text");
    }

    @Override
    public String getEmptyViewStepsText() {
        return "";
    }

    /**
     * Overrides the parent's loading state with a constant false.
     */
    @Override
    public boolean isLoading() {
        return false;
    }

    // Returns true if the view is still loading
    private boolean isViewReallyLoading() {
        boolean isLabelsLoading = super.isLoading();

        // Combines label loading with the pic-of-the-day state. With labels loaded, zero labels,
        // and the picture still loading and not visible, the view still counts as loading. With
        // labels loading but the picture already visible, it counts as loaded.
        if (labelsView instanceof PicOfTheDayView) {
            // The HighlightsView might also load a Pic of the day, whose state
            // is taken into account as well.
            PicOfTheDayView picOfTheDayView = (PicOfTheDayView)labelsView;
            boolean isPicOfTheDayLoading = picOfTheDayView.isPicOfTheDayLoading();
            boolean isPicOfTheDatVisible = picOfTheDayView.isPicOfTheDayVisible();
            if (!isLabelsLoading) {
                // Labels were already loaded
                if (lastLabelsCount == 0 && isPicOfTheDayLoading && !picOfTheDayView.isPicOfTheDayVisible()) {
                    isLabelsLoading = true; // Let's wait a bit longer.
                }
            } else {
                if (isPicOfTheDatVisible) {
                    // The Pic of the day is already visible.
                    isLabelsLoading = false;
                }
            }
        }
        return isLabelsLoading;
    }

    /**
     * Removes immediately through LabelActionsHandler with a null second argument; showMessage
     * controls whether a message is displayed.
     */
    public static void removeLabel(Label label, boolean showMessage) {
        LabelActionsHandler.removeLabel(label, null, showMessage);
    }

    public void handleShareAction(Label object) {
        HighlightActionsController highlightActionsController = new HighlightActionsController();
        highlightActionsController.handleShareHighlight(object);
    }

    public void handleGetLinkAction(Label object) {
        HighlightActionsController highlightActionsController = new HighlightActionsController();
        highlightActionsController.handleGetLinkHighlight(object);
    }

    public void handleSaveAction(Label input) {
        this.selectedHighlight = input;
        showLabelPickerForHighlight(input);
    }

    private void showLabelPickerForHighlight(Label input) {
        Map<String, Object> params = new HashMap<>();
        params.put("REFRESHABLE_PLUGIN_ID_PARAM", RefreshablePluginManager.GALLERY_ID);
        // The highlight's name is passed as the default album name, so a label created from the
        // picker is named after the highlight unless the user changes it.
        params.put("PARAM_DEFAULT_ALBUM_NAME", input.getName());

        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        // The result is requested under PICK_LABEL_REQUEST_CODE for the labels view. The cast
        // requires labelsView to be a Widget, otherwise it throws ClassCastException.
        displayManager.showScreenForResult(Controller.ScreenID.LABEL_PICKER_SCREEN_ID,
                                           params,
                                           AddToLabelHandler.PICK_LABEL_REQUEST_CODE,
                                           (Widget) labelsView);
    }

    /**
     * Choosing an existing label copies the highlight's items into it and deletes the highlight
     * synchronously.
     */
    public void onLabelPickerResultSelected(Label selectedLabel) {
        HighlightActionsController highlightActionsController = new HighlightActionsController();
        highlightActionsController.handleAddHighlightToLabel(this.selectedHighlight, selectedLabel);
        this.selectedHighlight = null; // Reset the selected item
    }

    /**
     * Creating a new label converts the highlight itself into an album on a background thread.
     * Clearing the field right away is harmless because the label has already been handed over.
     */
    public void onLabelPickerResultCreated(String labelName) {
        HighlightActionsController highlightActionsController = new HighlightActionsController();
        highlightActionsController.handleSaveHighlight(this.selectedHighlight, labelName);
        this.selectedHighlight = null; // Reset the selected item
    }

    public void onLabelPickerResultCanceled() {
        this.selectedHighlight = null; // Reset the selected item
    }

    // Removes the highlight locally and allows the user to undo this action with a proper Snackbar;
    // the real removal is run by the Snackbar's dismiss action.
    public static void removeLabelWithUndoOption(final Label label, final Screen screen){
        // The label is marked deleted first so it disappears at once. Undo clears the mark
        // (false), and the snackbar's dismiss action performs the real removal with no message.
        LabelActionsHandler.locallyMarkLabelAsDeleted(label);
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        String message = Controller.getInstance().getLocalization().getLanguage("highlights_discarded");
        String actionTitle = Controller.getInstance().getLocalization().getLanguage("highlights_undo_action");
        Runnable undo = () -> {
            LabelActionsHandler.locallyMarkLabelAsDeleted(label, false);
        };
        Runnable doTheActualRemoveLabel = () -> {removeLabel(label, false);};
        displayManager.showSnackBar(screen, message, actionTitle, undo, doTheActualRemoveLabel);
    }
}
