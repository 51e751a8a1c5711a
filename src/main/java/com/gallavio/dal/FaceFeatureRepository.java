/*
 * Works out the status of the face recognition feature from consent flags kept in the local
 * configuration and in two server properties. Stored flags are emitted first, then the properties
 * are fetched, saved back through persist and emitted too. Each set of flags is mapped to a
 * Feature whose status can also depend on the gallery's face labels or item count. One lazily
 * created instance holds the properties handler used for the fetch.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EnableFaceNotifier;
import com.gallavio.client.controller.PropertiesHandler;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.JsonParserImpl;
import com.gallavio.util.Log;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import sapi.models.features.Feature;

public class FaceFeatureRepository {

    /**
     * Only the presence of this key is checked, as a sign that the consent question was shown; its
     * value is never read here.
     */
    final static String FACE_RECOGNITION_TIMESTAMP = "face-recognition.enable-date";
    /**
     * Its presence alone is read as consent given, whatever its value.
     */
    final static String FACE_RECOGNITION_ENABLED = "face-recognition.enable";

    /**
     * Holds the two flags derived from the properties; the with* setters return the same instance
     * so it can be built in one expression.
     */
    @Deprecated
    public static class FaceFeatureInfo {

        private boolean displayedQuestion;
        private boolean faceConsentBeenGiven;

        public FaceFeatureInfo withIsDisplayedQuestion(boolean displayed) {
            setDisplayedQuestion(displayed);
            return this;
        }

        public void setDisplayedQuestion(boolean displayedQuestion) {
            this.displayedQuestion = displayedQuestion;
        }

        public boolean isDisplayedQuestion() {
            return displayedQuestion;
        }

        public void setFaceConsentBeenGiven(boolean faceConsentBeenGiven) {
            this.faceConsentBeenGiven = faceConsentBeenGiven;
        }

        public FaceFeatureInfo withFaceConsentBeenGiven(boolean given) {
            setFaceConsentBeenGiven(given);
            return this;
        }

        public boolean isFaceConsentBeenGiven() {
            return faceConsentBeenGiven;
        }

        @Override
        public String toString() {
            // Serialises the flags to JSON, which is what the debug log in persist prints.
            return JsonParserImpl.getNewInstance().toJson(this).toString();
        }

    }

    private String TAG_LOG = FaceFeatureRepository.class.getSimpleName();
    private static FaceFeatureRepository instance;

    private PropertiesHandler propertiesHandler;

    /**
     * The first call builds the instance; later calls return that same one.
     */
    public static FaceFeatureRepository getInstance() {
        if (instance == null) {
            instance = new FaceFeatureRepository();
        }
        return instance;
    }

    private FaceFeatureRepository() {
        // Goes through the package-private setter, which can later replace the handler.
        setPropertiesHandler(new PropertiesHandler(Controller.getInstance()));
    }

    private Maybe<FaceFeatureInfo> getFaceFeatureInfoFromProperties() {
        Vector<String> properties = new Vector<>();
        properties.add(FACE_RECOGNITION_ENABLED);
        properties.add(FACE_RECOGNITION_TIMESTAMP);
        // Nothing is looked up until subscription, and onErrorComplete turns any failure into an
        // empty completion, so callers never see an error from this source.
        return Maybe.fromCallable(() -> {
            HashMap<String, String> propertiesFromServer = propertiesHandler.getProperties(properties);
            // A null map makes fromCallable complete empty, so nothing is persisted; a map holding
            // only the enable key gives consent true and displayed false.
            return propertiesFromServer == null ? null :
                    new FaceFeatureInfo()
                            .withIsDisplayedQuestion(
                                    propertiesFromServer.containsKey(FACE_RECOGNITION_TIMESTAMP))
                            .withFaceConsentBeenGiven(
                                    propertiesFromServer.containsKey(FACE_RECOGNITION_ENABLED));
        }).doOnSuccess((faceInfo) -> persist(faceInfo))
                .onErrorComplete();
    }

    /**
     * Clears the stored face feature info
     */
    public void reset() {
        Controller.getInstance().getConfiguration().setFaceFeatureInfo(null);
    }

    /**
     * Saves the {@code faceInfo} to the database
     *
     * @param faceInfo
     */
    void persist(FaceFeatureInfo faceInfo) {
        Log.debug(TAG_LOG, "saving facefeature info" + faceInfo);
        // Called from doOnSuccess, so each successful property fetch overwrites the stored info.
        Controller.getInstance().getConfiguration().setFaceFeatureInfo(faceInfo);
    }

    /**
     * Sets the propertiesHandler
     *
     * @param propertiesHandler
     */
    void setPropertiesHandler(PropertiesHandler propertiesHandler) {
        this.propertiesHandler = propertiesHandler;
    }

    /**
     * Emits the FaceFeatureInfo stored in the database, followed by the one
     * retrieved from the properties server.
     *
     * @return {@link Observable<FaceFeatureInfo>}
     */
    @Deprecated
    Observable<FaceFeatureInfo> getFaceFeatureInfo() {
        // Emits the stored value, then the fetched one: if either Maybe is empty it is skipped, so
        // subscribers get zero, one or two items.
        return Controller.getInstance().getConfiguration().getFaceFeatureInfo()
                .observeOn(Schedulers.io())
                .concatWith(getFaceFeatureInfoFromProperties()).toObservable();
    }

    public Observable<Feature> getFaceFeature() {
        // Each emitted info is mapped on its own, so the status can be computed twice per
        // subscription.
        return getFaceFeatureInfo()
                .map(this::toProductFeature)
                .doOnNext((f) -> {
                    Log.debug(TAG_LOG, "returning face feature " + JsonParserImpl.getNewInstance().toJson(f));
                });
    }

    private Feature toProductFeature(FaceFeatureInfo featureInfo) {
        Feature f = new Feature();
        f.setName("facerecognition");
        f.setPackages(new ArrayList<>());
        Feature.Status status;
        // With consent, ACTIVE once faces exist, else ACTIVATING; without it, ACTIVATABLE if the
        // question was shown or enough items exist. E.g. no consent, no question and 80 items
        // gives NOTACTIVATABLE.
        if (featureInfo.isFaceConsentBeenGiven()) {
            if (hasFaces()) {
                status = Feature.Status.ACTIVE;
            } else {
                status = Feature.Status.ACTIVATING;
            }
        } else {
            if (featureInfo.isDisplayedQuestion()) {
                status = Feature.Status.ACTIVATABLE;
            } else {
                if (canBeEnabled()) {
                    status = Feature.Status.ACTIVATABLE;
                } else {
                    status = Feature.Status.NOTACTIVATABLE;
                }
            }
        }
        f.setStatus(status);
        return f;
    }

    protected boolean canBeEnabled() {
        // The bound is inclusive: 99 items gives false, 100 gives true.
        return (new EnableFaceNotifier(Controller.getInstance()).computeGalleryItemsCount() >= 100);
    }

    protected boolean hasFaces() {
        SourcePlugin galleryPlugin = Controller.getInstance()
                .getRefreshablePluginManager()
                .getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
        // The returned plugin is used directly, so the gallery plugin must be registered before
        // this runs.
        return galleryPlugin.hasLabelsWithOrigin(Labels.Origin.FACE);
    }

    public Maybe<Feature> fetch() {
        // Skips the stored value and uses only the properties, which are still persisted as a side
        // effect.
        return getFaceFeatureInfoFromProperties()
                .map(this::toProductFeature);
    }
}
