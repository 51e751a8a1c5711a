/*
 * Resets the labels database and the labels sync manager, then upgrades the label schema, as a
 * one-time step gated by a configuration flag.
 */
package com.gallavio.client.upgrade;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Log;

public class DolcettoUpgrader {

    private static final String TAG_LOG = DolcettoUpgrader.class.getSimpleName();

    private final Controller controller;

    public DolcettoUpgrader(Controller controller) {
        this.controller = controller;
    }

    /**
     * Performs the upgrade if needed.
     */
    public void upgradeIfNeeded() {
        if (controller.getConfiguration().isDolcettoUpgradePending()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Performing upgrade to Dolcetto version 18");
            }

            upgrade();

            controller.getConfiguration().setDolcettoUpgradePending(false);
            controller.getConfiguration().save();
        }
    }

    /**
     * Perform the upgrade
     */
    private void upgrade() {
        // Resetting comes first so that the schema upgrade runs on emptied labels. An exception
        // from the reset is not caught here, so it leaves the flag pending.
        resetLabels();
        upgradeLabelsDbSchema();
    }

    private void upgradeLabelsDbSchema() {
        try {
            controller.getLabels().upgradeDBToDolcetto();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Label upgrade failed: " + e.getMessage());
        }
    }

    /**
     * Resets the labels db and the labels sync manager.
     */
    private void resetLabels() {
        // Resets a freshly created Labels and the singleton controller's sync manager, not the
        // instances held by the injected controller.
        new Labels().reset();
        Controller.getInstance().getLabelsSyncManager().reset();
    }
}
