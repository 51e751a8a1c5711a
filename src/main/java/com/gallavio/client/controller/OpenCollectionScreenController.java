/*
 * Handles the remove-from-label action and the shared-label check for an open collection screen.
 * It reads the current item id, label filter and refreshable plugin from the screen, then hands a
 * one-item list to RemoveFromLabelHandler.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.view.OpenCollectionScreen;

import java.util.Vector;

/**
 * Controller for the OpenCollectionScreen.
 */
public class OpenCollectionScreenController {

    private OpenCollectionScreen openCollectionScreen;

    public OpenCollectionScreenController(OpenCollectionScreen openCollectionScreen) {
        this.openCollectionScreen = openCollectionScreen;
    }

    private void removeFromLabel(Long itemId, Label label, RefreshablePlugin rp)
    {
        // Nothing is removed when no label filter is set or no connection is available; in the
        // latter case the display manager may show a message.
        if (label != null && Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
            Vector<Long> itemsIds = new Vector<Long>(1);
            itemsIds.add(itemId);

            new RemoveFromLabelHandler(rp).handleRemoveItemsFromLabel(itemsIds, label, openCollectionScreen);
        }
    }

    public void onRemoveFromLabelPressed() {
        Long itemId = openCollectionScreen.getCurrentItemId();
        Label label = openCollectionScreen.getLabelFilter();
        RefreshablePlugin rp = openCollectionScreen.getRefreshablePlugin();

        removeFromLabel(itemId, label, rp);
        // The screen is finished even when the removal was skipped.
        openCollectionScreen.finish();
    }

    public boolean isInsideASharedLabel() {
        Label label = openCollectionScreen.getLabelFilter();
        // False when the screen has no label filter.
        return (label != null && label.haveBeenShared());
    }
}
