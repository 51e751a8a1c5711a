package com.gallavio.client.ui;

/**
 * The screen showing a connected service (with the settings of the service's import).
 */
public interface ServiceInfoScreen extends ServiceSettingsScreen {

    void setAccountDisconnectionResult(boolean disconnected);
}
