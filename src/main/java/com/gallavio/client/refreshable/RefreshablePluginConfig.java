/*
 * Holds and persists one source plugin's settings: the enabled flag, last sync status, maximum
 * item size, server last sync end time, pending origins, the config format version and the sync
 * source's own serialized SourceConfig. Each value lives in the shared Configuration under a key
 * built from a prefix, a dash and the plugin's getId. The SourceConfig blob is the exception, and
 * its key has no dash. Call load once at start; it reads all values and migrates older formats.
 * The setters then mark the object dirty, and save or commit writes the values back, with commit
 * also committing the underlying Configuration.
 */
package com.gallavio.client.refreshable;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.Vector;

public class RefreshablePluginConfig {
    
    private final static String TAG_LOG = RefreshablePluginConfig.class.getSimpleName();
    
    /**
     * Key prefixes. For a plugin with id 3, the status is stored under "SOURCE_STATUS-3" and the
     * SourceConfig blob under "SOURCE_CONFIG3".
     */
    protected static final String CONF_KEY_CONFIG_VERSION       = "SYNC_SOURCE_CONFIG_VERSION";
    protected static final String CONF_KEY_SOURCE_ENABLED       = "SYNC_SOURCE_ENABLED";
    protected static final String CONF_KEY_SYNC_STATUS          = "SOURCE_STATUS";
    protected static final String CONF_KEY_SOURCE_CONFIG        = "SOURCE_CONFIG";
    protected static final String CONF_KEY_MAX_ITEM_SIZE        = "MAX_ITEM_SIZE";
    protected static final String CONF_KEY_SERVER_LAST_SYNC_END_TIME = "SERVER_LAST_SYNC_END_TIME";
    protected static final String CONF_KEY_PENDING_ORIGINS      = "CONF_KEY_PENDING_ORIGINS";

    protected static final String VERSION_1                     = "1";
    
    protected static final String VERSION_2                     = "2";

    protected static final String VERSION_3                     = "3";

    protected static final String VERSION_4                     = "4";
    
    /**
     * Current format version. Load migrates any stored version that differs from this, including a
     * missing one.
     */
    protected static final String VERSION                       = "5";

    protected Customization customization;
    
    protected RefreshablePlugin refreshablePlugin;
    
    protected Configuration configuration;
    
    /**
     * Set by the setters and by migration, and cleared by save; commit writes only while it is
     * true.
     */
    protected boolean dirty = false;

    // Never synced status
    protected int lastSyncStatus = 128;

    protected boolean enabled;
    
    protected long maxItemSize = 0;
    
    protected long serverLastSyncEndTime = -1;
    
    /**
     * Stored format version read by load. It is null until load runs, or when nothing was ever
     * saved, and migration sets it to VERSION.
     */
    protected String version;

    // Set when migrating from version 4, cleared when the source setup is completed.
    protected boolean nebbioloUpgradePending = false;
    
    /**
     * Says wether this configuration is loaded
     */
    protected boolean loaded = false;

    /**
     * Used to specify if a source is enabled by default or not.
     */
    protected boolean enabledByDefault = true;

    /**
     * This list is used to store the exclude pending origins found during the
     * scan.
     */
    private List<String> pendingOrigins;

    public RefreshablePluginConfig(RefreshablePlugin refreshablePlugin,
                                                   Customization customization,
                                                   Configuration configuration,
                                                   boolean enabledByDefault)
    {
        this.refreshablePlugin = refreshablePlugin;
        this.configuration = configuration;
        this.customization = customization;
        this.enabledByDefault = enabledByDefault;
    }

    public RefreshablePluginConfig(RefreshablePlugin refreshablePlugin,
                                                   Customization customization,
                                                   Configuration configuration)
    {
        this(refreshablePlugin, customization, configuration, true);
    }

