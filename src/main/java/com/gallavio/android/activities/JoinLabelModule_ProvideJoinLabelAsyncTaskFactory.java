/*
 * Dagger factory around JoinLabelModule's provides method. Each get call fetches an
 * ILabelSapiManager, asks the module for a new task, and rejects a null result.
 */
package com.gallavio.android.activities;

import com.gallavio.sapisync.sapi.ILabelSapiManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JoinLabelModule_ProvideJoinLabelAsyncTaskFactory implements Factory<JoinLabelAsyncTask> {
  private final JoinLabelModule module;
  private final Provider<ILabelSapiManager> labelSapiManagerProvider;

  public JoinLabelModule_ProvideJoinLabelAsyncTaskFactory(
      JoinLabelModule module, Provider<ILabelSapiManager> labelSapiManagerProvider) {
    // These assertions only run when assertions are enabled at runtime; otherwise null arguments
    // are stored unchecked.
    assert module != null;
    this.module = module;
    assert labelSapiManagerProvider != null;
    this.labelSapiManagerProvider = labelSapiManagerProvider;
  }

  @Override
  public JoinLabelAsyncTask get() {
    // Throws NullPointerException with this message if the module returns null, because the
    // provides method is not marked @Nullable.
    return Preconditions.checkNotNull(
        module.provideJoinLabelAsyncTask(labelSapiManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<JoinLabelAsyncTask> create(
      JoinLabelModule module, Provider<ILabelSapiManager> labelSapiManagerProvider) {
    return new JoinLabelModule_ProvideJoinLabelAsyncTaskFactory(module, labelSapiManagerProvider);
  }
}
