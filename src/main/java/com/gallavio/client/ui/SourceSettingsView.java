package com.gallavio.client.ui;

/**
 * The settings view of one source.
 */
public interface SourceSettingsView {
}
