package com.gallavio.client.ui.view;

/**
 * A view of the items of one source.
 */
public interface SourceView extends RefreshablePluginView {
}
