package com.gallavio.platform;

/**
 * Facts about the device.
 */
public interface DeviceInfo {

    String getDeviceModel();

    String getManufacturer();

    String getOSVersion();

    /**
     * @return the name of the mobile network operator
     */
    String getCarrier();

    /**
     * @return the id of the device's time zone
     */
    String getTimezone();

    /**
     * @return the e-mail address of the device owner's account, or null if unknown
     */
    String getEmailAddress();

    /**
     * @return true if the device has a tablet-sized screen
     */
    boolean isTablet();
}
