/*
 * Dagger factory for JoinLabelAsyncTaskFactory. It keeps the task provider, and each get call
 * builds a new JoinLabelAsyncTaskFactory around that same provider, so nothing is cached here.
 */
package com.gallavio.android.activities;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JoinLabelAsyncTaskFactory_Factory implements Factory<JoinLabelAsyncTaskFactory> {
  private final Provider<JoinLabelAsyncTask> joinLabelAsyncTaskProvider;

  public JoinLabelAsyncTaskFactory_Factory(Provider<JoinLabelAsyncTask> joinLabelAsyncTaskProvider) {
    // The check runs only when assertions are enabled; otherwise a null provider is stored without
    // complaint.
    assert joinLabelAsyncTaskProvider != null;
    this.joinLabelAsyncTaskProvider = joinLabelAsyncTaskProvider;
  }

  @Override
  public JoinLabelAsyncTaskFactory get() {
    return new JoinLabelAsyncTaskFactory(joinLabelAsyncTaskProvider);
  }

  public static Factory<JoinLabelAsyncTaskFactory> create(
      Provider<JoinLabelAsyncTask> joinLabelAsyncTaskProvider) {
    return new JoinLabelAsyncTaskFactory_Factory(joinLabelAsyncTaskProvider);
  }
}
