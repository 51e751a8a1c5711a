package com.gallavio.syncml.protocol;

/**
 * The device information a SyncML server sends about itself when asked for its capabilities.
 * The stand-in SyncManager talks to no SyncML server, so none is ever received and the
 * configuration keeps null.
 */
public class DevInf {
}
