/*
 * DownloadTaskMessage subtype that adds only its own type, passing code and task to the parent
 * unchanged.
 */
package com.gallavio.client.engine;

public class DownloadToGalleryTaskMessage extends DownloadTaskMessage {
    public DownloadToGalleryTaskMessage(int messageCode, ItemTask task) {
        super(messageCode, task);
    }
}
