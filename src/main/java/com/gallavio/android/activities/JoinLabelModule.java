/*
 * Dagger module that supplies a new JoinLabelAsyncTask built from the bound ILabelSapiManager.
 */
package com.gallavio.android.activities;

import com.gallavio.sapisync.sapi.ILabelSapiManager;

import dagger.Module;
import dagger.Provides;

@Module
public class JoinLabelModule {

    @Provides
    public JoinLabelAsyncTask provideJoinLabelAsyncTask(ILabelSapiManager labelSapiManager) {
        return new JoinLabelAsyncTask(labelSapiManager);
    }
}
