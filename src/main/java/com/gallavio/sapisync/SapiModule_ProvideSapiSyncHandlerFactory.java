/*
 * Dagger factory whose get calls SapiModule.provideSapiSyncHandler on every request and fails with
 * a NullPointerException if it returns null.
 */
package com.gallavio.sapisync;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SapiModule_ProvideSapiSyncHandlerFactory implements Factory<SapiSyncHandler> {
  private final SapiModule module;

  public SapiModule_ProvideSapiSyncHandlerFactory(SapiModule module) {
    // Checked only when assertions are enabled; otherwise a null module fails at get.
    assert module != null;
    this.module = module;
  }

  @Override
  public SapiSyncHandler get() {
    return Preconditions.checkNotNull(
        module.provideSapiSyncHandler(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SapiSyncHandler> create(SapiModule module) {
    return new SapiModule_ProvideSapiSyncHandlerFactory(module);
  }
}
