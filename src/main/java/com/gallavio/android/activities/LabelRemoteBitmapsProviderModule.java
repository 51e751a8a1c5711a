/*
 * Dagger module that supplies LabelRemoteBitmapsProvider, building a new one from the bound
 * ILabelSapiManager on every call.
 */
package com.gallavio.android.activities;

import com.gallavio.android.activities.view.LabelRemoteBitmapsProvider;
import com.gallavio.sapisync.sapi.ILabelSapiManager;

import dagger.Module;
import dagger.Provides;

@Module
public class LabelRemoteBitmapsProviderModule {
    @Provides
    public LabelRemoteBitmapsProvider provideLabelRemoteBitmapsProvider(ILabelSapiManager labelSapiManager) {
        return new LabelRemoteBitmapsProvider(labelSapiManager);
    }
}
