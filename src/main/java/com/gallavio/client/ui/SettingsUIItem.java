package com.gallavio.client.ui;

/**
 * One item of the settings screen.
 */
public interface SettingsUIItem {
}
