/*
 * Dependency injector that fills the labelCollectionFactory field of AndroidLabelCollectionScreen
 * by taking one instance from a Provider on each injection. It offers a per-instance injectMembers
 * and a static helper that sets the same field.
 */
package com.gallavio.android.activities;

import com.gallavio.client.collection.LabelCollectionFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AndroidLabelCollectionScreen_MembersInjector implements MembersInjector<AndroidLabelCollectionScreen> {
  private final Provider<LabelCollectionFactory> labelCollectionFactoryProvider;

  public AndroidLabelCollectionScreen_MembersInjector(Provider<LabelCollectionFactory> labelCollectionFactoryProvider) {  
    // Java assertions run only when enabled, so at run time a null provider may be stored without
    // error.
    assert labelCollectionFactoryProvider != null;
    this.labelCollectionFactoryProvider = labelCollectionFactoryProvider;
  }

  public static MembersInjector<AndroidLabelCollectionScreen> create(Provider<LabelCollectionFactory> labelCollectionFactoryProvider) {  
    return new AndroidLabelCollectionScreen_MembersInjector(labelCollectionFactoryProvider);
  }

  @Override
  public void injectMembers(AndroidLabelCollectionScreen instance) {  
    // A null target fails at once with a clear message instead of failing later on the field
    // write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.labelCollectionFactory = labelCollectionFactoryProvider.get();
  }

  /**
   * Unlike injectMembers, this static variant does not check instance for null.
   */
  public static void injectLabelCollectionFactory(
      AndroidLabelCollectionScreen instance, Provider<LabelCollectionFactory> labelCollectionFactoryProvider) {  
    instance.labelCollectionFactory = labelCollectionFactoryProvider.get();
  }
}
