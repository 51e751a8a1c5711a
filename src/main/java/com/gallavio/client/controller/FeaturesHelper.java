package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;

/**
 * Class that helps to know if a certain feature is available or not.
 */
public class FeaturesHelper {

    /**
     * Logging tag for this helper.
     */
    private static String TAG_LOG = FeaturesHelper.class.getSimpleName();

    /**
     * Method to check if a certain feature is enabled or not
     */
    public static boolean isFeatureSupported(ServerCaps.Feature f) {
        boolean isSupported;
        // Any failure while reading the configuration or the server capabilities reports the
        // feature as unsupported, so callers never get an exception from this check.
        try {
            Configuration configuration = Controller.getInstance().getConfiguration();
            isSupported = ServerCaps.from(configuration).isSupported(f);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error getting if a feature is enabled. Returning false", e);
            isSupported = false;
        }
        return isSupported;
    }
}
