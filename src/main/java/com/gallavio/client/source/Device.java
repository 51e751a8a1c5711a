package com.gallavio.client.source;

/**
 * A device of the user (a desktop computer) whose folders are backed up to the server. Its id is
 * the device id the client on that device syncs with, which is also the device_name of its
 * folders.
 */
public class Device {

    /**
     * The kind of a device, as told by its id: desktop clients use ids starting with "mac" or
     * with "win"/"pc".
     */
    public enum DeviceType {
        MAC_PC,
        WINDOWS_PC,
        OTHER
    }

    private final String deviceId;
    private String deviceDescription;
    private final long lastSync;

    /**
     * @param deviceId the device id
     * @param deviceDescription the text shown for the device
     * @param lastSync the end time of its last sync, 0 if unknown
     */
    public Device(String deviceId, String deviceDescription, long lastSync) {
        this.deviceId = deviceId;
        this.deviceDescription = deviceDescription;
        this.lastSync = lastSync;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceDescription() {
        return deviceDescription;
    }

    public void setDeviceDescription(String deviceDescription) {
        this.deviceDescription = deviceDescription;
    }

    /** The end time of the last sync of the device, 0 if unknown. */
    public long getLastSync() {
        return lastSync;
    }

    /**
     * Returns the type of the device following from its id.
     */
    public DeviceType getDeviceType() {
        String id = deviceId != null ? deviceId.toLowerCase() : "";
        if (id.startsWith("mac")) {
            return DeviceType.MAC_PC;
        } else if (id.startsWith("win") || id.startsWith("pc")) {
            return DeviceType.WINDOWS_PC;
        }
        return DeviceType.OTHER;
    }

    @Override
    public String toString() {
        return "Device[id=" + deviceId + ", description=" + deviceDescription
                + ", type=" + getDeviceType() + ", lastSync=" + lastSync + "]";
    }
}
