/*
 * Adds the cover boundary column to the Labels store and then queues a refetch of FACE-origin
 * labels, returning true only if both steps finish without an exception.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Log;

/**
 * Add the cover boundary column in current Labels DB.
 */
class AddLabelCoverBoundaryColumnAndForceFaceRefetchUpgrader implements EasyUpgrader {
    private static final String TAG_LOG = AddLabelCoverBoundaryColumnAndForceFaceRefetchUpgrader.class.getSimpleName();

    @Override
    public boolean upgrade() {
        boolean upgraded;
        try {
            // Both steps share one try block, so if adding the column throws, the FACE refetch is
            // never queued and false is returned.
            getLabels().addBoundaryColumn();
            Controller.getInstance().getConfiguration().addPendingLabelOriginRefetch(Labels.Origin.FACE);
            upgraded = true;
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error adding cover boundary column", e);
            upgraded = false;
        }
        return upgraded;
    }

    protected Labels getLabels() {
        return Controller.getInstance().getLabels();
    }
}
