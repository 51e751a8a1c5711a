package sapi.models.features;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A product feature of the user's account (e.g. "facerecognition") with its activation status.
 */
public class Feature {

    /**
     * Activation status of a feature.
     */
    public enum Status {
        ACTIVE,
        ACTIVATING,
        ACTIVATABLE,
        NOTACTIVATABLE
    }

    @SerializedName("name")
    private String name;

    @SerializedName("status")
    private Status status;

    @SerializedName("packages")
    private ArrayList<Object> packages;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setPackages(ArrayList<Object> packages) {
        this.packages = packages;
    }
}
