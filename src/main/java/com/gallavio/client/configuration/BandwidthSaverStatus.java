package com.gallavio.client.configuration;

/**
 * Gives the bandwidth saver setting.
 */
public interface BandwidthSaverStatus {

    /**
     * 0: transfers on any network, 1: on Wi-Fi only, 2: large items on Wi-Fi only.
     */
    int getBandwidthSaverStatus();
}
