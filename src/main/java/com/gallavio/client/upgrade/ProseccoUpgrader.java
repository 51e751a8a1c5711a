/*
 * Performs a one-time client data upgrade when the configuration marks it pending, then optionally
 * gives old labels an origin. upgradeIfNeeded calls upgrade, which runs four steps in order. It
 * marks each refreshable plugin's config with a sync status and pending origins, and turns folder
 * device names into Mac or Windows PC device records. It then adds two columns to the external
 * services table and refreshes the facebook service synchronously. The pending flag is cleared and
 * saved after these steps return, even if a step only logged a failure.
 */
package com.gallavio.client.upgrade;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.Labels;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ProseccoUpgrader {

    private final static String TAG_LOG = ProseccoUpgrader.class.getSimpleName();
    private Controller controller;
    private Configuration configuration;
    private RefreshablePluginManager refreshablePluginManager;
    /**
     * Captured once from the controller at construction; it can be null, in which case the label
     * step in upgradeIfNeeded is skipped.
     */
    private Labels label;

    public ProseccoUpgrader(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.refreshablePluginManager = controller.getRefreshablePluginManager();
        this.label = controller.getLabels();
    }

    /**
     * brunelloUpgradePerformed only changes which pending origins the pictures plugin receives.
     */
    public void upgradeIfNeeded(boolean brunelloUpgradePerformed) {
        boolean addOriginColumn = false;
        if (configuration.isProseccoUpgradePending()) {
            if(Log.isLoggable(Log.INFO)) Log.info(TAG_LOG, "Performing upgrade to Prosecco version 15.5");
            addOriginColumn = true;
            upgrade(brunelloUpgradePerformed);
            configuration.setProseccoUpgradePending(false);
            configuration.save();
        }
        // Runs regardless of the Prosecco flag, but the origin column is added only when the main
        // upgrade ran in this same call; a run with only the old-labels flag pending just fills in
        // origins on existing labels.
        if (configuration.isOldLabelsUpgradePending() && label != null) {
            try {
                if (addOriginColumn) {
                    label.upgradeDBWithOrigin(); // Add the source column
                }
                label.addOriginToOldLabels(controller); // Add the correct source to old labels
            } catch (IOException | Table.ConstraintViolationException e) {
                Log.error(TAG_LOG, "Failed to upgrade label", e);
            }
        }
    }

    /**
     * The order is fixed; setOriginsSyncPending, migrateDevices and refreshFacebookService catch
     * and log their own failures, so one of them failing does not stop the steps after it.
     */
    private void upgrade(boolean brunelloUpgradePerformed) {
        setOriginsSyncPending(brunelloUpgradePerformed);
        migrateDevices();
        addMissingServiceFields();
        refreshFacebookService();
    }

    /**
     * Resulting origins are as follows: pictures gets facebook and dropbox after a Brunello
     * upgrade, otherwise dropbox only; videos always gets both; music, files and family get
     * dropbox only. A throw while handling one plugin skips all later plugins, but configs already
     * saved keep their new values.
     */
    private void setOriginsSyncPending(boolean brunelloUpgradePerformed) {
        Vector<String> pendingDropbox = new Vector<String>();
        pendingDropbox.add("dropbox");

        Vector<String> pendingDropboxAndFacebook = new Vector<String>();
        pendingDropboxAndFacebook.add("facebook");
        pendingDropboxAndFacebook.add("dropbox");
        
        try {
            setOriginsSyncPendingFlagForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.PICTURES_ID));
            if (brunelloUpgradePerformed) {
                // After a Brunello upgrade both Facebook and Dropbox origins are pending
                setPendingOriginsForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.PICTURES_ID), pendingDropboxAndFacebook);
            } else {
                // Otherwise only the Dropbox origin is set as pending
                setPendingOriginsForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.PICTURES_ID), pendingDropbox);
            }

            setOriginsSyncPendingFlagForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.VIDEOS_ID));
            setPendingOriginsForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.VIDEOS_ID), pendingDropboxAndFacebook);
            
            setOriginsSyncPendingFlagForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.MUSIC_ID));
            setPendingOriginsForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.MUSIC_ID), pendingDropbox);

            setOriginsSyncPendingFlagForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.FILES_ID));
            setPendingOriginsForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.FILES_ID), pendingDropbox);

            setOriginsSyncPendingFlagForPlugin(refreshablePluginManager.getFamilyPlugin());
            setPendingOriginsForPlugin(refreshablePluginManager.getFamilyPlugin(), pendingDropbox);
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to set origins sync pending", t);
        }
    }

    /**
     * Writes status 159 into the plugin config and saves it at once; a null plugin, such as one
     * the manager does not provide, is skipped.
     */
    private void setOriginsSyncPendingFlagForPlugin(RefreshablePlugin refreshablePlugin) {
        if (refreshablePlugin != null) {
            refreshablePlugin.getConfig().setLastSyncStatus(159);
            refreshablePlugin.getConfig().save();
        }
    }

    private void setPendingOriginsForPlugin(RefreshablePlugin refreshablePlugin, Vector<String> origins) {
        if (refreshablePlugin != null) {
            refreshablePlugin.getConfig().setPendingOrigins(origins);
            refreshablePlugin.getConfig().save();
        }
    }

    /**
     * Scans the folders table with a value filter on device_name and builds a Device from each
     * non-empty name, with an empty description and 0L. Only MAC_PC and WINDOWS_PC devices are
     * kept, each with a localized description, and all of them are saved in a single call. An
     * empty list is still passed when no row matches.
     */
    private void migrateDevices() {
        try {
                FoldersPlugin foldersPlugin = refreshablePluginManager.getFoldersSource();
                Table foldersTable = foldersPlugin.getFoldersTable();
                QueryResult qr = null;
                try {
                    foldersTable.open();
                    QueryFilter queryFilter = foldersTable.createQueryFilter();
                    queryFilter.setValueFilter(foldersTable.getColIndexOrThrow("device_name"), true, 1, "");
                    qr = foldersTable.query(queryFilter);

                    List<Device> migratedDevices = new ArrayList<Device>();
                    while (qr.hasMoreElements()) {
                        Tuple folder = qr.nextElement();
                        String deviceId = folder.getStringFieldOrNullIfUndefined(folder.getColIndexOrThrow("device_name"));
                        if (StringUtil.isNotNullNorEmpty(deviceId)) {
                            Device device = new Device(deviceId, "", 0L);
                            if (device.getDeviceType().equals(Device.DeviceType.MAC_PC) ||
                                device.getDeviceType().equals(Device.DeviceType.WINDOWS_PC)) {
                                device.setDeviceDescription(getDeviceDescription(device.getDeviceType()));
                                migratedDevices.add(device);
                            }
                        }
                    }
                    controller.getDevices().saveDevices(migratedDevices);
                } finally {
                    // The query result is closed before the table, and errors from closing it are
                    // ignored so that the table close still runs.
                    if (qr != null) {
                        try {
                            qr.close();
                        } catch (Exception e) {}
                    }
                    foldersTable.close();
                }

        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to migrate devices", t);
        }
    }

    /**
     * Maps MAC_PC to the "device_title_mac" text, WINDOWS_PC to "device_title_windows_pc" and any
     * other type to an empty string; migrateDevices only calls it with the first two.
     */
    private String getDeviceDescription(Device.DeviceType deviceType) {
        return (deviceType.equals(Device.DeviceType.MAC_PC)) ? controller.getLocalization().getLanguage("device_title_mac") :
               ((deviceType.equals(Device.DeviceType.WINDOWS_PC)) ? controller.getLocalization().getLanguage("device_title_windows_pc") :
               "");
    }

    /**
     * Adds the album_attributes and album_privacy string columns in one transaction. The
     * transaction is marked successful only if both addColumn calls return. endTransaction and
     * close always run in the finally block, with their IOExceptions ignored.
     */
    private void addMissingServiceFields() {
        ExternalServices externalServices = new ExternalServices(controller);
        SQLTable table = (SQLTable)externalServices.getTable();
        try {
            table.open();
            table.beginTransaction();
            table.addColumn("album_attributes", "string");
            table.addColumn("album_privacy", "string");
            table.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Error adding columns to external services", ex);
        } finally {
            try { table.endTransaction(); } catch (IOException ex) { }
            try { table.close(); } catch (IOException ex) { }
        }
    }

    /**
     * The refresh runs on the calling thread; any exception is logged, so upgrade returns normally
     * and the pending flag is still cleared.
     */
    private void refreshFacebookService() {
        try {
            controller.getExternalServices().refreshServiceSync("facebook");
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to refresh facebook service", ex);
        }
    }

    public Labels getLabel() {
        return label;
    }
    
}
