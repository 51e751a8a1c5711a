/*
 * Fills the album screen's injected fields from Dagger providers: the label collection factory and
 * the remote bitmaps provider. create wraps the two providers. injectMembers rejects a null screen
 * and takes one value from each provider per call.
 */
package com.gallavio.android.activities;

import com.gallavio.android.activities.view.LabelRemoteBitmapsProvider;
import com.gallavio.client.collection.LabelCollectionFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AndroidAlbumCollectionScreen_MembersInjector implements MembersInjector<AndroidAlbumCollectionScreen> {
  private final Provider<LabelCollectionFactory> labelCollectionFactoryProvider;

  private final Provider<LabelRemoteBitmapsProvider> labelRemoteBitmapsProvider;

  public AndroidAlbumCollectionScreen_MembersInjector(
      Provider<LabelCollectionFactory> labelCollectionFactoryProvider,
      Provider<LabelRemoteBitmapsProvider> labelRemoteBitmapsProvider) {
    // These asserts only run when assertions are enabled, so with them off a null provider is
    // stored without complaint.
    assert labelCollectionFactoryProvider != null;
    this.labelCollectionFactoryProvider = labelCollectionFactoryProvider;
    assert labelRemoteBitmapsProvider != null;
    this.labelRemoteBitmapsProvider = labelRemoteBitmapsProvider;
  }

  public static MembersInjector<AndroidAlbumCollectionScreen> create(
      Provider<LabelCollectionFactory> labelCollectionFactoryProvider,
      Provider<LabelRemoteBitmapsProvider> labelRemoteBitmapsProvider) {
    return new AndroidAlbumCollectionScreen_MembersInjector(labelCollectionFactoryProvider, labelRemoteBitmapsProvider);
  }

  @Override
  public void injectMembers(AndroidAlbumCollectionScreen instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each get call goes through the provider, so whether instances are shared depends on the
    // provider's scope.
    instance.labelCollectionFactory = labelCollectionFactoryProvider.get();
    instance.labelRemoteBitmapsProvider = labelRemoteBitmapsProvider.get();
  }

  /**
   * Sets only the bitmaps provider field and leaves labelCollectionFactory untouched.
   */
  public static void injectLabelRemoteBitmapsProvider(AndroidAlbumCollectionScreen instance,
      Provider<LabelRemoteBitmapsProvider> labelRemoteBitmapsProvider) {
    instance.labelRemoteBitmapsProvider = labelRemoteBitmapsProvider.get();
  }
}
