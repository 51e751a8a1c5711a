package com.gallavio.client.controller;

import com.gallavio.client.ui.AlbumCollectionScreen;

/**
 * The controller of the screen listing the albums of a collection.
 */
public interface IAlbumCollectionScreenController {

    void init(AlbumCollectionScreen screen);

    void destroy();
}
