/*
 * Shows the collaborative labels, those whose origin is default or shared, in a labels view, and
 * routes each per-label user action to a label actions handler. updateLabels pulls a sorted query
 * from the collaborative labels manager, records how many rows came back and hands the result to
 * the view. Each action method logs its call, builds a handler bound to the source plugin that
 * owns the label, and delegates to it. One resource id, set from outside, serves as both the
 * empty-view and the loading-view image.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.CollaborativeLabelsManager;
import com.gallavio.client.source.ICollaborativeLabelsManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.LabelsAnalyticsReporterView;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.storage.QueryResult;
import com.gallavio.util.Log;

import java.util.Vector;

public class CollaborativeLabelsViewController extends LabelsViewController implements CommonLabelActions {

    private static final String TAG_LOG = CollaborativeLabelsViewController.class.getSimpleName();
    /**
     * Stays 0 until setEmptyAndLoadingViewResourceId is called, so both image getters return 0
     * before then.
     */
    private int emptyViewResource;
    private Controller controller;
    private LabelsView labelsView;
    private String sortField;
    private boolean ascending;
    private ICollaborativeLabelsManager collaborativeLabelsManager;
    private Labels labels;
    private Screen screen;
    private Localization localization;

    CollaborativeLabelsViewController(LabelsView labelsView,
                                      SourcePlugin gallerySourcePlugin,
                                      Controller controller,
                                      Screen containerUiScreen,
                                      String[] origins,
                                      String sortField,
                                      boolean ascending,
                                      ICollaborativeLabelsManager collaborativeLabelsManager,
                                      Labels labels,
                                      Localization localization) {
        super(labelsView, gallerySourcePlugin, controller, containerUiScreen, origins, sortField, ascending);
        this.controller = controller;
        this.labelsView = labelsView;
        this.sortField = sortField;
        this.ascending = ascending;
        this.collaborativeLabelsManager = collaborativeLabelsManager;
        this.labels = labels;
        this.screen = containerUiScreen;
        this.localization = localization;
    }

    /**
     * Wires a controller from the Controller singleton: the gallery source plugin, a new
     * collaborative labels manager on every call, the shared labels and the localization, with
     * origins limited to DEFAULT and SHARED.
     */
    public static CollaborativeLabelsViewController getNewDefaultInstance(LabelsView labelsView,
                                                                          Screen containerUiScreen,
                                                                          String sortField,
                                                                          boolean ascending) {
        Controller controller = Controller.getInstance();
        ICollaborativeLabelsManager collaborativeLabelsManager = CollaborativeLabelsManager.getNewInstance();
        SourcePlugin gallerySourcePlugin = controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
        Localization localization = controller.getLocalization();
        return new CollaborativeLabelsViewController(labelsView,
                                                     gallerySourcePlugin,
                                                     controller,
                                                     containerUiScreen,
                                                     new String[]{ Labels.Origin.DEFAULT.toString(), Labels.Origin.SHARED.toString() },
                                                     sortField,
                                                     ascending,
                                                     collaborativeLabelsManager,
                                                     controller.getLabels(),
                                                     localization);
    }

    @Override
    public void updateLabels() {
        // The manager applies the sort field and direction given at construction, so changing the
        // sort order needs a new controller.
        QueryResult queryResult = collaborativeLabelsManager.getCollaborativeLabels(sortField, ascending);
        // A null query counts as zero labels, and the view still receives the null result, so it
        // must accept null.
        lastLabelsCount = queryResult != null ? queryResult.getCount() : 0;
        labelsView.setLabels(queryResult);
        // Runs after the count and the view are updated, so the loading state reflects the query
        // that just finished.
        updateLoadingVisibility();
    }

    @Override
    public String getEmptyViewStepsText() {
        // The collaborative empty view has no steps text; only its title and description are
        // localized.
        return "";
    }

    @Override
    public String getEmptyViewTitle() {
        return localization.getLanguage("collaborative_empty_view_title");
    }

    @Override
    public String getEmptyViewText() {
        return localization.getLanguage("collaborative_empty_view_description");
    }

    @Override
    public int getEmptyViewResourceId() {
        return this.emptyViewResource;
    }

    @Override
    public int getLoadingViewImage() {
        // Returns the same id as getEmptyViewResourceId, so the empty and loading views always
        // show the same image.
        return this.emptyViewResource;
    }

    public void setEmptyAndLoadingViewResourceId(int id) {
        this.emptyViewResource = id;
    }

    @Override
    public void removeLabel(Label label) {
        Log.debug(TAG_LOG, () -> "Calling removeLabel");
        LabelActionsHandler labelActionsHandler = getActionHandlerForLabel(label);
        // The null second argument goes to the handler unchanged; leaveLabel passes null the same
        // way.
        labelActionsHandler.askConfirmationAndRemoveLabel(label, null);
    }

    @Override
    public void leaveLabel(Label label) {
        Log.debug(TAG_LOG, () -> "Calling leaveLabel");
        LabelActionsHandler labelActionsHandler = getActionHandlerForLabel(label);
        labelActionsHandler.askConfirmationAndLeaveLabel(label, null);
    }

    @Override
    public void renameLabel(Label label) {
        Log.debug(TAG_LOG, () -> "Calling renameLabel");
        LabelActionsHandler labelActionsHandler = getActionHandlerForLabel(label);
        labelActionsHandler.renameLabel(label);
    }

    @Override
    public void addToLabel(Vector<Long> ids, Label label) {
        Log.debug(TAG_LOG, () -> "Calling addToLabel");
        LabelActionsHandler labelActionsHandler = getActionHandlerForLabel(label);
        labelActionsHandler.addToLabel(ids, label);
    }

    @Override
    public void shareLabel(Label label) {
        Log.debug(TAG_LOG, () -> "Calling shareLabel");
        LabelActionsHandler labelActionsHandler = getActionHandlerForLabel(label);
        // labelsView must also implement LabelsAnalyticsReporterView, or this cast throws
        // ClassCastException; removeShareLabel has the same requirement.
        labelActionsHandler.shareLabel(label, (LabelsAnalyticsReporterView) labelsView);
    }

    @Override
    public void removeShareLabel(Label label) {
        Log.debug(TAG_LOG, () -> "Calling removeShareLabel");
        LabelActionsHandler labelActionsHandler = getActionHandlerForLabel(label);
        labelActionsHandler.removeShareLabel(label, (LabelsAnalyticsReporterView) labelsView);
    }

    @Override
    public void getLink(Label label) {
        Log.debug(TAG_LOG, () -> "Calling getLink");
        LabelActionsHandler labelActionsHandler = getActionHandlerForLabel(label);
        labelActionsHandler.getLink(label);
    }

    @Override
    public void shareLink(Label label) {
        Log.debug(TAG_LOG, () -> "Calling shareLink");
        LabelActionsHandler labelActionsHandler = getActionHandlerForLabel(label);
        labelActionsHandler.shareLink(label);
    }

    @Override
    public void setCover(Long id, Label label) {
        Log.debug(TAG_LOG, () -> "Calling setCover");
        LabelActionsHandler labelActionsHandler = getActionHandlerForLabel(label);
        labelActionsHandler.setCover(id, label);
    }

    /**
     * Resolves the label's source plugin through the singleton's plugin manager and returns a new
     * handler on each call, so no handler state carries over from one action to the next.
     */
    protected LabelActionsHandler getActionHandlerForLabel(final Label label) {
        SourcePlugin sourcePlugin = labels.getSourcePluginForLabel(Controller.getInstance().getRefreshablePluginManager(), label);
        return new LabelActionsHandler(controller, sourcePlugin, screen);
    }
}
