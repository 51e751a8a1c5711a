/*
 * On Android, imports the initial items of media plugins into their metadata tables and starts the
 * first sync through AutoSyncServiceHandler. startInitialImport walks the given plugins. For each
 * MediaSourcePlugin, and only when automatic import is enabled in the configuration, each initial
 * item goes through startItemImport. That method takes the item's key out of the excluded table
 * before inserting the item into the metadata table.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SetupScreenController;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class AndroidSetupScreenController extends SetupScreenController {

    private final static String TAG_LOG = AndroidSetupScreenController.class.getSimpleName();

    protected final Context context;

    public AndroidSetupScreenController(Context context, Controller controller) {
        super(controller);
        this.context = context;
    }

    @Override
    public void startInitialImport(Vector<RefreshablePlugin> refreshablePluginsToImport) {
        for (RefreshablePlugin refreshablePluginToImport : refreshablePluginsToImport) {
            // The configuration flag is read for each plugin; when it is off, nothing is imported
            // for any plugin.
            if (refreshablePluginToImport instanceof MediaSourcePlugin &&
                    configuration.isAutomaticImportItemsIntoDigitalLife()) {
                MediaSourcePlugin mediaSourcePlugin = (MediaSourcePlugin) refreshablePluginToImport;
                ArrayList<Tuple> items = mediaSourcePlugin.getInitialImportItems();
                // Each tuple is imported on its own, and since startItemImport catches its own
                // errors, one failed item does not stop the rest.
                for (Tuple item : items) {
                    startItemImport(mediaSourcePlugin, item);
                }
            }
        }
    }

    @Override
    public void startFirstSync(Vector<RefreshablePlugin> refreshablePluginsToSync, int delay) {
        // The application context is used here rather than the stored context directly.
        Context context = this.context.getApplicationContext();

        AutoSyncServiceHandler autoSyncServiceHandler =
                new AutoSyncServiceHandler(context);
        // The sync is started with the "push" label for the given plugins after the given delay.
        autoSyncServiceHandler.startSync("push",
                refreshablePluginsToSync,
                delay);
    }


    protected void startItemImport(SourcePlugin sourcePlugin, Tuple item) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Importing initial item into digital life");
        }

        Table metadataTable = sourcePlugin.getMetadataTable();
        Table excludedMetadataTable =  sourcePlugin.getExcludedMetadataTable();

        try {
            metadataTable.open();
            excludedMetadataTable.open();

            // A key that was earlier marked as excluded is removed from the excluded table before
            // insertion, so the item does not stay excluded.
            if (excludedMetadataTable.contains(item.getKey())) {
                excludedMetadataTable.delete(item.getKey());
            }
            metadataTable.insert(item);

        } catch (Exception ex) {
            // Any exception from opening, checking, deleting or inserting is logged and not passed
            // to the caller.
            Log.error(TAG_LOG, "Failed to import item into digital life", ex);
        } finally {
            try {
                metadataTable.close();
                excludedMetadataTable.close();
            } catch (IOException e) {}
        }

    }

}
