/*
 * Adds the collaborative column to the Labels store as a one-off upgrade step, returning true on
 * success and false, after logging the error, when any exception is thrown.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Log;

/**
 * Add the collaborative column in current Labels DB.
 */
public class AddCollaborativeColumnUpgrader implements EasyUpgrader {
    private static final String TAG_LOG = AddCollaborativeColumnUpgrader.class.getSimpleName();

    @Override
    public boolean upgrade() {
        boolean upgraded;
        try {
            getLabels().addCollaborativeColumn();
            upgraded = true;
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error upgrading", e);
            upgraded = false;
        }
        return upgraded;
    }

    /**
     * Overridable source of the Labels store; by default it is the one held by the Controller
     * singleton.
     */
    protected Labels getLabels() {
        return Controller.getInstance().getLabels();
    }
}
