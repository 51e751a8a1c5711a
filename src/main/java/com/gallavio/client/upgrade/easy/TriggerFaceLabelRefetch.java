package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.dal.FaceFeatureCompat;

/**
 * Schedule a refetch of face labels when the face feature is supported
 * and labels have already been synced
 */
class TriggerFaceLabelRefetch implements EasyUpgrader {

    @Override
    public boolean upgrade() {
        boolean upgraded;
        // blockingGet waits on the calling thread for the face support check.
        if (!new FaceFeatureCompat().isFaceFeatureSupportedImmediate().blockingGet()) {
            upgraded = false;
        } else if (Controller.getInstance().getLabelsSyncManager().getSyncAnchor() == 0) {
            upgraded = false;
        } else {
            Controller.getInstance().getConfiguration().addPendingLabelOriginRefetch(Labels.Origin.FACE);
            upgraded = true;
        }
        return upgraded;
    }
}
