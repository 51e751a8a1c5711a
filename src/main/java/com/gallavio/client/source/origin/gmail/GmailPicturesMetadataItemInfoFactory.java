/*
 * Builds the info entries for a picture from Gmail. It mixes the picture's own details (file name,
 * resolution, size, date taken, device) with the email's date, sender and subject, and ends with
 * the published-to entry.
 */
package com.gallavio.client.source.origin.gmail;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.storage.Tuple;
import com.gallavio.util.TupleUtils;

import java.util.ArrayList;
import java.util.List;

public class GmailPicturesMetadataItemInfoFactory extends GmailBaseMetadataItemInfoFactory {

    public GmailPicturesMetadataItemInfoFactory(OriginMetadata gmailMetadata) {
        super(gmailMetadata);
    }

    @Override
    public List<MetadataInfo> getMetadataInfo(Tuple item, String placeTakenField, Localization loc) {
        List<MetadataInfo> result = new ArrayList<MetadataInfo>();
        TupleUtils.addOriginInfo(item, result, loc);
        Tuple gmailItem = gmailMetadata.getItemWithMetadataId((Long)item.getKey());
        // creation_date comes from the item itself, while emailDate comes from the Gmail row and
        // stays null when there is no row.
        Long creationDate = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("creation_date"));

        Long emailDate = null;
        if(gmailItem != null) {
            emailDate = gmailItem.getLongFieldOrNullIfUndefined(gmailItem.getColIndexOrThrow(GmailMetadata.GMAIL_EMAIL_DATE));
        }

        TupleUtils.addFileNameInfo(item, result, loc);
        TupleUtils.addResolutionInfo(item, result, loc);
        TupleUtils.addFileSizeInfo(item, result, loc);
        // Date taken is shown only when it differs from the email date, so the same time is not
        // listed twice. For example, if both values are 1500 it is skipped, but with no Gmail row
        // (emailDate null) and a creation date of 1500 it is shown.
        if(creationDate != null && !creationDate.equals(emailDate))  {
            TupleUtils.addDateTakenInfo(item, result, loc);
        }

        TupleUtils.addDeviceInfo(item, result, loc);
        if(gmailItem != null) {
            addEmailDate(gmailItem, result, loc);
            addEmailSender(gmailItem, result, loc);
            addEmailSubject(gmailItem, result, loc);
        }

        TupleUtils.addPublishedToInfo(item, result, loc);
        return result;
    }

}
