package com.gallavio.client.source;

import com.gallavio.platform.NetworkStatus;
import com.gallavio.util.bus.BusMessage;

/**
 * Bus message sent when the network connectivity of the device changes.
 */
public class ConnectivityChangeMessage extends BusMessage {

    private final NetworkStatus networkStatus;

    public ConnectivityChangeMessage(NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
    }

    /** The network status after the change. */
    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }
}
