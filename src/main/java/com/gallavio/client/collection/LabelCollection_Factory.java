/*
 * Dagger factory that creates a new LabelCollection on each get, taking an ILabelSapiManager from
 * its provider at that moment. A fresh instance matters because each collection accepts its label
 * guid only once.
 */
package com.gallavio.client.collection;

import com.gallavio.sapisync.sapi.ILabelSapiManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LabelCollection_Factory implements Factory<LabelCollection> {
  private final Provider<ILabelSapiManager> labelSapiManagerProvider;

  public LabelCollection_Factory(Provider<ILabelSapiManager> labelSapiManagerProvider) {
    assert labelSapiManagerProvider != null;
    this.labelSapiManagerProvider = labelSapiManagerProvider;
  }

  @Override
  public LabelCollection get() {
    return new LabelCollection(labelSapiManagerProvider.get());
  }

  public static Factory<LabelCollection> create(
      Provider<ILabelSapiManager> labelSapiManagerProvider) {
    return new LabelCollection_Factory(labelSapiManagerProvider);
  }
}
