package com.gallavio.client.controller;

import com.gallavio.client.ui.view.CollectionView;

/**
 * The controller of a view of the items of a collection.
 */
public interface ICollectionViewController {

    void init(CollectionView view);

    void destroy();
}
