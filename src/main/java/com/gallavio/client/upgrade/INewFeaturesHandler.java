package com.gallavio.client.upgrade;

import com.gallavio.client.controller.ServerCaps;

import java.util.List;

/**
 * Reacts to features the server has started to offer since the last check.
 */
public interface INewFeaturesHandler {

    /**
     * Called with the features that are new.
     */
    void handleNewFeatures(List<ServerCaps.Feature> newFeatures);
}
