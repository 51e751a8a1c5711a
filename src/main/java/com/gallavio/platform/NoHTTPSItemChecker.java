package com.gallavio.platform;

import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.controller.ItemLocation;

/**
 * For platforms that cannot stream over HTTPS: supports the playable items unless they would be
 * played from an https URL.
 */
public class NoHTTPSItemChecker extends BasicItemChecker {

    public boolean isSupported(ItemLocation location) {
        if (!super.isSupported(location)) {
            return false;
        }
        FileLocation full = location.getFullItem();
        String path = full != null ? full.getPlayablePath() : null;
        return path == null || !path.toLowerCase().startsWith("https://");
    }
}
