/*
 * Dagger factory for JoinLabelAsyncTask. Each get call asks the provider for an ILabelSapiManager
 * and passes it to the task's constructor. The members injector then fills the task's injected
 * fields, and the same task is returned.
 */
package com.gallavio.android.activities;

import com.gallavio.sapisync.sapi.ILabelSapiManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JoinLabelAsyncTask_Factory implements Factory<JoinLabelAsyncTask> {
  private final MembersInjector<JoinLabelAsyncTask> joinLabelAsyncTaskMembersInjector;
  private final Provider<ILabelSapiManager> labelSapiManagerProvider;

  public JoinLabelAsyncTask_Factory(
      MembersInjector<JoinLabelAsyncTask> joinLabelAsyncTaskMembersInjector,
      Provider<ILabelSapiManager> labelSapiManagerProvider) {
    assert joinLabelAsyncTaskMembersInjector != null;
    this.joinLabelAsyncTaskMembersInjector = joinLabelAsyncTaskMembersInjector;
    assert labelSapiManagerProvider != null;
    this.labelSapiManagerProvider = labelSapiManagerProvider;
  }

  @Override
  public JoinLabelAsyncTask get() {
    // The task is constructed first because member injection needs an existing instance;
    // injectMembers returns that same instance once its fields are filled.
    return MembersInjectors.injectMembers(
        joinLabelAsyncTaskMembersInjector, new JoinLabelAsyncTask(labelSapiManagerProvider.get()));
  }

  public static Factory<JoinLabelAsyncTask> create(
      MembersInjector<JoinLabelAsyncTask> joinLabelAsyncTaskMembersInjector,
      Provider<ILabelSapiManager> labelSapiManagerProvider) {
    return new JoinLabelAsyncTask_Factory(joinLabelAsyncTaskMembersInjector, labelSapiManagerProvider);
  }
}
