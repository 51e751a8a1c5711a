package com.gallavio.client.ui;

/**
 * The setup screen of the first start (upload on Wi-Fi or on any network).
 */
public interface SetupScreen extends Screen {
}
