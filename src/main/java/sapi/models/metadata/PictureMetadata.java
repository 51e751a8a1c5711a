/*
 * Picture entry adding name, size, creation and modification dates and a view url (keys
 * creationdate, modificationdate, viewurl) to BaseMetadata.
 */
package sapi.models.metadata;

import com.google.gson.annotations.SerializedName;

public class PictureMetadata extends BaseMetadata {

    private String name;
    private long size;

    @SerializedName("creationdate")
    private long creationDate;

    @SerializedName("modificationdate")
    private long modificationDate;

    @SerializedName("viewurl")
    private String viewUrl;
}
