package com.gallavio.client.ui;

/**
 * The screen restoring the list of installed apps.
 */
public interface AppListRestoreScreen extends Screen {
}
