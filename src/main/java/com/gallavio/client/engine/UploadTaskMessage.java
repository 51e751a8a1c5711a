package com.gallavio.client.engine;

/**
 * Subclass of ItemTaskMessage with additional information on the upload status.
 */
public class UploadTaskMessage extends ItemTaskMessage {

    // Upload status at the moment the message was generated
    private long uploadStatus ;

    /**
     * Create a new instance
     * @param messageType the type of this message
     * @param itemTask the item task associated with this message
     */
    public UploadTaskMessage(int messageType, ItemTask itemTask) {
        // uploadStatus stays 0 until setUploadStatus is called, because the constructor does not
        // set it.
        super(messageType, itemTask);
    }

    /**
     * Set the upload status at the moment in which the message was generated
     * @param status the upload status
     */
    public void setUploadStatus(long status) {
        uploadStatus = status;
    }

    /**
     * Returns the upload status
     * @return the upload status
     */
    public long getUploadStatus() {
        return uploadStatus;
    }
}
