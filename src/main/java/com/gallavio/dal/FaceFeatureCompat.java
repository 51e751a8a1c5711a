package com.gallavio.dal;

import android.support.annotation.NonNull;

import com.gallavio.client.configuration.SystemInformationModel;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PropertiesHandler;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.util.JsonParserImpl;
import com.gallavio.util.Log;
import com.gallavio.util.Version;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sapi.models.features.Feature;

public class FaceFeatureCompat {

    private static final String TAG_LOG = FaceFeatureCompat.class.getSimpleName();

    private static final String FACE_RECOGNITION = "facerecognition";

    // below this server version face recognition is not available at all
    private static final String FACE_RECOGNITION_SERVER_MIN_VERSION = "19.5.0";
    // from this server version the feature is reported in the system information
    private static final String FACE_RECOGNITION_FEATURE_IN_SYSTEM_INFORMATION_MIN_VERION = "19.5.1.6";
    // from this server version the feature is handled as a user feature
    private static final String FACE_RECOGNITION_FEATURE_AS_USER_FEATURE_MIN_VERSION = "19.5.1.7";

    private UserFeatureRepository userFeatureRepository;
    private FaceFeatureRepository faceFeatureRepository;

    /**
     * Fixed active feature named facerecognition, returned when the capability flag reports face
     * recognition as enabled.
     */
    private Feature ENABLED_FACE_FEATURE;
    private PropertiesHandler propertiesHanlder;

    public FaceFeatureCompat() {
        ENABLED_FACE_FEATURE =  new Feature();
        ENABLED_FACE_FEATURE.setStatus(Feature.Status.ACTIVE);
        ENABLED_FACE_FEATURE.setName(FACE_RECOGNITION);
    }

