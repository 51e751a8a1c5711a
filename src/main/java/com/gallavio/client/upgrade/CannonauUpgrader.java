/*
 * Runs the label database upgrade once when the configuration flag is pending, then clears the
 * flag and saves it. A failed label upgrade is only logged, so the flag is cleared anyway.
 */
package com.gallavio.client.upgrade;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Log;

public class CannonauUpgrader {

    private static final String TAG_LOG = CannonauUpgrader.class.getSimpleName();

    private Controller controller;
    private Configuration configuration;
    /**
     * Fetched once in the constructor, so upgrade works on whatever Labels the controller held at
     * construction time.
     */
    private Labels label;

    public CannonauUpgrader(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.label = controller.getLabels();
    }

    /**
     * Performs the upgrade if needed.
     */
    public void upgradeIfNeeded() {
        if (configuration.isCannonauUpgradePending()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Performing upgrade to Cannonau version 17.6");
            }

            upgrade();

            configuration.setCannonauUpgradePending(false);
            configuration.save();
        }
    }

    /**
     * Performs all upgrade tasks.
     */
    protected void upgrade() {
        // Only the exception message is logged, not its stack trace.
        try {
            label.upgradeDBToCannonau();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Label upgrade failed: " + e.getMessage());
        }
    }
}
