// Stand-in for com.google.android.gms.cast.CastDevice (Google Cast SDK): the served
// play-services-cast needs AndroidX, which clashes with the support library this app uses.
package com.google.android.gms.cast;

import android.os.Bundle;

/**
 * A Cast receiver device, as carried in the extras of a media route.
 */
public class CastDevice {

    /** Extras key of the device id in a route's extras. */
    static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
    /** Extras key of the device's name in a route's extras. */
    static final String EXTRA_FRIENDLY_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME";

    private final String deviceId;
    private final String friendlyName;

    private CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    /**
     * Returns the device described in a route's extras, or null if they describe none.
     */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(EXTRA_DEVICE_ID) == null) {
            return null;
        }
        return new CastDevice(extras.getString(EXTRA_DEVICE_ID), extras.getString(EXTRA_FRIENDLY_NAME));
    }

    @Override
    public String toString() {
        return "CastDevice " + deviceId + " (" + friendlyName + ")";
    }
}
