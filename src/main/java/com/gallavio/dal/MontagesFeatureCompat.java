/*
 * Decides whether montages are available by choosing between two checks according to the server's
 * SAPI version. Servers at SAPI 20 or later, or whose SAPI version is unknown, are asked through
 * the user feature list. Older servers are judged from the server capabilities and a set of
 * version ranges. Either way the answer comes back as an Observable of Boolean.
 */
package com.gallavio.dal;

import com.gallavio.client.configuration.SystemInformationModel;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.util.Log;
import com.gallavio.util.Version;

import io.reactivex.Observable;

import sapi.models.features.Feature;

/**
 * Class to check the support of "montages" feature name in user capabilities.
 * Because different mechanic used in different server versions, this class need to support both.
 *
 * Newer servers (by sapi version) report the feature in the user features, older ones are
 * checked through the server capabilities and server versions.
 */
public class MontagesFeatureCompat {

    private static final String TAG_LOG = MontagesFeatureCompat.class.getSimpleName();

    private static final String MONTAGE_AS_USER_FEATURE_SERVER_SAPI_MIN_VERSION = "20";

    public static final String MONTAGES = "montages";

    private UserFeatureRepository userFeatureRepository;

    /**
     * Callers subscribe to the result; the fallback branch evaluates the capabilities immediately
     * and wraps a fixed value, while the user-feature branch only queries when subscribed.
     */
    public Observable<Boolean> isMontageFeatureSupported() {
        final Observable<Boolean> montageSupportedResultObservable;
        // The choice is made once per call, so a SAPI version change between calls can switch
        // branches.
        if (isServerSupportsMontageInUserFeatures()) {
            // Flattens the fetched feature lists, keeps only entries named montages and maps each
            // to whether its status is ACTIVE; with no such entry, defaultIfEmpty emits false.
            montageSupportedResultObservable = getUserFeatureRepository().getFeatures()
                    .flatMap(Observable::fromIterable)
                    .filter(feature -> feature.getName().equals(MONTAGES))
                    .map(feature -> feature.getStatus() == Feature.Status.ACTIVE)
                    .defaultIfEmpty(false);
        } else {
            boolean isMontageSupport = false;
            SystemInformationModel systemInformationModel = Controller.getInstance()
                    .getConfiguration()
                    .getSystemInformationModel();
            // Any exception from the capability checks is logged and leaves the answer false.
            try {
                if (ServerCaps.featureFromServer(MONTAGES).test(systemInformationModel)
                        || (ServerCaps.atLeast(new Version("19.0.0")).test(systemInformationModel) &&
                        ServerCaps.lessThan(new Version("19.0.0.7")).test(systemInformationModel))
                        || (ServerCaps.atLeast(new Version("19.5.0")).test(systemInformationModel) &&
                        ServerCaps.lessThan(new Version("19.5.1.2")).test(systemInformationModel))) {
                    isMontageSupport = true;
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, "error checking server caps", e);
            }
            montageSupportedResultObservable = Observable.just(isMontageSupport);
        }
        return montageSupportedResultObservable;
    }

    /**
     * Uses the injected repository if one was set, otherwise the shared singleton, fetched on
     * first use.
     */
    private UserFeatureRepository getUserFeatureRepository() {
        if (userFeatureRepository == null) {
            userFeatureRepository = UserFeatureRepository.getInstance();
        }
        return userFeatureRepository;
    }

    private boolean isServerSupportsMontageInUserFeatures() {
        boolean isServerSupportsMontage = true;
        String serverVersion = Controller.getInstance().getConfiguration()
                .getSystemInformationModel()
                .getSapiVersion();

        // An unknown SAPI version keeps the default true, so such servers take the user-feature
        // path.
        if (!"SAPI_VERSION_UNKNOWN".equals(serverVersion)) {
            Version sapiVersion = new Version(serverVersion);
            // For example SAPI "19" compares below "20" and selects the capability fallback, while
            // "20" or "21" keep the user-feature path.
            if (sapiVersion.compareTo(new Version(MONTAGE_AS_USER_FEATURE_SERVER_SAPI_MIN_VERSION)) < 0) {
                isServerSupportsMontage = false;
            }
        }

        return isServerSupportsMontage;
    }

    /**
     * Must be called before the first isMontageFeatureSupported on the user-feature path, since
     * the lazy getter only fills an empty field.
     */
    MontagesFeatureCompat withUserFeatureRepository(UserFeatureRepository userFeatureRepository) {
        this.userFeatureRepository = userFeatureRepository;
        return this;
    }
}
