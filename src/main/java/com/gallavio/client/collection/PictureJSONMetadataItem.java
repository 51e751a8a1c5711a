/*
 * Reads picture dimensions and camera model from the item's EXIF JSON object, returning null when
 * that object or the tag is missing.
 */
package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;

public class PictureJSONMetadataItem extends JSONMetadataItem implements PictureMetadataItem {

    public PictureJSONMetadataItem(JSONObject json) {
        super(json);
    }

    @Override
    public String getExifDeviceModel() {
        final JSONObject exif = getExif();
        return exif != null ? exif.optString("Model", null) : null;
    }

    @Override
    public String getExifHeight() {
        final JSONObject exif = getExif();
        // Height comes from the "Exif Image Length" tag; the null default keeps an absent tag null
        // rather than empty.
        return exif != null ? exif.optString("Exif Image Length", null) : null;
    }

    @Override
    public String getExifWidth() {
        final JSONObject exif = getExif();
        return exif != null ? exif.optString("Exif Image Width", null) : null;
    }

}
