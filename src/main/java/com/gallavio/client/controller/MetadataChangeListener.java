package com.gallavio.client.controller;

/**
 * Is told that a metadata table changed.
 */
public interface MetadataChangeListener {

    void metadataChanged();
}
