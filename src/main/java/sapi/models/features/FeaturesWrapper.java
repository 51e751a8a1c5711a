package sapi.models.features;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "data" of the features call: the list of the account's features.
 */
public class FeaturesWrapper {

    @SerializedName("features")
    private List<Feature> features;

    public List<Feature> getFeatures() {
        return features;
    }
}
