package com.gallavio.client.upgrade;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.ExternalServiceCache;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Log;

/**
 * Performs all upgrades needed to run before brunello.
 */
public class BrunelloUpgrader {

    private static final String TAG_LOG = BrunelloUpgrader.class.getSimpleName();

    private Controller controller;
    private Configuration configuration;
    private RefreshablePluginManager refreshablePluginManager;

    /**
     * Instantiates a new BrunelloUpgrader.
     * 
     * @param controller the controller
     */
    public BrunelloUpgrader(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.refreshablePluginManager = controller.getRefreshablePluginManager();
    }

    /**
     * Performs the upgrade if needed.
     * 
     * @return true when the upgrade is completed, false otherwise.
     */
    public boolean upgradeIfNeeded() {
        // Upgrade when needed
        boolean upgraded = true;
        // The flag is cleared only after upgrade() returns. Every step catches Throwable, so a
        // failing step neither stops the later steps nor keeps the flag pending.
        if (configuration.isBrunelloUpgradePending()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Performing upgrade to Brunello version 15");
            }

            upgrade();

            configuration.setBrunelloUpgradePending(false);
            configuration.save();
        } else {
            upgraded = false;
        }
        return upgraded;
    }

    /**
     * Performs all upgrade tasks.
     */
    private void upgrade() {
        // Steps run in a fixed order and each one logs and swallows its own failure.
        setOriginsSyncPendingFlag();
        migrateExternalServices();
        // The label upgrade is skipped entirely when the controller has no labels.
        if (controller.getLabels() != null) {
            upgradeLabelDB(controller.getLabels());
        }
    }

    /**
     * Sets a sync pending status on the plugins holding origins media items.
     */
    private void setOriginsSyncPendingFlag() {
        try {
            // Both the source plugin and the family plugin are marked. A null plugin is skipped
            // inside the helper.
            setOriginsSyncPendingFlagForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.PICTURES_ID));
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to set origins sync pending flag", t);
        }
        try {
            setOriginsSyncPendingFlagForPlugin(refreshablePluginManager.getFamilyPlugin());
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to set origins sync pending flag", t);
        }
    }

    private void setOriginsSyncPendingFlagForPlugin(RefreshablePlugin refreshablePlugin) {
        if (refreshablePlugin != null) {
            // The status is saved right away so it persists across restarts.
            refreshablePlugin.getConfig().setLastSyncStatus(159);
            refreshablePlugin.getConfig().save();
        }
    }

    /**
     * Migrates the cached external services into the external services store.
     */
    private void migrateExternalServices() {
        try {
            ExternalServiceCache externalServiceCache = new ExternalServiceCache();
            ExternalServices externalServices = controller.getExternalServices();
            // Every cached service is saved again. A failure stops the remaining services but is
            // only logged.
            for (Service cachedService : externalServiceCache.getCachedServices()) {
                externalServices.saveService(cachedService);
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to migrate external services", t);
        }
    }

    /**
     * Upgrades the labels db with the share label feature.
     * @param label the labels to upgrade. 
     */
    private void upgradeLabelDB(Labels label) {
        try {
            // Throwables from the label upgrade are logged, not propagated, so the caller still
            // clears the pending flag.
            label.upgradeDBWithShareLabelFeature();
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to upgrade label", t);
        }
    }

}
