package com.gallavio.client.ui;

/**
 * The settings screen of a connected service.
 */
public interface ServiceSettingsScreen extends Screen {

    void invalidateMenu();

    void setImportActivatedResult(boolean activated);
}
