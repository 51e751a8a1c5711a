package com.gallavio.client.controller;

import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;

/**
 * This class checks whether data roaming is blocked for the user.
 */
public class RoamingController {
    /**
     * Is data roaming blocking (data connection in roaming and roamingsaver setting).
     * @return true if is roaming blocking, false otherwise.
     */
    public static boolean isRoamingBlocking() {

        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        boolean isDataRoaming = networkStatus.isDataConnectionOverNetworkRoaming();

        int roamingConfiguration =
                Controller.getInstance().getConfiguration().getRoamingSaverStatus();
        // Only roaming saver status 2 blocks, and only while the data connection is roaming. Any
        // other status never blocks.
        return (isDataRoaming && (roamingConfiguration == 2));
    }
}
