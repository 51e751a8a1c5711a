/*
 * Creates label collections by taking a LabelCollection from the injected provider and setting its
 * label guid and shared flag before returning it.
 */
package com.gallavio.client.collection;

import javax.inject.Inject;
import javax.inject.Provider;

public class LabelCollectionFactory {

    private Provider<LabelCollection> labelCollectionProvider;

    @Inject
    public LabelCollectionFactory(Provider<LabelCollection> labelCollectionProvider) {
        this.labelCollectionProvider = labelCollectionProvider;
    }

    /**
     * A null or empty guid makes setLabelGuid throw, and the exception propagates. setLabelGuid
     * also throws on a second call, so the provider must supply a new collection each time.
     */
    public Collection createNew(String labelGuid, boolean isSharedLabel) throws Exception {
        LabelCollection labelCollection = this.labelCollectionProvider.get();
        labelCollection.setLabelGuid(labelGuid, isSharedLabel);

        return labelCollection;
    }
}
