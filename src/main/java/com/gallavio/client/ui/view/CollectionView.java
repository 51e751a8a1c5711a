package com.gallavio.client.ui.view;

/**
 * A view of the items of a collection (e.g. a shared album).
 */
public interface CollectionView {

    void updateView();
}
