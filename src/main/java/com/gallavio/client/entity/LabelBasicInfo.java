package com.gallavio.client.entity;

import com.gallavio.client.source.Labels;

import java.util.List;

/**
 * A label as a collection needs it: its guid, the basic info of its items (in the order they are
 * shown) and the media types it holds.
 */
public class LabelBasicInfo {

    private final String labelGuid;
    private final List<MetadataBasicInfo> items;
    private final List<String> types;

    public LabelBasicInfo(String labelGuid, List<MetadataBasicInfo> items, List<String> types) {
        this.labelGuid = labelGuid;
        this.items = items;
        this.types = types;
    }

    /** The items; the list may be sorted in place. */
    public List<MetadataBasicInfo> getItems() {
        return items;
    }

    /**
     * The label type (gallery, docs, music) following from its media types, or null when it has
     * none.
     */
    public String getLabelType() {
        return Labels.getLabelTypeFromMediaTypes(types);
    }
}
