package com.gallavio.client.entity;

import com.gallavio.client.collection.MetadataId;
import com.gallavio.client.collection.ViewTypes;

import org.joda.time.DateTime;

/**
 * Basic information about a metadata.
 */
public class MetadataBasicInfo {
    // The entity guid
    private long guid;
    // The big thumbnail url
    private String bigThumbUrl;
    // The aspect ratio
    private double aspectRatio = -1;
    // The type of view used to visualize this thumbnail
    private ViewTypes.ViewType viewType;
    // The small thumbnail url
    private String smallThumbUrl;
    // Unique id
    private final transient MetadataId metadataId;
    // The date the thumbnail of the metadata was last set
    private DateTime modificationDate;
    // The date the metadata was first introduced
    private DateTime creationDate;
    // The id of the owner user
    private String ownerId;
    /**
     * Unlike most fields, origin is not a constructor argument, so it is null until setOrigin is
     * called.
     */
    private String origin;

    /**
     * Constructor
     *
     * @param aspectRatio
     * @param metadataId
     * @param smallThumbUrl
     * @param bigThumbUrl
     * @param viewType
     * @param ownerId
     */
    public MetadataBasicInfo(double aspectRatio, MetadataId metadataId,
            String smallThumbUrl, String bigThumbUrl, ViewTypes.ViewType viewType, String ownerId) {

        // The constructor always overwrites the -1 default of aspectRatio. The guid stays 0, and
        // origin, creationDate and modificationDate stay null until their setters are called.
        this.aspectRatio = aspectRatio;
        // metadataId is final and transient, so it can only be set here and is left out when the
        // object is serialized.
        this.metadataId = metadataId;
        this.smallThumbUrl = smallThumbUrl;
        this.bigThumbUrl = bigThumbUrl;
        this.viewType = viewType;
        this.ownerId = ownerId;
    }

    /**
     * @return the guid
     */
    public long getGuid() {
        return guid;
    }

    /**
     * @param newGuid the guid to set
     */
    public void setGuid(Long newGuid) {
        // A null newGuid throws NullPointerException when it is unboxed into the long field.
        guid = newGuid;
    }

    /**
     * Returns the aspectRatio
     *
     * @return the aspectRatio
     */
    public double getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Returns the bigThumbUrl
     *
     * @return the bigThumbUrl
     */
    public String getBigThumbUrl() {
        return bigThumbUrl;
    }

    /**
     * Gets the unique identifier for this media entity's metadata
     * @return the metadata id
     */
    public MetadataId getMetadataId() {
        return metadataId;
    }

    /**
     * Returns the smallThumbUrl
     *
     * @return the smallThumbUrl
     */
    public String getSmallThumbUrl() {
        return smallThumbUrl;
    }

    /**
     * @return the viewType
     */
    public ViewTypes.ViewType getViewType() {
        return viewType;
    }

    /**
     * @param viewType the viewType to set
     */
    public void setViewType(ViewTypes.ViewType viewType) {
        this.viewType = viewType;
    }

    /**
     * @return the date the thumbnail of the metadata was last set
     */
    public DateTime getModificationDate() {
        return modificationDate;
    }

    /**
     * @param modificationDate the date the thumbnail of the metadata was last set to be set
     */
    public void setModificationDate(DateTime modificationDate) {
        this.modificationDate = modificationDate;
    }

    /**
     * @return the date the metadata was first introduced
     */
    public DateTime getCreationDate() {
        return creationDate;
    }

    /**
     * @param creationDate the date the metadata was first introduced to be set
     */
    public void setCreationDate(DateTime creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * @return the ownerId
     */
    public String getOwnerId() {
        // ownerId has no setter, so it keeps the value given to the constructor.
        return ownerId;
    }

    /**
     * @param origin the origin to set
     */
    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * @return the origin
     */
    public String getOrigin() {
        return origin;
    }
}
