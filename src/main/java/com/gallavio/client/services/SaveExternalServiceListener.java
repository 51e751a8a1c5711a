package com.gallavio.client.services;

/**
 * Told when ExternalServices has stored a service.
 */
public interface SaveExternalServiceListener {

    /**
     * @param newService the service as stored now
     * @param oldService the service as it was stored before, or null if it was new
     */
    void serviceSaved(Service newService, Service oldService);
}
