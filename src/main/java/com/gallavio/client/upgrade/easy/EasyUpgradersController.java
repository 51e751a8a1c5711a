/*
 * Runs pending feature upgrades: upgradeAll walks the FeatureUpgrade constants, asks the
 * Configuration whether each is already completed and, if not, runs the upgrader mapped to it and
 * stores its boolean result as the completion flag. The static map, filled when the class
 * initialises, ties each constant to its upgrader and is what getUpgrader reads.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * On changes affecting client or server we support upgrading features data.
 * We must register any upgrader in enum FeatureUpgrade
 */
public class EasyUpgradersController {
    private static final String TAG_LOG = EasyUpgradersController.class.getSimpleName();
    /**
     * Keyed by FeatureUpgrade; each of the six constants currently gets one entry, put by
     * initFeatureUpgradeMap.
     */
    private static Map<FeatureUpgrade, EasyUpgrader> featureUpgradeMap = new HashMap<>();

    /**
     * We can tune upgraders setting them up in this static section
     */
    static {
        initFeatureUpgradeMap();
    }

    /**
     * Clears before filling, so calling it again rebuilds the map with fresh upgrader instances
     * rather than keeping the old ones.
     */
    protected static void initFeatureUpgradeMap() {
        featureUpgradeMap.clear();
        featureUpgradeMap.put(FeatureUpgrade.INSTAGRAM, new TriggerInstagramFullSyncUpgrader());
        featureUpgradeMap.put(FeatureUpgrade.INSTAGRAM_FOR_FAMILY, new TriggerFamilyInstagramSyncUpgrader());
        featureUpgradeMap.put(FeatureUpgrade.COLLABORATIVE_COLUMN_LABEL, new AddCollaborativeColumnUpgrader());
        featureUpgradeMap.put(FeatureUpgrade.COLLABORATIVE_LABEL_UPDATE_FROM_SERVER, new TriggerCollaborativeLabelFromServerUpgrader());
        featureUpgradeMap.put(FeatureUpgrade.ORIGIN_FACE, new TriggerFaceLabelRefetch());
        featureUpgradeMap.put(FeatureUpgrade.LABEL_COVER_BOUNDARY, new AddLabelCoverBoundaryColumnAndForceFaceRefetchUpgrader());
    }

    protected static Map<FeatureUpgrade, EasyUpgrader> getFeatureUpgradeMap() {
        return featureUpgradeMap;
    }

    public static void upgradeAll() {
        // values() yields declaration order, so upgrades run INSTAGRAM first and
        // LABEL_COVER_BOUNDARY last, whatever the HashMap's iteration order.
        FeatureUpgrade[] upgrades = FeatureUpgrade.values();
        for (FeatureUpgrade upgrade : upgrades) {
            handleUpgrade(upgrade);
        }
    }

    private static void handleUpgrade(FeatureUpgrade upgrade) {
        Log.debug(TAG_LOG, () -> "checking if we need to upgrade for feature " + upgrade);
        Configuration configuration = Controller.getInstance().getConfiguration();
        if (!configuration.isFeatureUpgradeCompleted(upgrade)) {
            Log.debug(TAG_LOG, () -> "performing feature upgrade for feature " + upgrade);
            // A false result is stored as well, so the feature is recorded as not completed.
            configuration.setFeatureUpgradeCompleted(upgrade, upgrade.getUpgrader().upgrade());
        } else {
            Log.debug(TAG_LOG, () -> "no need to perform upgrade for feature " + upgrade);
        }
    }

    public enum FeatureUpgrade {
        INSTAGRAM,
        INSTAGRAM_FOR_FAMILY,
        COLLABORATIVE_COLUMN_LABEL,
        COLLABORATIVE_LABEL_UPDATE_FROM_SERVER,
        ORIGIN_FACE,
        LABEL_COVER_BOUNDARY;

        public EasyUpgrader getUpgrader() {
            return EasyUpgradersController.getFeatureUpgradeMap().get(this);
        }
    }
}
