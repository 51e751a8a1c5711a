/*
 * Sets up folder handling: it creates the Folders store, builds a one-way folder sync source whose
 * settings can be overlaid from saved configuration, and registers a bus proxy so changes to the
 * folders table are announced. saveFoldersPluginConfig writes the current source settings back,
 * and reset clears both the sync anchor and the table rows.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.order.FoldersOrderedView;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.storage.Table;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FoldersPlugin {

    private static final String TAG_LOG = FoldersPlugin.class.getSimpleName();

    private static final String FOLDERS_REMOTE_URI = "folder";
    private static final String FOLDERS_SOURCE_CONFIG_KEY = "FOLDERS_SOURCE_CONFIG";
    private static final String FOLDERS_SOURCE_NAME = "folders";
    private final Configuration configuration;
    private final SyncSource syncSource;
    /**
     * Initialized before the constructor body runs, so folders already exists when setupSyncSource
     * is called from the constructor.
     */
    private final Folders folders = new Folders();

    public FoldersPlugin(Controller controller) {
        this.configuration = controller.getConfiguration();

        // Must come after configuration is assigned, because loadFoldersPluginConfig reads from
        // it.
        this.syncSource = setupSyncSource(folders, controller);

        FoldersBusProxy busProxy = new FoldersBusProxy(getFoldersTable());
        // From here on, every change to the table reaches the proxy, which turns it into a
        // FoldersBusMessage.
        getFoldersTable().registerObserver(busProxy);
    }

    public Folders getFolders() {
        return folders;
    }

    public Table getFoldersTable() {
        return folders.getTable();
    }

    public FoldersOrderedView createFoldersOrderedView() {
        return new FoldersOrderedView(getFoldersTable());
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }

    /**
     * Defaults are set first and then overwritten by any saved bytes, so a stored configuration
     * takes precedence over the values here.
     */
    protected SyncSource setupSyncSource(Folders folders, Controller controller) {
        SourceConfig config = new SourceConfig(FOLDERS_SOURCE_NAME,
            "application/*", FOLDERS_REMOTE_URI);
        config.setEncoding("none");
        // 204: one way sync from server
        config.setSyncMode(204);
        SapiSyncAnchor anchor = new SapiSyncAnchor();
        config.setSyncAnchor(anchor);
        loadFoldersPluginConfig(config);
        return new FolderSyncSource(config, folders, controller);
    }

    protected void loadFoldersPluginConfig(SourceConfig config) {
        byte[] byteArray = configuration.loadByteArrayKey(FOLDERS_SOURCE_CONFIG_KEY, null);
        // With nothing saved, the defaults above stay in force.
        if (byteArray != null) {
            DataInputStream temp = new DataInputStream(new ByteArrayInputStream(byteArray));

            try {
                config.deserialize(temp);
                temp.close();
            } catch (Exception ex) {
                // A failed deserialize is only logged; the plugin is still constructed.
                Log.error(TAG_LOG, "Exception while initializating folders source config", ex);
            }
        }
    }

    /**
     * Serializes the live source config into a buffer, which starts at 512 bytes and grows as
     * needed, stores it under the same key that loadFoldersPluginConfig reads, then persists the
     * configuration.
     */
    public void saveFoldersPluginConfig() {
        try {
            ByteArrayOutputStream buff = new ByteArrayOutputStream(512);
            DataOutputStream temp = new DataOutputStream(buff);
            getSyncSource().getConfig().serialize(temp);
            configuration.saveByteArrayKey(FOLDERS_SOURCE_CONFIG_KEY, buff.toByteArray());
            configuration.save();
            temp.close();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Exception while storing folders source config", ex);
        }
    }

    /**
     * Clears the sync anchor so the next sync starts without prior state, then empties the folders
     * table.
     */
    public void reset() {
        // Reset sync data
        SyncSource source = getSyncSource();
        SyncAnchor anchor = source.getSyncAnchor();
        anchor.reset();

        resetTable(folders.getTable());
    }

    /**
     * The table must be open for reset; close runs in any case, and its errors are ignored.
     */
    private void resetTable(Table table) {
        try {
            table.open();
            table.reset();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot reset table: " + table.getName(), ex);
        } finally {
            try {
                table.close();
            } catch (Exception e) {
            }
        }
    }
}
