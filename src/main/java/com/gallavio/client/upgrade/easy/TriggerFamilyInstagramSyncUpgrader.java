/*
 * Queues an instagram sync on the refreshable plugin looked up by 1024, by setting its last sync
 * status and pending origins and saving its config; it returns false when no such plugin is
 * registered.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;

import java.util.Collections;

/**
 * Image gallery Instagram Family sync upgrader
 */
public class TriggerFamilyInstagramSyncUpgrader implements EasyUpgrader {

    @Override
    public boolean upgrade() {
        RefreshablePlugin familyPlugin = Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugin(
                1024);

        final boolean upgraded;
        // No plugin for that id means nothing is changed and the upgrade reports not done.
        if (familyPlugin == null) {
            upgraded = false;
        } else {
            familyPlugin.getConfig().setLastSyncStatus(159);
            familyPlugin.getConfig().setPendingOrigins(Collections.singletonList("instagram"));
            familyPlugin.getConfig().save();

            upgraded = true;
        }

        return upgraded;
    }
}
