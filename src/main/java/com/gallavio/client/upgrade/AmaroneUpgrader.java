/*
 * Runs a one-time migration of stored settings and tables when the configuration says an upgrade
 * is pending. upgradeIfNeeded checks that flag, runs upgrade(), and only afterwards clears and
 * saves the flag. upgrade() calls each step in a fixed order against the shared Configuration and
 * the Controller singleton. Some steps catch and log their own failures. An exception from any
 * other step skips the steps after it and leaves the flag pending, so the whole sequence runs
 * again on the next call.
 */
package com.gallavio.client.upgrade;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.controller.ProfileModel;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.storage.SQLTable;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Vector;

/**
 * Upgrade various stuff.
 */
public class AmaroneUpgrader {

    private static final String TAG_LOG = AmaroneUpgrader.class.getSimpleName();
    private Controller controller;
    /**
     * Taken from the controller at construction; every step reads it, and several steps save it.
     */
    private Configuration configuration;

    public AmaroneUpgrader(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
    }

    /**
     * Upgrade everything (only if needed i.e. if the upgrade is still pending).
     *
     * @return always false
     */
    public boolean upgradeIfNeeded() {
        // The flag is cleared only after upgrade() returns normally, so the steps must tolerate
        // being run more than once. The method returns false in every case.
        if(configuration.isAmaroneUpgradePending()) {
            upgrade();
            configuration.setAmaroneUpgradePending(false);
            configuration.save();
        }
        return false;
    }

    protected void upgrade() {
        upgradeProfileConfiguration();
        upgradeFamilyMetadata();
        upgradeSapiVersion();
        upgradeLastNotification();
        configuration.sendBandwidthSaverStatusToMonitor();
        setOriginsSyncPending();
        upgradeExternalServicesTable();
    }

    /**
     * Adds an integer last_import_date column inside a transaction. setTransactionSuccessful is
     * reached only if open, beginTransaction and addColumn all succeed; otherwise the error is
     * logged and not rethrown.
     */
    private void upgradeExternalServicesTable() {
        SQLTable table = (SQLTable) getExternalServices().getTable();
        try {
            table.open();
            table.beginTransaction();
            table.addColumn("last_import_date", "integer");
            table.setTransactionSuccessful();
        } catch (Exception e) {
            Log.error(TAG_LOG,"Error adding columns to external services", e);
        } finally {
            // The two try blocks are separate so that close is still attempted when endTransaction
            // throws; both IOExceptions are dropped.
            try {
                table.endTransaction();
            } catch (IOException e) {}
            try {
                table.close();
            } catch (IOException e) {}
        }
    }

