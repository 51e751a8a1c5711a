package com.gallavio.client.engine;

import com.gallavio.client.services.Service;
import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the import of a media type from a connected service starts or ends.
 */
public class ServiceImportStatusChangedMessage extends BusMessage {

    private final Service service;
    private final String mediaType;

    public ServiceImportStatusChangedMessage(Service service, String mediaType) {
        this.service = service;
        this.mediaType = mediaType;
    }

    public String getMediaType() {
        return mediaType;
    }

    @Override
    public String toString() {
        return "ServiceImportStatusChangedMessage[" + (service != null ? service.getServiceName() : null)
                + ", " + mediaType + "]";
    }
}
