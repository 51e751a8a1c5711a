package com.gallavio.client.collection;

/**
 * Told when a collection starts and ends loading (on the main thread).
 */
public interface CollectionLoadObserver {

    public void onLoadStarted();

    public void onLoadCompleted(LoadCollectionResult loadResult);
}
