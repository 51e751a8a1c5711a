/*
 * Builds the info entries for a music file from Gmail: origin first, then file name, then the
 * email date, sender and subject when a Gmail row is linked to the item, and always the
 * published-to entry last.
 */
package com.gallavio.client.source.origin.gmail;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.storage.Tuple;
import com.gallavio.util.TupleUtils;

import java.util.ArrayList;
import java.util.List;

public class GmailMusicMetadataItemInfoFactory extends GmailBaseMetadataItemInfoFactory {

    public GmailMusicMetadataItemInfoFactory(OriginMetadata gmailMetadata) {
        super(gmailMetadata);
    }

    @Override
    public List<MetadataInfo> getMetadataInfo(Tuple item, String placeTakenField, Localization loc) {

        List<MetadataInfo> result = new ArrayList<MetadataInfo>();
        TupleUtils.addOriginInfo(item, result, loc);
        TupleUtils.addFileNameInfo(item, result, loc);

        Tuple gmailItem = gmailMetadata.getItemWithMetadataId((Long)item.getKey());
        if(gmailItem != null) {
            addEmailDate(gmailItem, result, loc);
            addEmailSender(gmailItem, result, loc);
            addEmailSubject(gmailItem, result, loc);
        }

        TupleUtils.addPublishedToInfo(item, result, loc);
        return result;
    }

}
