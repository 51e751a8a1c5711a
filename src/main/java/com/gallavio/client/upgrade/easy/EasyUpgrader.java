package com.gallavio.client.upgrade.easy;

/**
 * Upgrades the local data for one feature (see EasyUpgradersController.FeatureUpgrade).
 */
public interface EasyUpgrader {

    /**
     * Performs the upgrade. Returns true when it is done for good, false to run it again at the
     * next check.
     */
    boolean upgrade();
}
