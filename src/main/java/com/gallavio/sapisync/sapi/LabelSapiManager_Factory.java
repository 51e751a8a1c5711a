/*
 * Supplies LabelSapiManager instances for dependency injection. Each get call asks both providers
 * for a handler and builds a new manager, so nothing is cached here. Both providers must be
 * non-null, checked only by assertions when assertions are enabled.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.sapisync.SapiSyncHandler;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LabelSapiManager_Factory implements Factory<LabelSapiManager> {
  private final Provider<SapiHandler> sapiHandlerProvider;

  private final Provider<SapiSyncHandler> sapiSyncHandlerProvider;

  public LabelSapiManager_Factory(Provider<SapiHandler> sapiHandlerProvider,
      Provider<SapiSyncHandler> sapiSyncHandlerProvider) {
    assert sapiHandlerProvider != null;
    this.sapiHandlerProvider = sapiHandlerProvider;
    assert sapiSyncHandlerProvider != null;
    this.sapiSyncHandlerProvider = sapiSyncHandlerProvider;
  }

  @Override
  public LabelSapiManager get() {
    return new LabelSapiManager(sapiHandlerProvider.get(), sapiSyncHandlerProvider.get());
  }

  public static Factory<LabelSapiManager> create(Provider<SapiHandler> sapiHandlerProvider,
      Provider<SapiSyncHandler> sapiSyncHandlerProvider) {
    return new LabelSapiManager_Factory(sapiHandlerProvider, sapiSyncHandlerProvider);
  }
}
