package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;

import java.util.Arrays;
import java.util.List;

/**
 * Schedule Instagram Gallery full sync upgrader
 *
 * After this upgrade we should have:
 * - last sync status set to 159
 * - set pending origins: Instagram
 */
public class TriggerInstagramFullSyncUpgrader implements EasyUpgrader {

    @Override
    public boolean upgrade() {
        // This starts as true and is cleared only when the gallery plugin is missing. That leaves
        // the upgrade pending so the next run tries again.
        boolean upgraded = true;
        RefreshablePlugin gallery = Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugin(
               2048);
        if (gallery != null) {
            gallery.getConfig().setLastSyncStatus(159);
            List<String> pendingOrigins =  Arrays.<String> asList("instagram");
            gallery.getConfig().setPendingOrigins(pendingOrigins);
            // Saving persists both the status and the Instagram-only pending origins before the
            // upgrade reports success.
            gallery.getConfig().save();
        } else {
            upgraded = false;
        }
        return upgraded;
    }
}
