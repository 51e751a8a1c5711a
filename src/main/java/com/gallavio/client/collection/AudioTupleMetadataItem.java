/*
 * Gives the same audio accessors as the JSON-backed item, but reads them from the trackArtist,
 * trackTitle and trackAlbum columns of a storage tuple. Each call looks up the column index by
 * name.
 */
package com.gallavio.client.collection;

import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

/**
 * It represents a single audio item to manage in the application.
 */
public class AudioTupleMetadataItem extends TupleMetadataItem implements AudioMetadataItem {

    public AudioTupleMetadataItem(Tuple tuple) {
        super(tuple);
    }

    public String getTrackArtist() {
        return tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("trackArtist"));
    }

    /**
     * A null or empty stored title falls back to the item name without its extension. When that is
     * also missing, the title becomes "" rather than null.
     */
    public String getTrackTitle() {
        String trackTitle = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("trackTitle"));
        if(StringUtil.isNullOrEmpty(trackTitle)) {
            String name = getName();;
            if(StringUtil.isNotNullNorEmpty(name)) {
                trackTitle = StringUtil.removeExtensionFromFilename(name);
            }
        }
        if(trackTitle == null) {
            trackTitle = "";
        }
        return trackTitle;
    }

    @Override
    public String getTrackAlbum() {
        return tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("trackAlbum"));
    }
}