    public Observable<Feature> getFaceFeature(){
        Observable<Feature> existFeature;
        if(isTooOld()) {
            existFeature = Observable.empty();
        }
        else if (isServerSupportsFaceInUserFeatures()){

            existFeature = getUserFeatureRepository().getFeatures()
                    .flatMap(featuresList -> extractFaceFeature(featuresList));
        } else if(isServerSupportsFaceAsServerCap()){

            SystemInformationModel systemInformationModel = Controller.getInstance().getConfiguration().getSystemInformationModel();
            try {
                // A false flag or an exception from the test leaves this branch with an empty
                // stream, the same as too old.
                Boolean enabled = ServerCaps.featureFromServer(FACE_RECOGNITION).test(systemInformationModel);
                if(enabled) {
                    return Observable.just(ENABLED_FACE_FEATURE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return Observable.empty();
        }
        else {
            existFeature = getFaceFeatureRepository().getFaceFeature();
        }
        return existFeature;
    }

    public Observable<Boolean> isFaceFeatureSupported() {
        Observable<Boolean> featureFound;
        if (isServerSupportsFaceInUserFeatures()) {
            // Emits true once for each face feature found in each emitted list, and false only if
            // nothing matched at all.
            featureFound =  getUserFeatureRepository().getFeatures()
                .flatMap(featuresList -> Observable.fromIterable(featuresList))
                .filter(feature -> feature.getName().equals(FACE_RECOGNITION))
                .map(item -> true)
                .defaultIfEmpty(false);
        }else{
            Single<Boolean> featureFoundSingle = getSupportedFromServerCaps();
            featureFound = featureFoundSingle.toObservable();
        }
        return featureFound;
    }

    private Single<Boolean> getSupportedFromServerCaps() {
        boolean isSupported = false;
        SystemInformationModel systemInformationModel = Controller.getInstance().getConfiguration().getSystemInformationModel();
        try {
            isSupported = ServerCaps.featureFromServer(FACE_RECOGNITION).test(systemInformationModel);
            if(!isSupported){
                isSupported = ServerCaps.atLeast(new Version(FACE_RECOGNITION_SERVER_MIN_VERSION)).test(systemInformationModel)
                    && ServerCaps.lessThan(new Version(FACE_RECOGNITION_FEATURE_IN_SYSTEM_INFORMATION_MIN_VERION)).test(systemInformationModel);
            }
        } catch (Exception e) {
            // Any failure is logged and the result stays false.
            Log.error(TAG_LOG, "error checking server caps", e);
        }
        return Single.just(isSupported);
    }

    /**
     * Same decision as isFaceFeatureSupported, but reads the cached feature list and yields
     * exactly one value: true on the first match, otherwise false.
     */
    public Single<Boolean> isFaceFeatureSupportedImmediate(){
        Single<Boolean> featureFound;
        if (isServerSupportsFaceInUserFeatures()) {
            // first(false) ends the stream at the first match, so duplicate face features cannot
            // yield more than one value here.
            featureFound = getUserFeatureRepository().getFeaturesFromCache()
                .flatMapObservable(featuresList -> Observable.fromIterable(featuresList))
                .filter(feature -> feature.getName().equals(FACE_RECOGNITION))
                .map(item -> true)
                .first(false);
        }else{
            featureFound = getSupportedFromServerCaps();
        }
        return featureFound;
    }

    private boolean isServerSupportsFaceAsServerCap(){
        boolean isSupported = true;
        SystemInformationModel systemInformationModel = Controller.getInstance().getConfiguration().getSystemInformationModel();

        String sapiVersionString = systemInformationModel.getSapiVersion();
        // An unknown version skips the comparison and keeps the default of true.
        if (!"SAPI_VERSION_UNKNOWN".equals(sapiVersionString)) {
            Version sapiVersion = new Version(sapiVersionString);
            Version minimumSapi = new Version(FACE_RECOGNITION_FEATURE_IN_SYSTEM_INFORMATION_MIN_VERION);

            if (sapiVersion.compareTo(minimumSapi) < 0) {
                isSupported = false;
            }
        }
        return isSupported;
    }

    private boolean isServerSupportsFaceInUserFeatures(){
        boolean isSupported = true;
        SystemInformationModel systemInformationModel = Controller.getInstance().getConfiguration().getSystemInformationModel();

        String sapiVersionString = systemInformationModel.getSapiVersion();
        // As above, an unknown version counts as supported, so unknown servers use the
        // user-feature path.
        if (!"SAPI_VERSION_UNKNOWN".equals(sapiVersionString)) {
            Version sapiVersion = new Version(sapiVersionString);
            Version minimumSapi = new Version(FACE_RECOGNITION_FEATURE_AS_USER_FEATURE_MIN_VERSION);

            if (sapiVersion.compareTo(minimumSapi) < 0) {
                isSupported = false;
            }
        }
        return isSupported;
    }

    private boolean isTooOld(){
        boolean isTooOld = false;
        SystemInformationModel systemInformationModel = Controller.getInstance().getConfiguration().getSystemInformationModel();

        String sapiVersionString = systemInformationModel.getSapiVersion();
        // An unknown version is never treated as too old.
        if (!"SAPI_VERSION_UNKNOWN".equals(sapiVersionString)) {
            Version sapiVersion = new Version(sapiVersionString);
            Version minimumSapi = new Version(FACE_RECOGNITION_SERVER_MIN_VERSION);

            if (sapiVersion.compareTo(minimumSapi) < 0) {
                isTooOld = true;
            }
        }
        return isTooOld;
    }

    FaceFeatureRepository getFaceFeatureRepository() {
        // Lazily fetched on first use; a repository set through withFaceFeatureRepository is kept.
        if (faceFeatureRepository == null) {
            faceFeatureRepository = FaceFeatureRepository.getInstance();
        }
        return faceFeatureRepository;
    }

    UserFeatureRepository getUserFeatureRepository() {
        if (userFeatureRepository == null) {
            userFeatureRepository = UserFeatureRepository.getInstance();
        }
        return userFeatureRepository;
    }

    private Observable<Feature> extractFaceFeature(List<Feature> featureList) {
        // The whole list is serialized to JSON for the debug message before filtering.
        Log.debug(TAG_LOG, "searching face feature in" + JsonParserImpl.getNewInstance().toJson(featureList).toString());
        return Observable.fromIterable(featureList)
            .filter(feature -> feature.getName().equals(FACE_RECOGNITION));
    }

    /**
     * Overrides the lazy lookup in getUserFeatureRepository and returns this for chaining.
     */
    FaceFeatureCompat withFeatureRepository(UserFeatureRepository userFeatureRepository) {
        this.userFeatureRepository = userFeatureRepository;
        return this;
    }

    FaceFeatureCompat withFaceFeatureRepository(FaceFeatureRepository faceFeatureRepository) {
        this.faceFeatureRepository = faceFeatureRepository;
        return this;
    }

    public Completable activateFaceFeature() {
        Completable result;
        if(isTooOld()){
            // Fails immediately instead of attempting activation on servers below 19.5.0.
            result = Completable.error(new Exception("Face feature is not available"));
        }
        else if(isServerSupportsFaceInUserFeatures()) {
            // lastOrError fails with an error when no face feature is in the user-feature list, so
            // activation then fails instead of completing.
            final Single<Feature> feature = getFaceFeature().lastOrError();
            result = feature.flatMapCompletable(getUserFeatureRepository()::activate);
        } else {
            if(isServerSupportsFaceAsServerCap()){
                SystemInformationModel systemInformationModel = Controller.getInstance().getConfiguration().getSystemInformationModel();
                try {
                    Boolean enabled = ServerCaps.featureFromServer(FACE_RECOGNITION).test(systemInformationModel);
                    if(!enabled) {
                        return Completable.error(new Exception("Face feature is not available"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final HashMap<String, String> parameters = new HashMap<>();
            // Turns face recognition on by setting a server property rather than a feature status.
            parameters.put("face-recognition.enable", String.valueOf(true));
            final Completable updatePropertyOnServer = getPropertiesHandler().getPropertiesSetterCompletable(parameters);
            // Values emitted by the fetch are ignored; only its completion or error matters.
            final Completable refetch = Completable.fromObservable((getFaceFeatureRepository().fetch().toObservable()));
            // concatWith starts the refetch only after the property update completes, so the
            // refreshed face feature reflects the change; an update error skips the refetch.
            result =  updatePropertyOnServer.concatWith(refetch)
                        .subscribeOn(Schedulers.io());
        }
        return result;
    }

    @NonNull
    protected PropertiesHandler getPropertiesHandler() {
        // Created once per instance on first use unless one was set through withPropertiesHandler.
        if(propertiesHanlder == null){
            propertiesHanlder = new PropertiesHandler(Controller.getInstance());
        }
        return propertiesHanlder;
    }

    FaceFeatureCompat withPropertiesHandler(PropertiesHandler propertiesHandler) {
        this.propertiesHanlder = propertiesHandler;
        return this;
    }
}
