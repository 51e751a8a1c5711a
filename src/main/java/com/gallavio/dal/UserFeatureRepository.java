/*
 * Lazily created singleton that supplies the user's feature list and activates features through a
 * SapiHandler. getFeatures emits the cached list and then the list fetched from the server, so a
 * subscriber may receive zero, one or two lists. A successful server fetch is written to the
 * shared Controller store under the same key the cache reads. activate sends a POST and, on
 * success, starts a fresh server fetch so the stored copy is updated. The handler is injected
 * through the setters or built on first use from the Controller configuration.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.HttpErrorException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.JsonParserImpl;
import com.gallavio.util.Log;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.Callable;

import sapi.models.BaseApiWrapper;
import sapi.models.features.Feature;
import sapi.models.features.FeaturesWrapper;

public class UserFeatureRepository implements FeatureActivator {

  public static final String ACTION_ACTIVATE = "activate";

  protected static final String FEATURES = "features";
  private static final String TAG_LOG = UserFeatureRepository.class.getSimpleName();
  private SapiHandler sapiHandler;
  private static UserFeatureRepository instance;

  public void setSapiHandler(SapiHandler sapiHandler) {
    this.sapiHandler = sapiHandler;
  }

  /**
   * Returns the same instance so it can be chained after getInstance.
   */
  public UserFeatureRepository withSapiHandler(SapiHandler sapiHandler) {
    setSapiHandler(sapiHandler);
    return this;
  }

  public static UserFeatureRepository getInstance() {
    if (instance == null) {
      instance = new UserFeatureRepository();
    }
    return instance;
  }

  private UserFeatureRepository() {
  }

  /**
   * A handler set earlier through the setters is kept; otherwise one is built once and reused.
   */
  public SapiHandler getSapiHandler() {
    if (sapiHandler == null) {
      sapiHandler = new SapiHandler(Controller.getInstance().getConfiguration(),
        Controller.getInstance().getConfiguration().getCredentialsProvider());
    }
    return sapiHandler;
  }

  /**
   * concatWith subscribes to the server fetch only after the cache Maybe finishes, so cached data,
   * if any, always arrives first.
   */
  public Observable<List<Feature>> getFeatures() {
    return getFeaturesFromCache()
      .observeOn(Schedulers.io())
      .concatWith(getFeaturesFromServer())
      .toObservable();
  }

  protected Maybe<List<Feature>> getFeaturesFromCache() {
    // The TypeToken keeps the generic wrapper type so the store can deserialize the nested feature
    // list; the Maybe is empty when nothing is stored.
    Type type = new TypeToken<BaseApiWrapper<FeaturesWrapper>>(){}.getType();
    Maybe<BaseApiWrapper<FeaturesWrapper>> getFeaturesResponse =
      Controller.getInstance().getStore().get(FEATURES, type);
    return getFeaturesResponse
      .map(w -> w.getData().getFeatures());
  }

  private Maybe<List<Feature>> getFeaturesFromServer() {
    return Maybe.fromCallable(() -> {
        try {
          Log.debug(TAG_LOG, "getting features from server");
          // The request runs only when the Maybe is subscribed.
          JSONObject response = getSapiHandler().query(FEATURES, null, null, null, null, "GET");
          Type listType = new TypeToken<BaseApiWrapper<FeaturesWrapper>>() { }.getType();
          Log.debug(TAG_LOG, "features from server: " + response.toString());
          BaseApiWrapper<FeaturesWrapper> f =
              (BaseApiWrapper<FeaturesWrapper>) JsonParserImpl.getNewInstance().fromJson(response.toString(), listType);
          // Only a response with no error and non-null data is persisted and returned; every other
          // path returns null, which fromCallable turns into an empty completion.
          if (f.getError() == null && f.getData() != null) {
            persist(f);
            return f.getData().getFeatures();
          }
        } catch (Exception e) {
          Log.error(TAG_LOG, "error getting features from server", e);
        }
        Log.debug(TAG_LOG, "unable to get features from server, returning empty");
        return null;
      }
    )
      .subscribeOn(Schedulers.io())
      .onErrorComplete();
  }

  private void persist(BaseApiWrapper<FeaturesWrapper> getFeaturesResponse) {
    Controller.getInstance().getStore().put(FEATURES, getFeaturesResponse);
  }

  @Override
  public Completable activate(Feature feature) {
    Completable c;
    // A feature without a name fails at once, without any request.
    if (feature.getName() == null) {
      c = Completable.error(new NullPointerException());
    } else {
      c = Completable.fromCallable(getActivateCallable(feature))
          .doOnComplete(() -> {
            // The refresh subscription is not kept; its result only reaches later callers through
            // the store.
            getFeaturesFromServer().subscribe();
          });
      c = c.subscribeOn(Schedulers.io());
    }
    return c;
  }

  private Callable<Void> getActivateCallable(Feature feature) {
    return () -> {
      try {
        getSapiHandler().query( FEATURES + "/"+feature.getName(),
          ACTION_ACTIVATE, null,
          null, null, "POST");
      } catch (HttpErrorException e){
        // a 304 reply is not treated as a failure
        if(e.getCode() != 304)
          throw e;
      }
      return null;
    };
  }

  /**
   * For each list that getFeatures emits, emits the first feature whose name matches; a list
   * without a match emits nothing.
   */
  public Observable<Feature> getFeature(UserFeature feature) {
    return getFeatures()
      .flatMap(l -> extractFeature(l, feature)
        .toObservable());
  }

  private Maybe<Feature> extractFeature(List<Feature> l, UserFeature feature) {
    return Observable.fromIterable(l)
      .filter(f -> f.getName().equals(feature.getName()))
      .firstElement();
  }

  public enum UserFeature {
    TAGGING("tagging");
    private final String name;

    UserFeature(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }
}
