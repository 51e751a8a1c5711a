/*
 * Shared base for the Gmail info factories. It holds the Gmail origin metadata store and provides
 * helpers that turn the email date, sender and subject columns of a Gmail metadata row into
 * localized MetadataInfo entries. Subclasses implement getMetadataInfo, choose which generic
 * entries to add, and call these helpers after fetching the row. Every helper catches any
 * exception, logs it and returns, so entries already in the list stay in place.
 */
package com.gallavio.client.source.origin.gmail;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.List;

public abstract class GmailBaseMetadataItemInfoFactory implements MetadataItemInfoFactory {

    private static final String TAG_LOG = GmailPicturesMetadataItemInfoFactory.class.getSimpleName();
    protected final OriginMetadata gmailMetadata;
    
    public GmailBaseMetadataItemInfoFactory(OriginMetadata gmailMetadata) {
        this.gmailMetadata = gmailMetadata;
    }

    protected void addEmailDate(Tuple tuple, List<MetadataInfo> result, Localization loc) {
        try {
            Long date = tuple.getLongFieldOrNullIfUndefined(tuple.getColIndexOrThrow(GmailMetadata.GMAIL_EMAIL_DATE));

            // Null, zero or negative dates are skipped; any other date is formatted like the OS
            // date settings.
            if(date != null && date > 0l) {
                String devType = loc.getDateFormattedLikeOSSettings(date);
                result.add(new MetadataInfo(GmailMetadata.GMAIL_EMAIL_DATE, loc.getLanguage("open_item_info_gmail_email_date"), devType));
            }

        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add gmail email date info", ex);
        }
    }

    protected void addEmailSender(Tuple tuple, List<MetadataInfo> result, Localization loc) {
        try {
            String sender = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow(GmailMetadata.GMAIL_EMAIL_SENDER));
            // A null sender means the column is undefined, and no entry is added. The same rule
            // applies to the subject below.
            if(sender != null) {
                result.add(new MetadataInfo(GmailMetadata.GMAIL_EMAIL_SENDER, loc.getLanguage("open_item_info_gmail_email_sender"), sender));
            }

        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add gmail email sender info", ex);
        }
    }

    protected void addEmailSubject(Tuple tuple, List<MetadataInfo> result, Localization loc) {
        try {
            String subject = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow(GmailMetadata.GMAIL_EMAIL_SUBJECT));
            if(subject != null) {
                result.add(new MetadataInfo(GmailMetadata.GMAIL_EMAIL_SUBJECT, loc.getLanguage("open_item_info_gmail_email_subject"), subject));
            }

        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add gmail email subject info", ex);
        }
    }
}
