package com.gallavio.sync;

/**
 * Gives the URL of the sync server.
 */
public interface ServerUrlProvider {

    String getSyncUrl();
}
