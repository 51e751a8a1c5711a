/*
 * Keeps a CollectionView in step with label membership changes: init subscribes a table event
 * handler on the bus whose listener redraws the view, and destroy unsubscribes and tears the
 * updater down. Failures in either step are logged, not thrown.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.client.ui.view.CollectionView;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

public class LabelCollectionViewController implements ICollectionViewController {

    private static final String TAG_LOG = LabelCollectionViewController.class.getSimpleName();

    /**
     * Set by init; the updater callback reads it, so init must run before any membership message
     * arrives.
     */
    private CollectionView view;

    private LabelMembershipTableEventHandler labelMembershipTableEventHandler;
    private MetadataTableBasicUpdater labelMembershipUpdater;

    public static ICollectionViewController createNew() {
        return new LabelCollectionViewController();
    }

    public void init(CollectionView curView) {
        view = curView;

        try {
            registerLabelMembershipMessage();
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "The view controller cannot register for the messages", ex);
        }
    }

    public void destroy() {
        try {
            unregisterLabelMembershipMessage();

        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "The view controller cannot unregister for the messages", ex);
        }
    }

    private void registerLabelMembershipMessage() {

        labelMembershipTableEventHandler = new LabelMembershipTableEventHandler();
        // Each label membership message passed on by the handler ends in a full view update.
        labelMembershipUpdater = new MetadataTableBasicUpdater(() -> {
            view.updateView();
        });

        labelMembershipTableEventHandler.setListener(labelMembershipUpdater);
        BusService.registerMessageHandler(LabelMembershipBusMessage.class, labelMembershipTableEventHandler);

    }

    /**
     * The handler leaves the bus first, then the updater is detached and destroyed; if init never
     * created the handler, the resulting exception is caught and logged by destroy.
     */
    private void unregisterLabelMembershipMessage() {
        BusService.unregisterMessageHandler(LabelMembershipBusMessage.class, labelMembershipTableEventHandler);
        labelMembershipTableEventHandler.setListener(null);
        // Nulling the reference makes a repeated destroy skip onDestroy.
        if (labelMembershipUpdater != null) {
            labelMembershipUpdater.onDestroy();
            labelMembershipUpdater = null;
        }
    }

}
