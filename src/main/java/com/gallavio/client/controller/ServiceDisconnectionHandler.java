/*
 * Listens for saved external services and removes media metadata that came from a service whose
 * import was turned off or whose last import date changed. serviceSaved compares the old and new
 * service. When either change happened, it calls onDisconnect for each media plugin that has a
 * metadata table, deleting every row whose origin column matches the old service's name.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.SaveExternalServiceListener;
import com.gallavio.client.services.Service;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;

public class ServiceDisconnectionHandler implements SaveExternalServiceListener {

    private static final String TAG_LOG = ServiceDisconnectionHandler.class.getSimpleName();

    private final RefreshablePluginManager refreshablePluginManager;

    public ServiceDisconnectionHandler(RefreshablePluginManager refreshablePluginManager) {
        this.refreshablePluginManager = refreshablePluginManager;
    }

    /**
     * Returns false if opening the table or deleting fails; the table is closed in every case and
     * a close error is ignored.
     */
    private boolean onDisconnect(RefreshablePlugin refreshablePlugin, String origin) {
        Log.trace(TAG_LOG, "onDisconnect called");

        boolean result = true;
        Table table = refreshablePlugin.getMetadataTable();

        QueryFilter filter = new QueryFilter();
        // The column lookup sits outside the try, so anything it throws is not caught here and
        // reaches the caller.
        filter.setValueFilter(table.getColIndexOrThrow("origin"), true,
                0, origin);
        try {
            table.open();

            table.deleteMatching(filter);

        } catch (Exception e) {
            result = false;
        } finally {
            try {
                table.close();
            } catch (IOException e) {
            }
        }

        return result;
    }

    @Override
    public void serviceSaved(Service newService, Service oldService) {
        // Nothing is cleaned when either side is null.
        if (oldService == null || newService == null) {
            return;
        }

        boolean importDisabled = false;
        if (oldService.getImportedSources() != null &&
                !oldService.getImportedSources().isEmpty() &&
                (newService.getImportedSources() == null ||
                 newService.getImportedSources().isEmpty())) {
            //The user disabled the import
            importDisabled = true;
        }

        boolean dateChanged = false;
        // Only a positive previous date counts: going from 0 to a later date does not trigger
        // cleanup, but going from 5000 to 6000, or from 5000 to 0, does.
        if (oldService.getLastImportDate() > 0 &&
                oldService.getLastImportDate() != newService.getLastImportDate()) {
            //The last import date changed
            dateChanged = true;
        }

        if (importDisabled || dateChanged) {
            Enumeration refreshable = Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugins();
            while (refreshable.hasMoreElements()) {
                RefreshablePlugin refreshablePlugin = (RefreshablePlugin) refreshable.nextElement();
                if (refreshablePlugin.isMedia() && refreshablePlugin.getMetadataTable() != null) {
                    // The old service's name is the origin to match; the boolean result is not
                    // checked.
                    onDisconnect(refreshablePlugin, oldService.getServiceName());
                }
            }
        }
    }
}
