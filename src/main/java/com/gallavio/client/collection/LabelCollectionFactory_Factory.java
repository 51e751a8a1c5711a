/*
 * Dagger factory that builds a new LabelCollectionFactory on each get. It passes on the
 * LabelCollection provider itself rather than an instance, so each createNew call can get its own
 * collection.
 */
package com.gallavio.client.collection;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LabelCollectionFactory_Factory implements Factory<LabelCollectionFactory> {
  private final Provider<LabelCollection> labelCollectionProvider;

  public LabelCollectionFactory_Factory(Provider<LabelCollection> labelCollectionProvider) {
    assert labelCollectionProvider != null;
    this.labelCollectionProvider = labelCollectionProvider;
  }

  @Override
  public LabelCollectionFactory get() {
    return new LabelCollectionFactory(labelCollectionProvider);
  }

  public static Factory<LabelCollectionFactory> create(
      Provider<LabelCollection> labelCollectionProvider) {
    return new LabelCollectionFactory_Factory(labelCollectionProvider);
  }
}
