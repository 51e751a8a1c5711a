/*
 * Marks collaborative labels for a refresh from the server, but only when the server reports the
 * COLLABORATIVE_LABEL capability; otherwise it returns false, as it also does when any step
 * throws.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.util.Log;

/**
 * Force refresh of labels from server, in order to gather the fields
 * required for the "Collaborative Label" feature.
 */
public class TriggerCollaborativeLabelFromServerUpgrader implements EasyUpgrader {
    private static final String TAG_LOG = TriggerCollaborativeLabelFromServerUpgrader.class.getSimpleName();

    @Override
    public boolean upgrade() {
        // Starts false so that both the unsupported-server path and the catch block return false
        // without assigning it.
        boolean upgraded = false;
        try {
            if (!FeaturesHelper.isFeatureSupported(ServerCaps.Feature.COLLABORATIVE_LABEL)) {
                Log.debug(TAG_LOG, () -> "Current server does not support CollaborativeLabel: returning false");
            } else {
                Controller.getInstance().getConfiguration().setRefreshCollaborativeLabelPendig(true);
                // If save throws, the flag is already set in memory but false is returned.
                Controller.getInstance().getConfiguration().save();
                upgraded = true;
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Error during upgrade", ex);
        }
        return upgraded;
    }
}
