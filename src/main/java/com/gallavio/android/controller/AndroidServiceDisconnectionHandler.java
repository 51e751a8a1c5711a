/*
 * After the parent handles a saved service, revokes Gmail access and signs out when a gmail
 * service that had imported sources is saved with none.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.activities.GmailSignInUtils;
import com.gallavio.client.controller.ServiceDisconnectionHandler;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.Service;

public class AndroidServiceDisconnectionHandler extends ServiceDisconnectionHandler {

    private final Context appContext;

    public AndroidServiceDisconnectionHandler(RefreshablePluginManager refreshablePluginManager,
                                              Context appContext) {
        super(refreshablePluginManager);
        this.appContext = appContext;
    }

    @Override
    public void serviceSaved(Service serviceUpdated, Service oldService) {
        super.serviceSaved(serviceUpdated, oldService);
        // All of these must hold: both services are non-null, the new name is exactly "gmail", the
        // old service had at least one imported source, and the new one has a null or empty list.
        // For example, one source before and zero after leads to a revoke, while zero before does
        // nothing.
        if (oldService != null && serviceUpdated != null &&
                "gmail".equals(serviceUpdated.getServiceName()) &&
                    oldService.getImportedSources() != null && !oldService.getImportedSources().isEmpty() &&
                    (serviceUpdated.getImportedSources() == null || serviceUpdated.getImportedSources().isEmpty())) {
            // Uses the updated service's API key and the application context given at
            // construction.
            GmailSignInUtils.revokeAccessAndSignOut(serviceUpdated.getApikey(), appContext);
        }
    }

}
