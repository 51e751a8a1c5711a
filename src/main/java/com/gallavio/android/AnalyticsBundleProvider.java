package com.gallavio.android;

import java.util.HashMap;

/**
 * Common interface implemented by objects which expose a bundle of attributes to be sent to
 * analytics
 */
public interface AnalyticsBundleProvider {

    /**
     * Returns a <code>HashMap<String, String></code> containing the bundle to be sent
     * to analytics
     */
    HashMap<String, String> generateBundle();
}
