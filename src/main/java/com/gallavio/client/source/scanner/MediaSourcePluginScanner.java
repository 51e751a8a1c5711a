package com.gallavio.client.source.scanner;

/**
 * Scans the device for the local items of a source.
 */
public interface MediaSourcePluginScanner {

    /**
     * Starts a scan with the given options. Returns false when a scan is already running and
     * nothing was started.
     */
    boolean scan(MediaScannerOptions options);
}
