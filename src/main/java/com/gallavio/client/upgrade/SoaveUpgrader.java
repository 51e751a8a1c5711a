package com.gallavio.client.upgrade;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.storage.SQLTable;
import com.gallavio.util.Log;

/**
 * Upgrades the configuration in Soave version
 */
public class SoaveUpgrader {
    
    private final static String TAG_LOG = SoaveUpgrader.class.getSimpleName();

    Configuration config = null;

    public SoaveUpgrader () {
        config = Controller.getInstance().getConfiguration();
    }

    /**
     * Returns true only when the upgrade ran. The pending flag is cleared here but the
     * configuration is not saved.
     */
    public boolean upgradeIfNeeded() {
        boolean upgraded = false;
        
        if (config.isSoaveUpgradePending()) {
            performUpgrade();
            config.setSoaveUpgradePending(false);
            upgraded = true;
        }
        return upgraded;
    }

    /**
     * The old keys are read before anything is written. Old status 0 with the large-item checkbox
     * becomes 2. Old status 2 becomes 1 and turns automatic import off, overriding the
     * customization value set just before. Any other value leaves the status as it is.
     */
    protected void performUpgrade() {

        int prevBws = config.loadIntKey("BANDWIDTH_SAVER", 0);
        boolean largeItemCheckbox = config.loadBooleanKey("BANDWIDTH_SAVER_LARGE_ITEM_MAX_SIZE", false);

        // set this to the customization
        config.setAutomaticImportItemsIntoDigitalLife(Controller.getInstance().getCustomization().isAutomaticImportItemsIntoDigitalLife());

        // set the bws to the new value
        if (prevBws == 0 && largeItemCheckbox) {
            // in this case we just honour the use large item checkbox
            config.setBandwidthSaverStatus(2);
        } else {
            if (prevBws == 2) {
                // in this case we set the new status and turn off the automatic import
                config.setBandwidthSaverStatus(1);
                config.setAutomaticImportItemsIntoDigitalLife(false);
            }
        }
        upgradeFamilyMembersTable();
        
        overrideFamilyPluginEnabledSetting();
    }

    /**
     * Forces the family plugin to be enabled, regardless
     * of the corresponding setting loaded from the config file.
     */
    private void overrideFamilyPluginEnabledSetting() {
        Controller.getInstance().getRefreshablePluginManager().getFamilyPlugin().getConfig().setEnabled(true);
    }

    /**
     * Both new columns default to 0, so existing rows read as not owner with family id 0. If a
     * step throws, the error is only logged; once opened, the table is still closed.
     */
    private void upgradeFamilyMembersTable() {
        try {
            SQLTable familyMembersTable = (SQLTable) Controller.getInstance().getRefreshablePluginManager().getFamilyPlugin().getFamilyMembersTable();
            familyMembersTable.open();
            try {
                familyMembersTable.addColumn("member_is_owner", "integer", "0");
                familyMembersTable.addColumn("member_family_id", "integer", "0");
            } finally {
                familyMembersTable.close();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to migrate family members table", e);
        }
    }
    
}
