/*
 * Dagger factory whose get delegates to SapiModule.provideSapiHandler and rejects a null result.
 */
package com.gallavio.sapisync;

import com.gallavio.sapisync.sapi.SapiHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SapiModule_ProvideSapiHandlerFactory implements Factory<SapiHandler> {
  private final SapiModule module;

  public SapiModule_ProvideSapiHandlerFactory(SapiModule module) {
    // This is an assertion only; with assertions disabled, a null module is stored and fails on
    // the first get.
    assert module != null;
    this.module = module;
  }

  @Override
  public SapiHandler get() {
    return Preconditions.checkNotNull(
        module.provideSapiHandler(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SapiHandler> create(SapiModule module) {
    return new SapiModule_ProvideSapiHandlerFactory(module);
  }
}
