/*
 * Logs each newly reported server feature and, if there is at least one, starts every easy
 * upgrader once. Any exception, including one from the upgraders, is logged and not rethrown.
 */
package com.gallavio.client.upgrade;

import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.upgrade.easy.EasyUpgradersController;
import com.gallavio.util.Log;

import java.util.List;

public class NewFeaturesHandler implements INewFeaturesHandler {

    private static final String TAG_LOG = NewFeaturesHandler.class.getSimpleName();

    /**
     * Protected so instances are obtained through getNewInstance or created by subclasses, which
     * may override startUpgradeAll.
     */
    protected NewFeaturesHandler() {
    }

    public static INewFeaturesHandler getNewInstance() {
        return new NewFeaturesHandler();
    }

    @Override
    public void handleNewFeatures(List<ServerCaps.Feature> newFeatures) {
        try {
            if (!newFeatures.isEmpty()) {
                for (ServerCaps.Feature f : newFeatures) {
                    Log.info(TAG_LOG, () -> "New feature: " + f.toString());
                }
                // Called once per call, however many new features the list holds.
                startUpgradeAll();
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Error handling new features", ex);
        }
    }

    protected void startUpgradeAll() {
        EasyUpgradersController.upgradeAll();
    }
}
