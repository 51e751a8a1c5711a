/*
 * Video variant of the Facebook info factory. It keeps the file name, origin, posting date,
 * publisher and album entries, drops place taken and resolution, and adds the video duration
 * instead.
 */
package com.gallavio.client.source.origin.facebook;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.storage.Tuple;
import com.gallavio.util.TupleUtils;

import java.util.ArrayList;
import java.util.List;

public class FacebookVideoMetadataItemInfoFactory extends FacebookMetadataItemInfoFactory {

    public FacebookVideoMetadataItemInfoFactory(OriginMetadata facebookMetadata) {
        super(facebookMetadata);
    }

    @Override
    public List<MetadataInfo> getMetadataInfo(Tuple item, String placeTakenField, Localization loc) {

        List<MetadataInfo> result = new ArrayList<MetadataInfo>();

        // Add the file name
        TupleUtils.addFileNameInfo(item, result, loc);
        TupleUtils.addOriginInfo(item, result, loc);

        // The duration is read from the item's own tuple, yet it is only added when a Facebook row
        // exists for the item.
        Tuple facebookItem = facebookMetadata.getItemWithMetadataId((Long)item.getKey());
        if(facebookItem != null) {

            // Add Video Duration
            TupleUtils.addDurationInfo(item, result, loc);
            addFacebookDateInfo(facebookItem, result, loc);
            addFacebookPublisherInfo(facebookItem, result, loc);
            addFacebookAlbumInfo(facebookItem, result, loc);
        }
        return result;
    }


}
