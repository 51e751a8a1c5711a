package com.gallavio.syncml.protocol;

/**
 * The device information a SyncML server sends about itself when asked for its capabilities.
 * The SyncManager puts the device's own information and asks for none, so none is ever received
 * and the configuration keeps null.
 */
public class DevInf {
}
