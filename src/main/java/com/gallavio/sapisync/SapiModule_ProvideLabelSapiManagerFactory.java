/*
 * Dagger factory that produces an ILabelSapiManager on each get, by asking its two providers for a
 * SapiHandler and a SapiSyncHandler and passing both to SapiModule.provideLabelSapiManager.
 */
package com.gallavio.sapisync;

import com.gallavio.sapisync.sapi.ILabelSapiManager;
import com.gallavio.sapisync.sapi.SapiHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SapiModule_ProvideLabelSapiManagerFactory implements Factory<ILabelSapiManager> {
  private final SapiModule module;

  private final Provider<SapiHandler> sapiHandlerProvider;

  private final Provider<SapiSyncHandler> sapiSyncHandlerProvider;

  public SapiModule_ProvideLabelSapiManagerFactory(
      SapiModule module,
      Provider<SapiHandler> sapiHandlerProvider,
      Provider<SapiSyncHandler> sapiSyncHandlerProvider) {
    // These null checks are asserts, so they run only when the JVM has assertions enabled;
    // otherwise a null argument fails later, at get.
    assert module != null;
    this.module = module;
    assert sapiHandlerProvider != null;
    this.sapiHandlerProvider = sapiHandlerProvider;
    assert sapiSyncHandlerProvider != null;
    this.sapiSyncHandlerProvider = sapiSyncHandlerProvider;
  }

  @Override
  public ILabelSapiManager get() {
    // The providers are asked in argument order, handler first, then sync handler; a null result
    // from the module becomes a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideLabelSapiManager(sapiHandlerProvider.get(), sapiSyncHandlerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point equivalent to the constructor, returning the factory typed as Factory.
   */
  public static Factory<ILabelSapiManager> create(
      SapiModule module,
      Provider<SapiHandler> sapiHandlerProvider,
      Provider<SapiSyncHandler> sapiSyncHandlerProvider) {
    return new SapiModule_ProvideLabelSapiManagerFactory(
        module, sapiHandlerProvider, sapiSyncHandlerProvider);
  }
}
