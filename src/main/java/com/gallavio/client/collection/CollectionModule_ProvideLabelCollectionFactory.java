/*
 * Dagger factory for CollectionModule.provideLabelCollection. On each get it takes a label SAPI
 * manager from its provider and passes it to the module. A null result is rejected with an
 * exception through Preconditions.checkNotNull. create is the static entry point for building the
 * factory.
 */
package com.gallavio.client.collection;

import com.gallavio.sapisync.sapi.ILabelSapiManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CollectionModule_ProvideLabelCollectionFactory
    implements Factory<LabelCollection> {
  private final CollectionModule module;

  private final Provider<ILabelSapiManager> labelSapiManagerProvider;

  public CollectionModule_ProvideLabelCollectionFactory(
      CollectionModule module, Provider<ILabelSapiManager> labelSapiManagerProvider) {
    // These asserts run only when JVM assertions are enabled.
    assert module != null;
    this.module = module;
    assert labelSapiManagerProvider != null;
    this.labelSapiManagerProvider = labelSapiManagerProvider;
  }

  @Override
  public LabelCollection get() {
    return Preconditions.checkNotNull(
        module.provideLabelCollection(labelSapiManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LabelCollection> create(
      CollectionModule module, Provider<ILabelSapiManager> labelSapiManagerProvider) {
    return new CollectionModule_ProvideLabelCollectionFactory(module, labelSapiManagerProvider);
  }
}
