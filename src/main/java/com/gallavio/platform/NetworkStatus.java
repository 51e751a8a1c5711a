package com.gallavio.platform;

/**
 * The state of the network connection.
 */
public interface NetworkStatus {

    boolean isConnected();

    boolean isDisconnected();

    boolean isWiFiConnected();

    boolean isMobileConnected();

    /**
     * @return true if data goes over a mobile network while roaming
     */
    boolean isDataConnectionOverNetworkRoaming();

    /**
     * @return true if the user allows data while roaming
     */
    boolean isDataRoamingEnable();

    /**
     * @return the name of the mobile network operator
     */
    String getCarrierName();
}
