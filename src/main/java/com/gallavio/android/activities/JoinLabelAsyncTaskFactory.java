/*
 * Builds configured JoinLabelAsyncTask instances. Each createNew call takes a fresh task from the
 * injected provider, sets the join token and observer on it, and returns it, so callers never get
 * a task without these two values.
 */
package com.gallavio.android.activities;

import javax.inject.Inject;
import javax.inject.Provider;

public class JoinLabelAsyncTaskFactory {

    private Provider<JoinLabelAsyncTask> joinLabelAsyncTaskProvider;

    @Inject
    public JoinLabelAsyncTaskFactory(Provider<JoinLabelAsyncTask> joinLabelAsyncTaskProvider) {
        this.joinLabelAsyncTaskProvider = joinLabelAsyncTaskProvider;
    }

    public JoinLabelAsyncTask createNew(String joinLabelToken, JoinLabelAsyncTask.LabelJoinObserver labelJoinObserver) {
        JoinLabelAsyncTask joinLabelAsyncTask = joinLabelAsyncTaskProvider.get();
        joinLabelAsyncTask.setLabelJoinToken(joinLabelToken);
        joinLabelAsyncTask.setLabelJoinObserver(labelJoinObserver);
        return joinLabelAsyncTask;
    }
}