    private void setOriginsSyncPending() {
        // The same single-entry vector instance is handed to every plugin's config.
        final Vector<String> pendingGmail = new Vector<String>();
        pendingGmail.add("gmail");
        // Each plugin has its own catch, so a failure on one does not skip the plugins after it.
        RefreshablePluginManager refreshablePluginManager = Controller.getInstance().getRefreshablePluginManager();
        // Pictures, videos, music and files source plugins plus the family plugin; a null entry is
        // skipped by the helper methods' null checks.
        RefreshablePlugin[] plugins = {refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.PICTURES_ID), refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.VIDEOS_ID),
                refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.MUSIC_ID), refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.FILES_ID),
                refreshablePluginManager.getFamilyPlugin()};
        for (RefreshablePlugin plugin : plugins) {
            // Each plugin has its own catch, so a failure on one still lets the next plugins be
            // processed.
            try {
                setOriginsSyncPendingFlagForPlugin(plugin);
                setPendingOriginsForPlugin(plugin, pendingGmail);
            } catch (Throwable t) {
                Log.error(TAG_LOG, "Failed to set origins sync pending", t);
            }
        }
    }

    /**
     * Writes status 159 as the plugin's last sync status and saves its config; a null plugin is
     * ignored.
     */
    private void setOriginsSyncPendingFlagForPlugin(RefreshablePlugin refreshablePlugin) {
        if (refreshablePlugin != null) {
            refreshablePlugin.getConfig().setLastSyncStatus(159);
            refreshablePlugin.getConfig().save();
        }
    }

    private void setPendingOriginsForPlugin(RefreshablePlugin refreshablePlugin, Vector<String> origins) {
        if (refreshablePlugin != null) {
            // Saved separately from the status above, so each helper persists its own change.
            refreshablePlugin.getConfig().setPendingOrigins(origins);
            refreshablePlugin.getConfig().save();
        }
    }

    private void upgradeLastNotification() {
        // -1 is the default returned when the key is absent, so only an unset value is replaced;
        // any stored type is kept.
        int lastNotificationType = configuration.loadIntKey("LAST_NATIVE_NOTIFICATION_USER_ALERT_TYPE", -1);
        // If there isn't a definite value for this, set it as THIS_DEVICE
        if (lastNotificationType == -1) {
            configuration.setLastNativeNotificationUserAlertType(NotificationTriggerFactory.Type.THIS_DEVICE);
        }
    }

    private void upgradeSapiVersion() {

        // Falls back to SAPI_VERSION_UNKNOWN when no version was stored. For example, a stored
        // "1.2" becomes the system information JSON {"sapiversion":"1.2"}.
        String sapiVersion = configuration.loadStringKey("SAPI_VERSION", "SAPI_VERSION_UNKNOWN");
        JSONObject systemInformation = new JSONObject();
        try {
            systemInformation.put("sapiversion", sapiVersion);
            // Only reached if put succeeds; on JSONException no system information is written.
            configuration.setSystemInformationJson(systemInformation.toString());
        } catch (JSONException e) {
            // just skip this
        }
    }

    /**
     * Copies the legacy profile keys into the profile model and saves it through ProfileHelper.
     * Names and phone default to the customization values, while email defaults to "". The user id
     * is read before the USERID key is cleared, and there is no catch, so a failure here
     * propagates out of upgrade().
     */
    private void upgradeProfileConfiguration() {

        // Move all the profile data to a new profile model
        Customization customization = Controller.getInstance().getCustomization();

        String email = configuration.loadStringKey("EMAIL", "");
        String firstName = configuration.loadStringKey("FIRSTNAME", customization.getFirstName());
        String lastName = configuration.loadStringKey("LASTNAME", customization.getLastName());
        String phoneNumber = configuration.loadStringKey("PHONENUMBER", customization.getPhoneNumber());
        String userId = configuration.getUserId();

        ProfileModel profile = configuration.getProfileModel();
        profile.setUseremail(email);
        profile.setFirstname(firstName);
        profile.setLastname(lastName);
        profile.setPhoneNumber(phoneNumber);
        profile.setUserid(userId);

        // Save the profile in the Database
        ProfileHelper profileHelper = new ProfileHelper(Controller.getInstance());
        profileHelper.saveProfileModel(profile);

        // Cleanup old data
        configuration.saveStringKey("USERID", null);
        // Persists the cleared USERID key.
        configuration.save();
    }

    private void upgradeFamilyMetadata() {
        Controller controller = Controller.getInstance();
        RefreshablePluginManager refreshablePluginManager = controller.getRefreshablePluginManager();
        FamilyPlugin familyPlugin = refreshablePluginManager.getFamilyPlugin();

        // This lookup is outside the try, so an exception here is not caught by the handler below.
        SQLTable familyMetadata = familyPlugin.getFamilyItemsMetadata().getMetadataTable();
        try {
            familyMetadata.open();
            // Both text columns are added without a transaction; if the second addColumn fails,
            // the first column stays added.
            familyMetadata.addColumn("exif_orientation", "text");
            familyMetadata.addColumn("origin", "text");
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to upgrade family metadata: " + e.getMessage());
        } finally {
            try {
                // Close runs whether or not the columns were added; its IOException is dropped.
                familyMetadata.close();
            } catch (IOException e) {}
        }
    }

    private ExternalServices getExternalServices() {
        return Controller.getInstance().getExternalServices();
    }



}
