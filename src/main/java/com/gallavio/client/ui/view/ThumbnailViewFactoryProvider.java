package com.gallavio.client.ui.view;

/**
 * Gives the thumbnail view factory of a media type.
 */
public interface ThumbnailViewFactoryProvider {

    /**
     * @return the factory, or null for an unknown type
     */
    ThumbnailViewFactory getThumbnailViewFactoryForType(String type);
}
