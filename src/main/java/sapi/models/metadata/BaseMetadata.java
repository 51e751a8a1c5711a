package sapi.models.metadata;

import com.google.gson.annotations.SerializedName;

/**
 * Fields common to every media item the server describes: its id.
 */
public class BaseMetadata {

    @SerializedName("id")
    private Long id;

    public Long getId() {
        return id;
    }
}
