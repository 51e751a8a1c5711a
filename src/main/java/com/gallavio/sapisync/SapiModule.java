/*
 * Dagger module that builds the SAPI handlers from the configuration held by the Controller
 * singleton, and wires both of them into a LabelSapiManager when one is requested.
 */
package com.gallavio.sapisync;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.sapisync.sapi.ILabelSapiManager;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.sapisync.sapi.SapiHandler;

import dagger.Provides;

@dagger.Module
public class SapiModule {

    @Provides
    public SapiSyncHandler provideSapiSyncHandler() {
        return new SapiSyncHandler(Controller.getInstance().getConfiguration());
    }

    @Provides
    public SapiHandler provideSapiHandler() {
        // The configuration and its credentials provider are read anew on each call, so each
        // SapiHandler gets whatever the controller holds at that moment.
        Configuration configuration = Controller.getInstance().getConfiguration();
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    @Provides
    public ILabelSapiManager provideLabelSapiManager(SapiHandler sapiHandler, SapiSyncHandler sapiSyncHandler) {
        return new LabelSapiManager(sapiHandler, sapiSyncHandler);
    }
}
