/*
 * Keeps a source-filtered view in step with its refreshable plugin and hides that view once its
 * label or artist has no items left. The view, plugin and display manager are fixed at
 * construction. onCreate registers this object on the bus for refresh messages and onDestroy
 * removes it, so the two must be called in pairs. In between, receiveMessage updates the action
 * bar title of the currently shown full source view whenever this plugin finishes a refresh
 * successfully.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SourceFilteredView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

/**
 * Base controller whose purpose is to be delegate for
 * {@link SourceFilteredView} communication. Provides common operations / events.
 */
public class SourceFilteredViewController implements BusMessageHandler{

    protected SourceFilteredView sourceFilteredView;
    protected RefreshablePlugin refreshablePlugin;
    protected DisplayManager displayManager;

    public SourceFilteredViewController(Controller controller, SourceFilteredView sourceFilteredView, RefreshablePlugin refreshablePlugin){
        this.sourceFilteredView = sourceFilteredView;
        this.refreshablePlugin = refreshablePlugin;
        // Only the display manager is kept from the controller; the controller itself is not
        // stored.
        this.displayManager = controller.getDisplayManager();
    }

    public void onCreate() {
        BusService.registerMessageHandler(RefreshMessage.class, this);
    }

    public void onResume() {
    }

    public void onDestroy() {
        BusService.unregisterMessageHandler(RefreshMessage.class, this);
    }

    public void onAllItemsRemovedFromLabel(){
        hideSourceFilteredView();
    }

    public void onAllItemsRemovedFromArtist(){
        hideSourceFilteredView();
    }

    private void hideSourceFilteredView(){
        displayManager.hideScreen(sourceFilteredView);
    }

    /**
     * If the filtered view has no current full source view, the title is left as it is.
     */
    protected void updateTitle(){
        FullSourceView fullSourceView = sourceFilteredView.getCurrentFullSourceVIew();
        if(fullSourceView != null){
            fullSourceView.getController().updateActionBarTitle();
        }
    }

    /**
     * Start, success and failure codes share one case, but only a success raised by this exact
     * plugin instance (compared by reference, not by id) updates the title. Any other code is
     * ignored.
     */
    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof RefreshMessage) {
            RefreshMessage rm = (RefreshMessage)message;
            switch (rm.getCode()) {
                case RefreshMessage.SOURCE_START :
                case RefreshMessage.SOURCE_SUCCESS :
                case RefreshMessage.SOURCE_FAILURE :
                    if (rm.getRefreshablePlugin() == refreshablePlugin && rm.getCode() == RefreshMessage.SOURCE_SUCCESS) {
                        updateTitle();
                    }
                    break;
            }
        }
    }

    /**
     * Returning false asks the bus not to use a separate thread for this handler.
     */
    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
