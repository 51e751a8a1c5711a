/*
 * Implements the common label actions for a label-filtered view by forwarding them to a
 * LabelActionsHandler built from the same controller, plugin and view. Actions that share,
 * unshare, get a link, share a link or play a montage first reload the full label by its id,
 * because the label passed in may be incomplete. Prompting for a name, launching the item picker
 * and playing a montage run only when LabelActionsHandler reports network access; otherwise
 * nothing happens. Some actions cast the filtered view to LabelActionsView or
 * LabelsAnalyticsReporterView, so the view must implement those types.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.SourceFilteredView;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.client.ui.view.LabelsAnalyticsReporterView;

import java.util.Vector;

/**
 * Controller that has some additional label collection actions.
 */
public class SourceLabelFilteredViewController extends BasicSourceLabelFilteredViewController implements CommonLabelActions {

    private LabelActionsHandler labelActionsHandler;

    public SourceLabelFilteredViewController(Controller controller, SourceFilteredView sourceFilteredView, RefreshablePlugin refreshablePlugin, long labelId) {
        super(controller, sourceFilteredView, refreshablePlugin, labelId);
        // Created once per controller and reused by every label action.
        labelActionsHandler = new LabelActionsHandler(controller,refreshablePlugin,sourceFilteredView);
    }

    @Override
    public void leaveLabel(Label label) {
        // Leaving a label passes no follow-up action, unlike removing one.
        labelActionsHandler.askConfirmationAndLeaveLabel(label, null);
    }

    @Override
    public void removeLabel(Label label) {
        // After deletion the label has no items left, so the filtered view is hidden through the
        // same path used when all items are removed.
        Runnable afterDelete = () -> onAllItemsRemovedFromLabel();
        labelActionsHandler.askConfirmationAndRemoveLabel(label, afterDelete);
    }

    @Override
    public void renameLabel(Label label) {
        labelActionsHandler.renameLabel(label);
    }

    @Override
    public void addToLabel(Vector<Long> ids, Label label) {
        labelActionsHandler.addToLabel(ids, label);
    }

    @Override
    public void shareLabel(Label incompletelabel) {
        // Only the id of the incoming label is used; the label itself is looked up again through a
        // new Labels instance.
        Label label = new Labels().getLabel(incompletelabel.getId());
        labelActionsHandler.shareLabel(label, (LabelsAnalyticsReporterView)sourceFilteredView);
    }

    @Override
    public void removeShareLabel(Label incompletelabel) {
        Label label = new Labels().getLabel(incompletelabel.getId());
        labelActionsHandler.removeShareLabel(label, (LabelsAnalyticsReporterView)sourceFilteredView);
    }

    @Override
    public void getLink(Label incompletelabel) {
        Label label = new Labels().getLabel(incompletelabel.getId());
        labelActionsHandler.getLink(label);
    }

    @Override
    public void shareLink(Label incompletelabel) {
        Label label = new Labels().getLabel(incompletelabel.getId());
        labelActionsHandler.shareLink(label);
    }

    @Override
    public void setCover(Long id, Label label) {
        labelActionsHandler.setCover(id, label);
    }

    @Override
    public void promptLabelName(Label label) {
        // Without network the prompt is not shown, and nothing here tells the user why.
        if(LabelActionsHandler.hasNetwork()) {
            ((LabelActionsView) sourceFilteredView).promptLabelName(label);
        }
    }

    /**
     * Used to launch pick item activity for adding to an existing label.
     * @param label the label to add the items to
     */
    @Override
    public void addToLaunchPicker(final Label label) {
        // The picker is started in ADDTO mode, so the picked items go into this label.
        if(LabelActionsHandler.hasNetwork()) {
            ((LabelActionsView) sourceFilteredView).launchPickItemActivity(label, LabelActionsView.LaunchPickItemOptions.ADDTO);
        }
    }

    /**
     * Used to launch pick item activity for setting a cover of an existing label.
     * @param label the label to set the cover of
     */
    @Override
    public void setCoverLaunchPicker(Label label) {
        // The same picker in SETCOVER mode chooses the label's cover item instead.
        if(LabelActionsHandler.hasNetwork()) {
            ((LabelActionsView) sourceFilteredView).launchPickItemActivity(label, LabelActionsView.LaunchPickItemOptions.SETCOVER);
        }

    }

    @Override
    public void playLabelMontage(Label incompleteLabel) {
        // The network check comes before the label lookup, so offline calls skip the lookup too.
        if(LabelActionsHandler.hasNetwork()) {
            Label label = new Labels().getLabel(incompleteLabel.getId());
            labelActionsHandler.playMontage(label);
        }
    }
}
