/*
 * Metadata reply giving the media server url under mediaserverurl and a list of PictureMetadata
 * under pictures, with a getter and setter for each; getPicture returns the stored list itself,
 * null when the reply had no pictures key.
 */
package sapi.models.metadata;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MetadataResponse {

    @SerializedName("mediaserverurl")
    private String mediaServerUrl;

    @SerializedName("pictures")
    private List<PictureMetadata> picture;

    public String getMediaServerUrl() {
        return mediaServerUrl;
    }

    public void setMediaServerUrl(String mediaServerUrl) {
        this.mediaServerUrl = mediaServerUrl;
    }

    public List<PictureMetadata> getPicture() {
        return picture;
    }

    public void setPicture(List<PictureMetadata> picture) {
        this.picture = picture;
    }
}