    public boolean getEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enable) {
        this.enabled = enable;
        dirty = true;
    }
    
    /**
     * @return the lastSyncStatus
     */
    public int getLastSyncStatus() {
        return lastSyncStatus;
    }

    /**
     * With a current status of 159, a new value of 200 is ignored and nothing becomes dirty, while
     * 128 is accepted. From any other current status, every value is accepted.
     */
    public void setLastSyncStatus(int lastSyncStatus) {
        // A deleted status can only be reset to the never synced status
        if ((lastSyncStatus == 128) || 
           (this.lastSyncStatus != 159)) 
        {
            this.lastSyncStatus = lastSyncStatus;
            dirty = true;
        }
    }

    public long getServerLastSyncEndTime() {
        return serverLastSyncEndTime;
    }

    public void setServerLastSyncEndTime(long lastSyncEndTime) {

        serverLastSyncEndTime = lastSyncEndTime;
        dirty = true;
    }
    
    /**
     * Returns the maxItemSize.
     */
    public long getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(long size) {
        this.maxItemSize = size;
        dirty = true;
    }
    
    /**
     * Runs on every save call, dirty or not, and writes the sync source's SourceConfig as a
     * serialized byte array. A serialization or storage failure is logged, and the other settings
     * are still saved.
     */
    public void saveSourceSyncConfig() {
        int sourceId = refreshablePlugin.getId();
        SyncSource source = refreshablePlugin.getSyncSource();
        if (source != null) {
            SourceConfig config = source.getConfig();

            try {
                //
                // Save additional configuration data
                //
                String key = CONF_KEY_SOURCE_CONFIG + sourceId;

                ByteArrayOutputStream buff = new ByteArrayOutputStream(512);
                DataOutputStream temp = new DataOutputStream(buff);
                config.serialize(temp);
                configuration.saveByteArrayKey(key, buff.toByteArray());
                temp.close();

            } catch (Exception e) {
                Log.error(TAG_LOG, "Exception while storing SourceConfig [" 
                    + config.getName() + "] ", e);
            }
        }
    }
    
    /**
     * Synchronized so that two save calls cannot interleave their key writes. The scalar settings
     * are written only when dirty.
     */
    public synchronized void save() {
        int sourceId = refreshablePlugin.getId();
        saveSourceSyncConfig();
        if(dirty) {
            StringBuffer key = new StringBuffer();
            key.append(CONF_KEY_CONFIG_VERSION)
                    .append("-")
                    .append(sourceId);
            configuration.saveStringKey(key.toString(), version);

            key = new StringBuffer();
            key.append(CONF_KEY_SYNC_STATUS)
                    .append("-")
                    .append(sourceId);
            configuration.saveIntKey(key.toString(), getLastSyncStatus());

            key = new StringBuffer();
            key.append(CONF_KEY_SOURCE_ENABLED)
                    .append("-")
                    .append(sourceId);
            configuration.saveBooleanKey(key.toString(), enabled);
            
            key = new StringBuffer();
            key.append(CONF_KEY_MAX_ITEM_SIZE)
                    .append("-")
                    .append(sourceId);
            configuration.saveLongKey(key.toString(), getMaxItemSize());

            key = new StringBuffer();
            key.append(CONF_KEY_SERVER_LAST_SYNC_END_TIME)
                    .append("-")
                    .append(sourceId);
            configuration.saveLongKey(key.toString(), getServerLastSyncEndTime());

            key = new StringBuffer();
            key.append(CONF_KEY_PENDING_ORIGINS)
                .append("-")
                .append(sourceId);
            // An empty value is written when the list has no entries.
            if (pendingOrigins != null && !pendingOrigins.isEmpty()) {
                configuration.saveStringKey(
                    key.toString(),
                    StringUtil.toCommaSeparatedList(pendingOrigins));
            } else {
                configuration.saveStringKey(key.toString(), "");
            }

            // Reset before the Configuration is saved, so a commit right after this call finds a
            // clean object and only commits the Configuration.
            dirty = false;

            configuration.save(refreshablePlugin);
        }
        
    }
    
    /**
     * Reads each setting once; later calls do nothing, even with a different SourceConfig. A null
     * sourceConfig skips restoring the serialized sync settings, but the rest still loads.
     */
    public void load(SourceConfig sourceConfig) {
        if (!loaded) {
            int sourceId = refreshablePlugin.getId();
            StringBuffer key = new StringBuffer();
            key.append(CONF_KEY_CONFIG_VERSION)
                    .append("-")
                    .append(sourceId);
            version = configuration.loadStringKey(key.toString(), null);

            if(sourceConfig != null) {
                try {
                    //
                    // Load additional configuration data
                    //
                    String name = CONF_KEY_SOURCE_CONFIG + sourceId;
                    byte[] syncConfigData = configuration.loadByteArrayKey(name, null);

                    if(syncConfigData != null) {

                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Data Found");
                        }
                        DataInputStream temp = new DataInputStream(
                                new ByteArrayInputStream(syncConfigData));
                        // Fills the caller's SourceConfig in place from the stored bytes. A
                        // failure here is logged and the remaining settings still load.
                        sourceConfig.deserialize(temp);
                        temp.close();
                    }
                } catch (Exception e) {
                    Log.error(TAG_LOG,
                              "Exception while initializating (reading) of SourceConfig [" +
                              sourceConfig.getName() +
                              "] " +
                              e.toString());
                }
            }

            key = new StringBuffer();
            key.append(CONF_KEY_SYNC_STATUS)
                    .append("-")
                    .append(sourceId);
            // Missing keys fall back to defaults: 128 for the status, the customization's active
            // flag for enabled, and the current field values (0 and -1 unless set earlier) for the
            // size and end time.
            lastSyncStatus = configuration.loadIntKey(key.toString(), 128);

            key = new StringBuffer();
            key.append(CONF_KEY_SOURCE_ENABLED)
                    .append("-")
                    .append(sourceId);
            enabled = configuration.loadBooleanKey(key.toString(), customization.isSourceActive(sourceId));

            key = new StringBuffer();
            key.append(CONF_KEY_MAX_ITEM_SIZE)
                    .append("-")
                    .append(sourceId);
            maxItemSize = configuration.loadLongKey(key.toString(), maxItemSize);

            key = new StringBuffer();
            key.append(CONF_KEY_SERVER_LAST_SYNC_END_TIME)
                    .append("-")
                    .append(sourceId);
            serverLastSyncEndTime = configuration.loadLongKey(key.toString(), serverLastSyncEndTime);

            key = new StringBuffer();
            key.append(CONF_KEY_PENDING_ORIGINS)
                .append("-")
                .append(sourceId);
            String pendingOriginsString = configuration.loadStringKey(key.toString(), null);

            // A null or empty stored string leaves pendingOrigins as it was, so an empty list
            // saved earlier comes back as null. Otherwise "a,b" becomes a list holding a and b.
            if (StringUtil.isNotNullNorEmpty(pendingOriginsString)) {
                pendingOrigins = new Vector<String>();
                String[] array = StringUtil.split(pendingOriginsString, ",");
                if (array != null) {
                    for (String item : array) {
                        pendingOrigins.add(item);
                    }
                }
            }

            // Migration runs before loaded is set and, through commit, saves every setting
            // including the new version. A source saved with no version, or with "4", is therefore
            // rewritten as "5" on first load.
            if (!VERSION.equals(version)) {
                migrateConfig(version, VERSION, sourceConfig);
            }

            loaded = true;
        }
    }
    
    public void sourceSetupCompleted() {
        nebbioloUpgradePending = false;
        
    }

    /**
     * Saves only when dirty, so a clean commit does not rewrite the SourceConfig blob, but the
     * Configuration commit always runs.
     */
    public void commit() {
        // Let's save only if needed
        if (dirty) {
            save();
        }
        configuration.commit();
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Every path ends with version set to VERSION and a commit. Only version 4 sets
     * nebbioloUpgradePending here, and an unlisted version such as "6" is simply restamped.
     */
    protected void migrateConfig(String fromVersion, String toVersion, SourceConfig sourceConfig) {

        if (fromVersion == null || VERSION_1.equals(fromVersion) || VERSION_2.equals(fromVersion) ||
              VERSION_3.equals(fromVersion)) {
            // Nothing to migrate for these versions
        } else if (VERSION_4.equals(fromVersion)) {
            nebbioloUpgradePending = true;
        }
        version = VERSION;
        dirty = true;
        commit();
    }

    /**
     * Method returning true if this source requires a new label scan
     */
    public boolean needsLabelScan() {
        // This base class never asks for a label scan.
        return false;
    }

    /**
     * Method used to update the new label scan status.
     * @param b
     */
    public void setLabelScanDone(boolean b) {
        Log.error(TAG_LOG, "This source plugin does not support labels scan");
    }

    /**
     * Set the exclude pending origins list.
     */
    public void setPendingOrigins(List<String> pendingOrigins) {
        // Stores the caller's list reference. Later changes to that list do not mark the config
        // dirty, so they are written only by the next save that runs while dirty.
        this.pendingOrigins = pendingOrigins;
        dirty = true;
    }

    /**
     * Get the exclude pending origins list.
     */
    public List<String> getPendingOrigins() {
        // Returns the stored list itself, which is null until it is set or loaded with entries.
        return pendingOrigins;
    }
}
