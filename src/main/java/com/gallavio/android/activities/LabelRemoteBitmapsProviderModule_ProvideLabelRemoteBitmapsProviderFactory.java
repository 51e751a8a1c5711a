/*
 * Dagger factory over LabelRemoteBitmapsProviderModule. On each get call it fetches an
 * ILabelSapiManager from its provider and asks the module for a LabelRemoteBitmapsProvider. It
 * checks that the result is not null before returning it. No instance is cached, so every call
 * returns the module's new object.
 */
package com.gallavio.android.activities;

import com.gallavio.android.activities.view.LabelRemoteBitmapsProvider;
import com.gallavio.sapisync.sapi.ILabelSapiManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LabelRemoteBitmapsProviderModule_ProvideLabelRemoteBitmapsProviderFactory
    implements Factory<LabelRemoteBitmapsProvider> {
  private final LabelRemoteBitmapsProviderModule module;
  private final Provider<ILabelSapiManager> labelSapiManagerProvider;

  public LabelRemoteBitmapsProviderModule_ProvideLabelRemoteBitmapsProviderFactory(
      LabelRemoteBitmapsProviderModule module,
      Provider<ILabelSapiManager> labelSapiManagerProvider) {
    assert module != null;
    this.module = module;
    assert labelSapiManagerProvider != null;
    this.labelSapiManagerProvider = labelSapiManagerProvider;
  }

  @Override
  public LabelRemoteBitmapsProvider get() {
    // Throws NullPointerException with this message if the module returns null, because the
    // provides method is not marked @Nullable.
    return Preconditions.checkNotNull(
        module.provideLabelRemoteBitmapsProvider(labelSapiManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LabelRemoteBitmapsProvider>
      create(
          LabelRemoteBitmapsProviderModule module,
          Provider<ILabelSapiManager> labelSapiManagerProvider) {
    return new LabelRemoteBitmapsProviderModule_ProvideLabelRemoteBitmapsProviderFactory(
        module, labelSapiManagerProvider);
  }
}
