/*
 * Declares the singleton dependency graph built from the collection, Sapi, join-label and
 * label-bitmap modules, and the two screens whose injected members it fills.
 */
package com.gallavio.android.DI;

import com.gallavio.android.activities.AndroidAlbumCollectionScreen;
import com.gallavio.android.activities.AndroidLabelCollectionScreen;
import com.gallavio.android.activities.JoinLabelModule;
import com.gallavio.android.activities.LabelRemoteBitmapsProviderModule;
import com.gallavio.client.collection.CollectionModule;
import com.gallavio.sapisync.SapiModule;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {
        CollectionModule.class,
        SapiModule.class,
        JoinLabelModule.class,
        LabelRemoteBitmapsProviderModule.class})
public interface AppComponent {

    // Fills the label screen's injected members; the album screen overload below does the same for
    // its type.
    void inject(AndroidLabelCollectionScreen target);

    void inject(AndroidAlbumCollectionScreen target);
}
