package com.gallavio.client.ui;

/**
 * The screen listing the albums of a collection.
 */
public interface AlbumCollectionScreen extends Screen {

    void updateView();
}
