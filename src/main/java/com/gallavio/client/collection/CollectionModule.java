/*
 * Dagger module that builds a new LabelCollection from the injected ILabelSapiManager on each
 * provide call.
 */
package com.gallavio.client.collection;

import com.gallavio.sapisync.sapi.ILabelSapiManager;

import dagger.Provides;

@dagger.Module
public class CollectionModule {
    @Provides
    public LabelCollection provideLabelCollection(ILabelSapiManager labelSapiManager){
        return new LabelCollection(labelSapiManager);
    }
}
