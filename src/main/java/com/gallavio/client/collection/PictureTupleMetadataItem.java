/*
 * Reads picture EXIF values from database tuple columns. Width and height are stored as longs and
 * returned as decimal strings, or null when the column is undefined.
 */
package com.gallavio.client.collection;

import com.gallavio.storage.Tuple;

public class PictureTupleMetadataItem extends TupleMetadataItem implements PictureMetadataItem {

    public PictureTupleMetadataItem(Tuple tuple) {
        super(tuple);
    }

    @Override
    public String getExifDeviceModel() {
        return tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("exif_device_model"));
    }

    @Override
    public String getExifWidth() {
        final int colIndexOrNull = tuple.getColIndexOrThrow("exif_width");
        // For example, a stored 4000 becomes "4000". The undefined check comes first, so an unset
        // column yields null, which the resolution row then skips.
        return !tuple.isUndefined(colIndexOrNull) ? String.valueOf(tuple.getLongField(colIndexOrNull)) : null;
    }

    @Override
    public String getExifHeight() {
        final int colIndexOrNull = tuple.getColIndexOrThrow("exif_height");
        return !tuple.isUndefined(colIndexOrNull) ? String.valueOf(tuple.getLongField(colIndexOrNull)) : null;
    }

}
