package com.gallavio.client.source;

/**
 * Creates the source plugins of the platform by id (e.g. 2048 gallery, 256 files, 512 music).
 */
public interface SourcePluginFactory {

    /**
     * Returns a new, not yet initialised, plugin for the id.
     */
    SourcePlugin createSourcePlugin(int sourcePluginId);
}
