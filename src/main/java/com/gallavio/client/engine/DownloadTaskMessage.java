package com.gallavio.client.engine;

/**
 * Sent on the bus as an item download task is scheduled, starts, restarts and ends.
 */
public class DownloadTaskMessage extends ItemTaskMessage {

    private String fullName;

    public DownloadTaskMessage(int messageCode, ItemTask itemTask) {
        super(messageCode, itemTask);
    }

    /**
     * The full path of the file being downloaded.
     */
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * True when the download failed because the device has no room for it.
     */
    public boolean isDeviceFull() {
        return errorCode == ItemTask.ERROR_CODE_DEVICE_FULL;
    }
}
