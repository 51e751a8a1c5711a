/*
 * Dagger factory that builds a new LabelRemoteBitmapsProvider on every get() call, taking the
 * label service from its provider at that moment.
 */
package com.gallavio.android.activities.view;

import com.gallavio.sapisync.sapi.ILabelSapiManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LabelRemoteBitmapsProvider_Factory implements Factory<LabelRemoteBitmapsProvider> {
  private final Provider<ILabelSapiManager> labelSapiManagerProvider;

  public LabelRemoteBitmapsProvider_Factory(
      Provider<ILabelSapiManager> labelSapiManagerProvider) {
    // The assert runs only when Java assertions are enabled; otherwise a null provider fails
    // later, in get().
    assert labelSapiManagerProvider != null;
    this.labelSapiManagerProvider = labelSapiManagerProvider;
  }

  @Override
  public LabelRemoteBitmapsProvider get() {
    return new LabelRemoteBitmapsProvider(labelSapiManagerProvider.get());
  }

  public static Factory<LabelRemoteBitmapsProvider> create(
      Provider<ILabelSapiManager> labelSapiManagerProvider) {
    return new LabelRemoteBitmapsProvider_Factory(labelSapiManagerProvider);
  }
}
