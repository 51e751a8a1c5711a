package com.gallavio.android.source.media;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.sync.SourceConfig;
import com.gallavio.util.Log;

/**
 * This class is used by MediaSourcePlugin to hold all values that need to be
 * persisted related to the media plugin and its sync source
 */
public class MediaSourcePluginConfig extends RefreshablePluginConfig {
    
    private static final String TAG_LOG =
            MediaSourcePluginConfig.class.getSimpleName();

    //
    // Configuration keys
    //
    private final static String CONF_KEY_FIRST_SCAN_DONE        = "CONF_KEY_FIRST_SCAN_DONE";          // Boolean indicating whether at least one scan was already performed
    private static final String CONF_KEY_LABEL_SCAN_DONE        = "CONF_KEY_LABEL_SCAN_DONE";
    private final static String CONF_KEY_LAST_SAVE_TO_LOCATION  = "CONF_KEY_LAST_SAVE_TO_LOCATION"; // Last movement of multiple files has been done to this location
    private static final String CONF_KEY_METADATA_VERSION       = "CONF_KEY_METADATA_VERSION";
  
    
    /**
     * These defaults hold until load() runs. "8" is the current metadata version that load()
     * compares against.
     */
    protected boolean firstScanDone = false;
    protected boolean labelScanDone = false;
    protected String lastSaveToLocation = null;
    protected String metadataVersion = "8";

    public MediaSourcePluginConfig(MediaSourcePlugin sourcePlugin, Customization customization, Configuration configuration) {

        super(sourcePlugin, customization, configuration);
    }

    @Override
    public void save() {
        // Every key gets a "-" and the plugin id as a suffix, so several plugins can share one
        // Configuration without overwriting each other. For example, id 3 stores
        // "CONF_KEY_FIRST_SCAN_DONE-3".
        int id = refreshablePlugin.getId();

        StringBuffer keyName = new StringBuffer();
        keyName.append(CONF_KEY_FIRST_SCAN_DONE).append("-").append(id);
        configuration.saveBooleanKey(keyName.toString(), firstScanDone);

        keyName = new StringBuffer();
        keyName.append(CONF_KEY_LABEL_SCAN_DONE).append("-").append(id);
        configuration.saveBooleanKey(keyName.toString(), labelScanDone);

        keyName = new StringBuffer();
        keyName.append(CONF_KEY_LAST_SAVE_TO_LOCATION).append("-").append(id);
        configuration.saveStringKey(keyName.toString(), lastSaveToLocation);

        keyName = new StringBuffer();
        keyName.append(CONF_KEY_METADATA_VERSION).append("-").append(id);
        configuration.saveStringKey(keyName.toString(), metadataVersion);

        // Plugin-specific keys are written before the base class saves its own values.
        super.save();

    }

    @Override
    public void load(SourceConfig sourceConfig) {
        int id = refreshablePlugin.getId();

        StringBuffer keyName = new StringBuffer();
        keyName.append(CONF_KEY_FIRST_SCAN_DONE).append("-").append(id);
        firstScanDone = configuration.loadBooleanKey(keyName.toString(), false);

        keyName = new StringBuffer();
        keyName.append(CONF_KEY_LABEL_SCAN_DONE).append("-").append(id);
        labelScanDone = configuration.loadBooleanKey(keyName.toString(), false);

        keyName = new StringBuffer();
        keyName.append(CONF_KEY_LAST_SAVE_TO_LOCATION).append("-").append(id);
        lastSaveToLocation = configuration.loadStringKey(keyName.toString(), null);

        keyName = new StringBuffer();
        keyName.append(CONF_KEY_METADATA_VERSION).append("-").append(id);
        // The default is null rather than "8", so that a missing key can be told apart from a
        // stored version.
        metadataVersion = configuration.loadStringKey(keyName.toString(), null);

        // When the metadata version key is missing we try to read the
        // SYNC_SOURCE_CONFIG_VERSION key. If it does not exist either
        // we set it to "8", otherwise we don't touch it
        if (refreshablePlugin.isMedia()) {
            // If this key is missing but SYNC_SOURCE_CONFIG_VERSION exists, metadataVersion stays
            // null and goes to upgradeMetadata as null below.
            if (metadataVersion == null) {
                keyName = new StringBuffer();
                keyName.append("SYNC_SOURCE_CONFIG_VERSION")
                        .append("-").append(id);
                String configVersion = configuration.loadStringKey(keyName.toString(), null);
                if (configVersion == null) {
                    metadataVersion = "8";
                }
            }
            // Any version other than "8" runs the upgrade. Once it succeeds the version is set to
            // "8" and flagged through dirty, so a later load finds "8" and skips it.
            if (!"8".equals(metadataVersion)) {
                // Update the retrieved media metadata data
                MediaMetadata mediaMetadata = ((MediaSourcePlugin)refreshablePlugin).getMediaMetadata();
                try {
                    mediaMetadata.upgradeMetadata(metadataVersion);
                    metadataVersion = "8";
                    dirty = true;
                } catch (RuntimeException ex) {
                    // The version is kept, so the upgrade is tried again on the next start
                    Log.error(TAG_LOG, "Failed to upgrade metadata from version " + metadataVersion, ex);
                }
            }
        }
        // The base class loads only after the metadata upgrade has been decided.
        super.load(sourceConfig);

    }

    public boolean isFirstScanDone() {
        return firstScanDone;
    }

    public void setFirstScanDone(boolean firstScanDone) {
        this.firstScanDone = firstScanDone;
    }

    public boolean isLabelScanDone() {
        return labelScanDone;
    }

    @Override
    public void setLabelScanDone(boolean labelScanDone) {
        this.labelScanDone = labelScanDone;
    }

    @Override
    public void sourceSetupCompleted() {
        // The pending upgrade runs before the base class completes setup.
        if (nebbioloUpgradePending) {
            NebbioloUpgrader upgrader =
                    new NebbioloUpgrader((SourcePlugin)refreshablePlugin);
            upgrader.upgrade();
        }
        super.sourceSetupCompleted();
    }

    @Override
    public void migrateConfig(String oldConfig, String newConfig, SourceConfig sourceConfig) {
        // The base migration runs first. A null oldConfig means there was no earlier config, and
        // only then is a server caps request forced.
        super.migrateConfig(oldConfig, newConfig, sourceConfig);
        if (oldConfig == null) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Migrating config from null to 1");
            }
            configuration.setForceServerCapsRequest(true);
        }
    }

    @Override
    public boolean needsLabelScan() {
        // This stays true until setLabelScanDone(true) is called and saved.
        return !isLabelScanDone();
    }

    public String getLastSaveToLocation() {
        return lastSaveToLocation;
    }

    public void setLastSaveToLocation(String lastSaveToLocation) {
        this.lastSaveToLocation = lastSaveToLocation;
    }
}
