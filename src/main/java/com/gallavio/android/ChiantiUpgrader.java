package com.gallavio.android;

import com.gallavio.util.Log;

/**
 * Upgrade to the Chianti version: the native address book support, on by default, is turned
 * off once when the customization does not enable native data sync, so the contacts keep
 * being synchronized from the app's own account.
 */
public class ChiantiUpgrader {

    private static final String TAG_LOG = ChiantiUpgrader.class.getSimpleName();
    private static final String CHIANTI_UPGRADE_PENDING = "CHIANTI_UPGRADE_PENDING";

    private final AndroidConfiguration configuration;
    private final AndroidCustomization customization;

    public ChiantiUpgrader(AndroidConfiguration configuration, AndroidCustomization customization) {
        this.configuration = configuration;
        this.customization = customization;
    }

    /**
     * Runs the upgrade the first time only.
     */
    public void upgradeIfNeeded() {
        if (configuration.loadBooleanKey(CHIANTI_UPGRADE_PENDING, true)) {
            Log.info(TAG_LOG, "Performing upgrade to Chianti version");
            if (!customization.isNativeDataSyncEnable()) {
                configuration.setNativeAddressSupportStatus(0);
            }
            configuration.saveBooleanKey(CHIANTI_UPGRADE_PENDING, false);
            configuration.save();
        }
    }
}
