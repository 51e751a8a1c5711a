/*
 * Implements the component by chaining Dagger providers. The Sapi handler and sync handler
 * providers feed the label Sapi manager, which feeds both the label collection and the remote
 * bitmaps provider. The label collection in turn feeds the label collection factory, and members
 * injectors built from these providers fill each screen on inject. A Builder gathers module
 * instances and creates any that were not supplied. The constructor then wires every provider once
 * in initialize, and after that the providers and injectors are only read.
 */
package com.gallavio.android.DI;

import com.gallavio.android.activities.AndroidAlbumCollectionScreen;
import com.gallavio.android.activities.AndroidAlbumCollectionScreen_MembersInjector;
import com.gallavio.android.activities.AndroidLabelCollectionScreen;
import com.gallavio.android.activities.AndroidLabelCollectionScreen_MembersInjector;
import com.gallavio.android.activities.JoinLabelModule;
import com.gallavio.android.activities.LabelRemoteBitmapsProviderModule;
import com.gallavio.android.activities.LabelRemoteBitmapsProviderModule_ProvideLabelRemoteBitmapsProviderFactory;
import com.gallavio.android.activities.view.LabelRemoteBitmapsProvider;
import com.gallavio.client.collection.CollectionModule;
import com.gallavio.client.collection.CollectionModule_ProvideLabelCollectionFactory;
import com.gallavio.client.collection.LabelCollection;
import com.gallavio.client.collection.LabelCollectionFactory;
import com.gallavio.client.collection.LabelCollectionFactory_Factory;
import com.gallavio.sapisync.SapiModule;
import com.gallavio.sapisync.SapiModule_ProvideLabelSapiManagerFactory;
import com.gallavio.sapisync.SapiModule_ProvideSapiHandlerFactory;
import com.gallavio.sapisync.SapiModule_ProvideSapiSyncHandlerFactory;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.sapi.ILabelSapiManager;
import com.gallavio.sapisync.sapi.SapiHandler;

import dagger.MembersInjector;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  private Provider<SapiHandler> provideSapiHandlerProvider;

  private Provider<SapiSyncHandler> provideSapiSyncHandlerProvider;

  private Provider<ILabelSapiManager> provideLabelSapiManagerProvider;

  private Provider<LabelCollection> provideLabelCollectionProvider;

  private Provider<LabelCollectionFactory> labelCollectionFactoryProvider;

  private MembersInjector<AndroidLabelCollectionScreen> androidLabelCollectionScreenMembersInjector;

  private Provider<LabelRemoteBitmapsProvider> provideLabelRemoteBitmapsProvider;

  private MembersInjector<AndroidAlbumCollectionScreen> androidAlbumCollectionScreenMembersInjector;

  /**
   * Only reached through Builder.build, which has already filled every module the providers use,
   * so initialize can read them directly.
   */
  private DaggerAppComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Same as builder().build() with no modules set, so all three used modules are default
   * instances.
   */
  public static AppComponent create() {
    return new Builder().build();
  }

  /**
   * Order matters here: each provider is passed on to later factories and the fields start null,
   * so a provider must be assigned before the line that uses it. For example, the label Sapi
   * manager needs both Sapi handler providers, and the album screen injector needs the label
   * collection factory and bitmaps providers.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.provideSapiHandlerProvider = SapiModule_ProvideSapiHandlerFactory.create(builder.sapiModule);
    this.provideSapiSyncHandlerProvider = SapiModule_ProvideSapiSyncHandlerFactory.create(builder.sapiModule);
    this.provideLabelSapiManagerProvider = SapiModule_ProvideLabelSapiManagerFactory.create(builder.sapiModule, provideSapiHandlerProvider, provideSapiSyncHandlerProvider);
    this.provideLabelCollectionProvider = CollectionModule_ProvideLabelCollectionFactory.create(builder.collectionModule, provideLabelSapiManagerProvider);
    this.labelCollectionFactoryProvider = LabelCollectionFactory_Factory.create(provideLabelCollectionProvider);
    this.androidLabelCollectionScreenMembersInjector = AndroidLabelCollectionScreen_MembersInjector.create(labelCollectionFactoryProvider);
    this.provideLabelRemoteBitmapsProvider = LabelRemoteBitmapsProviderModule_ProvideLabelRemoteBitmapsProviderFactory.create(builder.labelRemoteBitmapsProviderModule, provideLabelSapiManagerProvider);
    // The album screen shares the label collection factory provider with the label screen and also
    // receives the remote bitmaps provider.
    this.androidAlbumCollectionScreenMembersInjector =
        AndroidAlbumCollectionScreen_MembersInjector.create(
            labelCollectionFactoryProvider, provideLabelRemoteBitmapsProvider);
  }

  @Override
  public void inject(AndroidLabelCollectionScreen target) {
    // Delegates to the injector built in initialize, which sets the screen's injected members from
    // its providers.
    androidLabelCollectionScreenMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(AndroidAlbumCollectionScreen target) {
    androidAlbumCollectionScreenMembersInjector.injectMembers(target);
  }

  /**
   * Collects optional module instances; each setter rejects null through
   * Preconditions.checkNotNull and returns the builder for chaining.
   */
  public static final class Builder {
    private CollectionModule collectionModule;

    private SapiModule sapiModule;

    private LabelRemoteBitmapsProviderModule labelRemoteBitmapsProviderModule;

    private Builder() {}

    /**
     * Modules that were not set are created with their no-argument constructors, so the component
     * always receives non-null modules.
     */
    public AppComponent build() {
      if (sapiModule == null) {
       this.sapiModule = new SapiModule();
      }
      if (collectionModule == null) {
       this.collectionModule = new CollectionModule();
      }
      if (labelRemoteBitmapsProviderModule == null) {
       this.labelRemoteBitmapsProviderModule = new LabelRemoteBitmapsProviderModule();
      }
      return new DaggerAppComponent(this);
    }

    public Builder collectionModule(CollectionModule collectionModule) {
      this.collectionModule = Preconditions.checkNotNull(collectionModule);
      return this;
    }

    public Builder sapiModule(SapiModule sapiModule) {
      this.sapiModule = Preconditions.checkNotNull(sapiModule);
      return this;
    }

    /** @deprecated This module is declared, but an instance is not used in the component. */
    @Deprecated
    public Builder joinLabelModule(JoinLabelModule joinLabelModule) {
      Preconditions.checkNotNull(joinLabelModule);
      return this;
    }

    public Builder labelRemoteBitmapsProviderModule(LabelRemoteBitmapsProviderModule labelRemoteBitmapsProviderModule) {
      this.labelRemoteBitmapsProviderModule = Preconditions.checkNotNull(labelRemoteBitmapsProviderModule);
      return this;
    }
  }
}
